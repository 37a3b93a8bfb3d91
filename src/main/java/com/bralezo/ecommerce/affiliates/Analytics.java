package com.bralezo.ecommerce.affiliates;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Every event goes to both Firebase and Facebook under the same name, so renaming one starts a new
 * event in both.
 */
public class Analytics {
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static AppEventsLogger fbLogger;

    /**
     * Must run before any event method, since SendEvent uses both loggers without a null check.
     */
    public static void Init(Context context) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // FB init
        fbLogger = AppEventsLogger.newLogger(context);
    }

    /**
     * Interstitial has been displayed
     */
    public static void InterstitialDisplayed() {
        SendEvent("InterstitialDisplayed", null);
    }

    /**
     * User has come back from the interstitial
     */
    public static void CloseInterstitial() {
        SendEvent("CloseInterstitial", null);
    }

    /**
     * User clicked the main call to action
     */
    public static void ClickBuyApp() {
        SendEvent("ClickBuyApp", null);
    }

    /**
     * The user finished the payment process
     */
    public static void PurchaseOK(String successpage, String campaignId) {
        // The parameter keys "checkout" and "campaign" travel with the event to both services.
        Bundle bd = new Bundle();
        bd.putString("checkout", successpage);
        bd.putString("campaign", campaignId);
        SendEvent("PurchaseOK", bd);
    }

    /**
     * Returns to the app without making the payment
     */
    public static void ClosePayment() {
        SendEvent("ClosePayment", null);
    }

    /**
     * User skips the profile step
     */
    public static void ClickSkipProfile() {
        SendEvent("ClickSkipProfile", null);
    }

    /**
     * User confirmed it's email
     */
    public static void EmailConfirmed() {
        SendEvent("EmailConfirmed", null);
    }

    /**
     * Play a video
     */
    public static void PlayVideo(String videoId) {
        // PlayVideo and LessonView both use the key "videoId", so the two events share a parameter
        // name.
        Bundle bd = new Bundle();
        bd.putString("videoId", videoId);
        SendEvent("PlayVideo", bd);
    }

    /**
     * Play a lesson
     */
    public static void LessonView(String videoId) {
        Bundle bd = new Bundle();
        bd.putString("videoId", videoId);
        SendEvent("LessonView", bd);
    }

    /**
     * Generic "viewed" click
     */
    public static void ClickViewed() {
        SendEvent("ClickViewed", null);
    }

    /**
     * The user register for the current webinar
     */
    public static void WebinarRegisterOK() {
        SendEvent("WebinarRegisterOK", null);
    }

    /**
     * The user correctly registered for a notification
     */
    public static void WebinarSubscribePageOK() {
        SendEvent("WebinarSubscribePageOK", null);
    }

    /**
     * User cancelled the registration for a webinar subscription page
     */
    public static void WebinarSubscribePageCancel() {
        SendEvent("WebinarSubscribePageCancel", null);
    }

    /**
     * A schedule has been selected
     */
    public static void WebinarScheduleSelected(int idx) {
        // The schedule index is sent as an int parameter, not a string.
        Bundle bd = new Bundle();
        bd.putInt("schedule", idx);
        SendEvent("WebinarScheduleSelected", bd);
    }

    /**
     * User is visualize a webinar
     */
    public static void WebinarVisualization() {
        SendEvent("WebinarVisualization", null);
    }

    /**
     * User is watching a replay
     */
    public static void ReplayVisualization() {
        SendEvent("ReplayVisualization", null);
    }

    /**
     * A null bundle logs the event with no parameters.
     */
    private static void SendEvent(String name, Bundle bd) {
        mFirebaseAnalytics.logEvent(name, bd);
        fbLogger.logEvent(name, bd);
    }
}
