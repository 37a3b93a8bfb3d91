/*
 * Splash activity that initializes analytics, user info and ad config, then opens the activity
 * named by the nextActivity manifest meta-data. It launches once AdsConfig reports a successful
 * fetch or after a 7-second timeout, whichever comes first; a timer task polls every 500 ms on the
 * main thread and stops once the flag is set. All state is static, and ConfigFetched launches at
 * most once per onCreate.
 */
package com.bralezo.adlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresPermission;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bralezo.userlib.Log;
import com.bralezo.userlib.UserInfo;

import java.util.Timer;
import java.util.TimerTask;

public class Loading extends Activity {

    private static int numClicks = 0;
    private static int MAX_CLICKS = 6;
    private static Activity mActivity;
    private static boolean bConfigFetched = false;
    private static String nextActivity;
    private static Intent originIntent;

    static final int FETCH_MILLISECONDS = 7000;
    private static long configTimerStartTime = 0;
    private static java.util.Timer configTimer = new java.util.Timer("configtimer");
    private static TimerTask configCheckTask = null;

    @RequiresPermission(allOf = {"android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET", "android.permission.WAKE_LOCK"} )
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        mActivity = this;
        originIntent = getIntent();

        //Click event
        View layout = findViewById(R.id.LoadingLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BotClick();
            }
        });

        // Reset on each creation so this screen can launch the next activity even if an earlier
        // instance already did.
        bConfigFetched = false;

        Analytics.Init(this);
        UserInfo.Init(this);
        AdsConfig.Init(this);

        GetNextActivity();

        StartAnimation();

        WaitForFirebase();
    }

    private void StartAnimation() {
        TextView loadingText = findViewById(R.id.Loading);
        Animation anim = AnimationUtils.loadAnimation(Loading.this, R.anim.blink);
        loadingText.startAnimation(anim);
    }

    private void GetNextActivity() {
        try{
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // If the meta-data is absent the exception is logged and nextActivity keeps its
            // earlier value, null on a first run; a null name makes LaunchNextActivity log an
            // exception instead of starting anything.
            nextActivity = ai.metaData.getString("nextActivity");
            Log.Debug(nextActivity);

        } catch (Exception ex) {
            Log.Error("GetNextActivity Exception: " + ex.toString());
        }
    }

    private static void LaunchNextActivity() {
        try {
            Class<?> clazz = Class.forName(nextActivity);
            Intent intent = new Intent(mActivity, clazz);

            // NEW_TASK with CLEAR_TASK starts the next activity in a fresh task and removes this
            // loading screen from the back stack; the launching intent's extras are passed on.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if(originIntent != null) {
                intent.putExtras(originIntent);
            }
            mActivity.startActivity(intent);
        } catch (Exception ex) {
            Log.Error("LaunchNextActivity Exception: " + ex.toString());
        }
    }

    private void WaitForFirebase() {
        configTimerStartTime = System.currentTimeMillis();
        configCheckTask = new ConfigCheckTimer();
        configTimer.schedule(configCheckTask,0,500);
    }

    static class ConfigCheckTimer extends TimerTask {
        public void run() {
            // Timer tasks run on the timer's thread; posting to the main looper keeps the flag
            // checks and the activity launch on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {

                @RequiresPermission(allOf = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK"} )
                public void run() {
                    // The timeout check comes first, so the tick that forces ConfigFetched also
                    // cancels the task; the comparison is strictly greater, so with 500 ms ticks
                    // the timeout fires at about the 7500 ms tick.
                    if(System.currentTimeMillis() - configTimerStartTime > FETCH_MILLISECONDS) {
                        ConfigFetched();
                        Log.Info("Config Check Timer: Fetch timeout.");
                        Analytics.TrackEvent("AdsFetchConfigTimeout");
                    }

                    if(bConfigFetched) {
                        configCheckTask.cancel();
                    }

                }

            });
        }
    }

    private void BotClick() {
        numClicks++;
        Analytics.TrackEvent("LoadScreenClick");
    }

    @RequiresPermission(allOf = {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK"} )
    static void ConfigFetched() {
        // Both the fetch listener and the timeout call this; the flag lets only the first caller
        // launch, and later calls, including every later config refresh, do nothing.
        if(!bConfigFetched) {
            bConfigFetched = true;
            LaunchNextActivity();
        }
    }


}
