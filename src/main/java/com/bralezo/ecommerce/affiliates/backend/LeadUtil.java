/*
 * Sends the profile's mail and name to a lead form. It loads a hosted page into the activity's
 * webViewForLeads WebView and then calls JavaScript inside it. PostLead stores the activity in a
 * static field, loads the trigger page, and installs a WebViewClient whose onPageFinished chooses
 * the next step from the finished URL. The list page and the user-form page each schedule a
 * delayed leadgo call. A subscribe page either loads the configured leadUrl or clears the view,
 * depending on the no_follow flag. The delayed tasks read the static activity, so PostLead must
 * run first, and only a completed profile starts the flow.
 */
package com.bralezo.ecommerce.affiliates.backend;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.model.UserData;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

public class LeadUtil {
    /**
     * Holds the last activity passed to PostLead. The timer callbacks use it to get back onto the
     * UI thread.
     */
    static Activity activity = null;
    public static void PostLead(Activity a)
    {
        if (a == null)
        {
            Log.Error("No context for lead posting.");
            return;
        }

        activity = a;

        String leadUrl = "https://storage.example/shopbucket/hotmart/verticals/fotografia/mailchimpList.html";

        // The URL is a constant, so in practice only the profile's Completed check decides whether
        // the flow starts.
        if (!leadUrl.equals("") && UserData.Instance().getProfile().Completed()) {

            final WebView webView = activity.findViewById(R.id.webViewForLeads);
            Utils.EnableCookies(webView);
            webView.getSettings().setJavaScriptEnabled(true);

            webView.loadUrl(leadUrl);
            webView.setWebViewClient(new WebViewClient() {

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView follow every navigation itself, so
                    // redirects and form submissions also reach onPageFinished.
                    return false;
                }

                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);


                    //Detect page and post values.
                    if (url.contains("shopbucket") && url.contains("mailchimpList")) {
                        Log.Debug("Done loading lead trigger page.");
                        DoPostLead(webView);
                    }

                    if (url.contains("shopbucket") && url.contains("hotmart") && url.contains("userform")) {
                        Log.Debug("Done loading lead trigger page.");
                        DoPostLeadToHotmart(webView);
                    }

                    if (url.contains("acmeworks") && url.contains("subscribe")) {
                        Log.Debug("Done loading lead trigger page.");
                        // When no_follow is false, the view moves on to the leadUrl config option.
                        // Otherwise it loads a blank page, which ends the flow.
                        boolean noFollow = UserData.Instance().getProfile().getBoolProperty("no_follow");
                        if (!noFollow) {
                            Log.Debug("Sending Lead to Hotmart.");
                            webView.loadUrl(UserData.Instance().GetConfigOptionString("OPTIONS", "leadUrl"));
                        }
                        else {
                            webView.loadUrl("about:blank");
                        }
                    }
                }
            });
        }
        else{
            Log.Info("Can't post the lead if the profile is not completed.");
        }
    }

    /**
     * Waits 5000 ms on the Timer's background thread, then switches to the UI thread because a
     * WebView may only be used there. JSONObject.quote escapes each value, so a name containing a
     * double quote cannot end the JavaScript argument early.
     */
    static void DoPostLead(final WebView webView) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the timer inside its own task releases the timer's thread after this
                // single run.
                timer.cancel();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String email = UserData.Instance().getProfile().getProperty("mail");
                        String name = UserData.Instance().getProfile().getProperty("name");

                        // Values are passed as quoted JS string literals.
                        String jsurl = String.format("javascript:leadgo(%s,%s)", JSONObject.quote(email), JSONObject.quote(name));
                        webView.loadUrl(jsurl);

                        Log.Debug("Lead posted.");
                    }
                });
            }
        }, 5000);
    }

    /**
     * Follows the same steps as DoPostLead and calls the same leadgo function; only the page that
     * triggers it differs.
     */
    static void DoPostLeadToHotmart(final WebView webView) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String email = UserData.Instance().getProfile().getProperty("mail");
                        String name = UserData.Instance().getProfile().getProperty("name");

                        // Values are passed as quoted JS string literals.
                        String jsurl = String.format("javascript:leadgo(%s,%s)", JSONObject.quote(email), JSONObject.quote(name));
                        webView.loadUrl(jsurl);

                        Log.Debug("Lead posted.");
                    }
                });
            }
        }, 5000);
    }
}
