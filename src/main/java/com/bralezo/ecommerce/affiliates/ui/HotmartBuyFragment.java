/*
 * Shows a checkout page in a WebView with cookies and JavaScript enabled, hiding the toolbar and
 * locking the drawer while it is open. As each page finishes, its URL is checked against two pairs
 * of marker words. A purchase confirmation sets checkout_complete, posts the profile, records
 * analytics and sends a notice mail off the main thread. A webinar registration sets join_webinar,
 * posts the profile and closes the screen. When the screen stops with no completed or
 * already-posted checkout, onStop starts a single background loop that retries the marketing mail
 * with doubling pauses until it succeeds, then sets checkout_posted.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.backend.BackEndApi;
import com.bralezo.ecommerce.affiliates.model.UserData;

public class HotmartBuyFragment extends Fragment {

    /**
     * JSON request for the notice mail. The single %s receives the formatted body text as is.
     */
    String EmailBuyTemplate = "{\"to\":\"contact@mail.example\",\"subject\":\"\u00a1Otro cliente satisfecho!\",\"body\":\"%s\"}";

    /**
     * Taken from the "OFFER" argument and used in the purchase analytics label, so offer 2 becomes
     * "offer2".
     */
    int offerNumber;

    // One abandoned-cart mail loop at a time, however often the screen stops.
    static volatile boolean mailPosting;

    ProgressBar progressBar;

    public HotmartBuyFragment() {
	    // Required empty public constructor
    }

    public static HotmartBuyFragment newInstance(String url, int offerSelected) {
        HotmartBuyFragment fragment = new HotmartBuyFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        fragment.setArguments(args);
	    args.putInt("OFFER", offerSelected);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hotmart_buy, container, false);

        progressBar = view.findViewById(R.id.progress_web_loading);

        getActivity().findViewById(R.id.toolbar2).setVisibility(View.GONE);
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The configured URL is used only when the fragment has no arguments. Otherwise the "URL"
        // argument replaces it.
        final String hotmartBuyUrl = UserData.Instance().GetConfigOptionString("OPTIONS","hotmartBuyUrl");

        String url = hotmartBuyUrl;
        if (getArguments() != null) {
            url = getArguments().getString("URL");
            offerNumber = getArguments().getInt("OFFER");
        }
        WebView webView = view.findViewById(R.id.webView);
        Utils.EnableCookies(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient()
        {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        // Returning false lets the WebView load the link itself. The spinner stays visible
		        // until onPageFinished hides it.
		        progressBar.setVisibility(View.VISIBLE);
		        return false;
	        }

	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
		        super.onPageFinished(view, url);
		        progressBar.setVisibility(View.GONE);

		        // Both words only need to appear somewhere in the URL, in either order.
		        if (url.contains("hotmart") && url.contains("thanks")) {
			        //Set buy mark on profile
			        UserData.Instance().getProfile().setProperty("checkout_complete", true);
			        UserData.Instance().getProfile().PostUserProfile();

			        Analytics.PurchaseOK("offer"+offerNumber, UserData.Instance().getProfile().getProperty("campaign"));

			        // Runs on AsyncTask's serial executor so the network call stays off the main
			        // thread.
			        AsyncTask.execute(new Runnable() {
				        @Override
				        public void run() {
					        //Post mail to support
					        String body = String.format(view.getResources().getString(R.string.EmailBuyBody), "fotografia");
					        String postMail = String.format(EmailBuyTemplate, body);
					        BackEndApi.PostMail(postMail);
				        }
			        });

		        } else if (url.contains("genndi") && url.contains("thankyou")) {
			        //Set webinar register on profile
			        UserData.Instance().getProfile().setProperty("join_webinar", true);
			        UserData.Instance().getProfile().PostUserProfile();

			        //Analytics
			        Analytics.WebinarRegisterOK();

			        //Close fragment after complete
			        getActivity().getSupportFragmentManager().popBackStack();
		        }
	        }
        });

        view.findViewById(R.id.interstitial_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //go back to previous page, user not interested
                Analytics.ClosePayment();
                // Closing counts as declining the payment, and the screen is popped off the back
                // stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        //Send Marketing Mail if user never buy
        final String email = UserData.Instance().getProfile().getProperty("mail");
        boolean posted = UserData.Instance().getProfile().getBoolProperty("checkout_posted");
        boolean checkout_complete = UserData.Instance().getProfile().getBoolProperty("checkout_complete");
        final String campaignUrl = UserData.Instance().GetConfigOptionString("OPTIONS", "abandonedBuy");

        // Every condition must hold: a mail address, no earlier post, no completed checkout, a
        // configured campaign URL, and no loop already running.
        if (!email.isEmpty() && !posted && !checkout_complete && !campaignUrl.isEmpty() && !mailPosting) {
            mailPosting = true;
            //Execute async on the pool, so the retries hold up no other task; not required to retain data on it
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                // The pause doubles after each failed attempt, giving 5 s, 10 s, 20 s and so on,
                // so three failures wait 35 s in total before the fourth attempt.
                int sleepSeconds = 5;
                @Override
                public void run() {
                    while (true) {
                        boolean success = BackEndApi.PostMarketingMail(campaignUrl);
                        if (success) break;
                        // If the sleep is interrupted, the loop retries at once and the pause is
                        // not doubled that round.
                        try {
                            Thread.sleep(sleepSeconds * 1000);
                            sleepSeconds *= 2;
                        } catch (Exception ex) {
                            //do nothing, keep trying
                        }
                    }
                    // The flag makes later onStop calls skip the mail. Clearing mailPosting
                    // afterwards lets a new loop start only once that flag is in place.
                    UserData.Instance().getProfile().setProperty("checkout_posted",true);
                    mailPosting = false;
                }
            });
        }
    }
}
