/*
 * In-app browser screen. The url comes in as an argument and loads into a WebView with JavaScript
 * enabled and cookies accepted, including third-party ones on API 21 and later.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralezo.ecommerce.affiliates.Constants;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;

/**
 * Shows a web page (webinar live room or replay); links open inside it.
 */
public class FragmentWebView extends Fragment {

    private static final String URL = "URL";

    public static FragmentWebView newInstance(String url) {
        FragmentWebView fragment = new FragmentWebView();
        Bundle args = new Bundle();
        args.putString(URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Constants.LAYOUT_WEB_VIEW, container, false);

        WebView webView = view.findViewById(R.id.webView);
        // Cookies are set up before the first load so the initial page can already use them.
        Utils.EnableCookies(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient is what keeps link navigation inside the view; without a client,
        // links are handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString(URL));
        return view;
    }
}
