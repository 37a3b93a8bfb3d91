/*
 * Posts a test result by loading a result page into webViewForLeads, named from lookname and the
 * lower-cased result. After a 5-second delay it calls the page's testResultGo function with the
 * profile's mail and name. It uses the same static-activity and onPageFinished pattern as the lead
 * flow. A finished page whose URL contains "shopbucket" triggers the post, and one containing
 * "thankyou" clears the view.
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

public class ResultTestUtil {
    /**
     * Set by PostResult and read later by the timer callback, so PostResult must run before
     * DoPostResultTest.
     */
    static Activity activity = null;
    public static void PostResult(Activity a, String lookname, String result)
    {
        if (a == null)
        {
            Log.Error("No context for lead posting.");
            return;
        }

        Log.Debug("Test Result: " + result);

        activity = a;

        String resultUrl = "https://storage.example/shopbucket/hotmart/verticals/fotografia/testform_%s_%s.html";

        // For example, lookname "a" with result "B" fills the template as testform_a_b.html.
        // result must be non-null, since toLowerCase is called on it.
        resultUrl = String.format(resultUrl, lookname, result.toLowerCase());

        // The formatted URL is never empty, so only the profile's Completed check gates the flow.
        if (!resultUrl.equals("") && UserData.Instance().getProfile().Completed()) {

            final WebView webView = activity.findViewById(R.id.webViewForLeads);
            Utils.EnableCookies(webView);
            webView.getSettings().setJavaScriptEnabled(true);

            webView.loadUrl(resultUrl);
            webView.setWebViewClient(new WebViewClient() {

                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }

                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);


                    //Detect page and post values.
                    if (url.contains("shopbucket")) {
                        Log.Debug("Done loading result test trigger page.");
                        DoPostResultTest(webView);
                    }

                    //Clear WebView, done
                    if (url.contains("thankyou")) {
                        Log.Debug("Done loading result test confirmation page.");
                        webView.loadUrl("about:blank");
                    }
                }
            });
        }
        else{
            Log.Info("Can't post the test result if the profile is not completed.");
        }
    }

    /**
     * Runs once after 5000 ms. The timer is cancelled inside its own task to free its thread, and
     * the WebView call is moved to the UI thread because a WebView may only be used there.
     */
    static void DoPostResultTest(final WebView webView) {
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
                        String jsurl = String.format("javascript:testResultGo(%s,%s)", JSONObject.quote(email), JSONObject.quote(name));
                        webView.loadUrl(jsurl);

                        Log.Debug("result test posted.");
                    }
                });
            }
        }, 5000);
    }
}
