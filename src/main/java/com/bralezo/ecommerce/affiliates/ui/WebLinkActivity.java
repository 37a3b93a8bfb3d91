/*
 * Opens an incoming dynamic link or app link in an embedded WebView, limited to the checkout and
 * backend pages, and reacts to how the checkout ends. onResume resolves the link from the intent,
 * and loadUri stores its ad-set campaign and loads its target. The WebViewClient detects a thanks
 * page on the checkout, records the purchase on the profile and posts a notification mail. If the
 * user leaves without buying and has a mail address, onStop retries a marketing mail with growing
 * delays until the backend accepts it, guarded by the shared mailPosting flag.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.Constants;
import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.backend.BackEndApi;
import com.bralezo.ecommerce.affiliates.model.UserData;

public class WebLinkActivity extends AppCompatActivity {


    WebView webView;
    ProgressBar progressBar;

    // A link opens only pages on the app's own hosts: the checkout and the backend.
    static final String[] OWN_PAGES = {"https://pay.hotmart.example/", Constants.BACKEND_URL + "/"};

    // One abandoned-cart mail loop at a time, however often the activity stops.
    static volatile boolean mailPosting;

    /**
     * The single %s is filled with the formatted body in onPageFinished.
     */
    String EmailBuyTemplate = "{\"to\":\"contact@mail.example\",\"subject\":\"¡Otro cliente satisfecho!\",\"body\":\"%s\"}";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.Init(this);
        // On a cold start the profile is set up here, whatever the link carries: onStop and a
        // thanks page read it.
        if(UserData.Instance().getProfile() == null){
            UserData.Instance().Init(new UserData.Callback() {
                @Override
                public void RetrieveDataCompleted(boolean success) {
                }
            }, this);
        }
        setContentView(R.layout.activity_web_link);

        webView = findViewById(R.id.webView);

        progressBar = findViewById(R.id.progress_web_loading);


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                progressBar.setVisibility(View.VISIBLE);

                return false;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.GONE);

                // A finished page whose URL names the checkout host and contains "thanks" counts
                // as a completed purchase. The flag set here makes onStop skip its reminder mail.
                if(url.contains("hotmart") && url.contains("thanks")){
                    UserData.Instance().getProfile().setProperty("checkout_complete", true);
                    UserData.Instance().getProfile().PostUserProfile();
                    Analytics.PurchaseOK("deepLink", UserData.Instance().getProfile().getProperty("campaign"));

                    // The mail request runs off the main thread, after the profile post and
                    // analytics event above.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {

                            String body = String.format(getResources().getString(R.string.EmailBuyBody),"fotografia");
                            String content = String.format(EmailBuyTemplate, body);
                            BackEndApi.PostMail(content);
                        }
                    });


                }
            }

        });

        findViewById(R.id.interstitial_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Closing ends the activity and logs the payment screen as closed; onStop then
                // decides whether to send the reminder mail.
                finish();
                Analytics.ClosePayment();

            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();
        // The link's page is loaded once; a return keeps the page the user got to.
        if (webView.getUrl() != null) return;

        // Resolved asynchronously. A null result means the intent carried no dynamic link, and
        // nothing is loaded.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();

                            loadUri(deepLink);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        Log.Debug("getDynamicLink:onFailure " + e.getStackTrace());
                    }
                });

        // The app link, if any, is read straight from the intent and loaded at once.
        AppLinkData appLinkData = AppLinkData.createFromAlApplinkData(getIntent());

        if(appLinkData != null){
            Uri targetUri = appLinkData.getTargetUri();
            loadUri(targetUri);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The profile's mail address, its two checkout flags and the configured campaign URL
        // decide whether a reminder is sent.
        String mail             = UserData.Instance().getProfile().getProperty("mail");
        boolean checkout_posted = UserData.Instance().getProfile().getBoolProperty("checkout_posted");
        boolean checkout_complete = UserData.Instance().getProfile().getBoolProperty("checkout_complete");

        final String campaignUrl = UserData.Instance().GetConfigOptionString("OPTIONS", "abandonedBuy");

        // Nothing is sent without a mail address or campaign URL, after a purchase or an earlier
        // successful post, or while another loop is still running.
        if(mail.isEmpty() ||  checkout_posted || checkout_complete || campaignUrl.isEmpty() || mailPosting){
            return;
        }
        mailPosting = true;

        // On the pool, so the retries hold up no other background task.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

            // The wait doubles after each failed post: 5, 10, 20, 40 seconds and so on. The loop
            // ends only when PostMarketingMail returns true.
            int sleepSeconds = 5;

            @Override
            public void run() {
                boolean done =  false;
                while (!done){
                    done = BackEndApi.PostMarketingMail(campaignUrl);
                    if(done == false) {
                        try {
                            Thread.sleep(sleepSeconds * 1000);
                            sleepSeconds *= 2;
                        }
                        catch (Exception ex){
                        }
                    }
                }

                if(done ) {
                    // Recording the post makes later onStop calls return early.
                    UserData.Instance().getProfile().setProperty("checkout_posted", true);
                }
                // Cleared after the loop so that a later stop can start a new one.
                mailPosting = false;
            }
        });
    }

    /**
     * Cookies and JavaScript are turned on before any page loads.
     */
    private void loadUri(final Uri uri){

        Utils.EnableCookies(webView);
        webView.getSettings().setJavaScriptEnabled(true);

        // The adset parameter, when present, becomes the profile's campaign, which the purchase
        // event reports.
        final String campaign = uri.getQueryParameter("adset");

        if(campaign != null){
            UserData.Instance().getProfile().setProperty("campaign", campaign);
        }


        String url = uri.getQueryParameter("l");

        // Example: a link whose l parameter points to a backend page loads that page. A missing l,
        // or any other host, loads nothing, so webView.getUrl stays null and the next onResume
        // resolves the link again.
        if (url != null && (url.startsWith(OWN_PAGES[0]) || url.startsWith(OWN_PAGES[1]))) {
            webView.loadUrl(url);
        }
    }
}
