// Stand-in for Google's YouTube Android Player API (com.google.android.youtube.player), which no
// package registry serves: only the members the app calls.
package com.google.android.youtube.player;

/**
 * Declares the player members the app calls; unlike the library's, ErrorReason has no constants,
 * so onError could only get null, and PlayerStyle offers MINIMAL alone.
 */
public interface YouTubePlayer {
    int FULLSCREEN_FLAG_CONTROL_ORIENTATION = 1;
    int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;
    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

    enum PlayerStyle { MINIMAL }

    enum ErrorReason { }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface PlayerStateChangeListener {
        void onLoading();
        void onLoaded(String videoId);
        void onAdStarted();
        void onVideoStarted();
        void onVideoEnded();
        void onError(ErrorReason reason);
    }

    void release();
    void cueVideo(String videoId);
    void loadVideo(String videoId);
    void setFullscreen(boolean fullscreen);
    void addFullscreenControlFlag(int flags);
    void setOnFullscreenListener(OnFullscreenListener listener);
    void setPlayerStateChangeListener(PlayerStateChangeListener listener);
    void setPlayerStyle(PlayerStyle style);
    int getCurrentTimeMillis();
    int getDurationMillis();
    void seekToMillis(int millis);
}
