// Stand-in for Google's YouTube Android Player API (com.google.android.youtube.player), which no
// package registry serves: a plain player showing a placeholder view and recording what it is
// told (video, position, fullscreen); only the members the app calls.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Initialization here always succeeds, at once, as soon as both initialize has run and the view
 * exists, and the developer key is ignored; the library's player initializes asynchronously and
 * can report failure.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener pending = null;
    private TextView screen = null;
    private String videoId = null;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        pending = listener;
        if (screen != null) ReportInitialized();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        screen = new TextView(getContext());
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        Show();
        return screen;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pending != null) ReportInitialized();
    }

    private void ReportInitialized() {
        YouTubePlayer.OnInitializedListener listener = pending;
        pending = null;
        // wasRestored is always false here.
        listener.onInitializationSuccess(this, new Player(), false);
    }

    private void Show() {
        if (screen != null) screen.setText(videoId == null ? "YouTube" : "YouTube: " + videoId);
    }

    private class Player implements YouTubePlayer {
        boolean released = false;
        boolean fullscreen = false;
        boolean playing = false;
        int positionMs = 0;
        int controlFlags = 0;
        PlayerStyle style = null;
        OnFullscreenListener fullscreenListener = null;
        PlayerStateChangeListener stateListener = null;

        public void release() {
            released = true;
            fullscreenListener = null;
            stateListener = null;
        }

        public void cueVideo(String id) {
            Open(id, false);
        }

        public void loadVideo(String id) {
            Open(id, true);
        }

        private void Open(String id, boolean play) {
            if (released) throw new IllegalStateException("This YouTubePlayer has been released");
            videoId = id;
            positionMs = 0;
            playing = play;
            Show();
            if (stateListener != null) {
                stateListener.onLoading();
                stateListener.onLoaded(id);
                if (play) stateListener.onVideoStarted();
            }
        }

        public void setFullscreen(boolean fs) {
            if (fs == fullscreen) return;
            fullscreen = fs;
            if (fullscreenListener != null) fullscreenListener.onFullscreen(fs);
        }

        public void addFullscreenControlFlag(int flags) {
            controlFlags |= flags;
        }

        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        public void setPlayerStyle(PlayerStyle s) {
            style = s;
        }

        public int getCurrentTimeMillis() {
            return positionMs;
        }

        /**
         * Always 0 here, and the position only changes on a seek, unlike the library's player,
         * which gives the video's duration and current playback position.
         */
        public int getDurationMillis() {
            return 0;
        }

        public void seekToMillis(int millis) {
            positionMs = Math.max(millis, 0);
        }
    }
}
