/*
 * Embeds a YouTube player in a layout view with its own fullscreen, fast-forward and rewind
 * buttons, and switches the activity's layout between windowed and fullscreen. The context must be
 * an AppCompatActivity. Once attached, the view stays hidden until ShowVideo adds a
 * YouTubePlayerSupportFragment to the player host and initialization succeeds, which loads the
 * stored video id. Static fields keep a single live player across all instances: each new one
 * removes the previous fragment, releases the previous YouTubePlayer and hides the previous view's
 * buttons. The fullscreen flag and instance are static too, so ExitFullScreen and the seek helpers
 * work without a reference.
 */
package com.bralezo.ecommerce.affiliates;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ContentFrameLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class VideoPlayer extends FrameLayout implements YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener, YouTubePlayer.PlayerStateChangeListener, View.OnLayoutChangeListener {

    /**
     * Developer key passed to YouTubePlayerSupportFragment.initialize.
     */
    private final String YTSERVICE = "YOUR_YOUTUBE_API_KEY";
    LayoutInflater mInflater;
    private ViewGroup playerhost = null;
    private ViewGroup playerbuttons = null;
    private ViewGroup playercontrolbar = null;
    private YouTubePlayer player = null;
    private String videoId = null;
    private FragmentManager fragmentManager = null;
    /**
     * Previous instance, whose buttons are hidden when a newer player initializes.
     */
    private static VideoPlayer oldVideoPlayer = null;
    static YouTubePlayer oldPlayer; // just for destroy
    static YouTubePlayerSupportFragment youtubePlayerSupportFragment;
    /**
     * Manager that holds youtubePlayerSupportFragment, kept so the fragment can be removed even
     * when a later player uses another manager.
     */
    private static FragmentManager oldFragmentManager = null;
    View appRootView, coordinatorView;
    AppCompatActivity activity;
    /**
     * Windowed player box in the parent's coordinates; ChangeLayout uses only its width and
     * height.
     */
    int boundleft, boundright, boundtop, boundbottom;
    /**
     * Coordinator margins captured on attach and restored on leaving fullscreen, since fullscreen
     * zeroes them.
     */
    int cmleft, cmright, cmtop, cmbottom;
    View boundsView = null;
    int decorflagsfullscreen, decorflagswindowed;
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    /**
     * Target of the last seek in ms, or -1 before any seek; lets repeated taps add up before the
     * reported position catches up.
     */
    int lastSeekms = -1;
    final int SEEK_STEP_MS = 30000;
    /**
     * Shared by all instances; fullscreenPlayer is the instance that entered fullscreen and is
     * null otherwise.
     */
    static boolean fullscreen = false;
    static VideoPlayer fullscreenPlayer = null;

    public VideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void SetBounds(int left, int right, int top, int bottom) {
        boundleft = left;
        boundright = right;
        boundtop = top;
        boundbottom = bottom;
        // The layout is reapplied at once; while fullscreen, the new bounds take effect only on
        // the return to windowed.
        ChangeLayout();
    }

    public void SetBounds(View view2d) {
        // A view's left, right, top and bottom are relative to its parent, so the reference view
        // must share this view's parent for its box to apply. Otherwise an error is logged and
        // nothing changes.
        if (view2d.getParent() != getParent()) {
            Log.Error("TarkinPlayer: SetBounds: player and reference view must be siblings (same parent)");
        } else {
            SetBounds(view2d.getLeft(), view2d.getRight(), view2d.getTop(), view2d.getBottom());
            // Unhooks the previous reference view so only the newest one drives the bounds through
            // onLayoutChange.
            if (boundsView != null) boundsView.removeOnLayoutChangeListener(this);
            boundsView = view2d;
            boundsView.addOnLayoutChangeListener(this);
        }
    }

    public void SetFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void ShowVideo(String videoId) {

        player = null;
        CreatePlayer();

        // The player arrives asynchronously in onInitializationSuccess, which loads this id.
        this.videoId = videoId;
        if (player != null) {
            player.cueVideo(videoId);
        }
    }

    private void CreatePlayer() {

        // Falls back to the activity's manager when SetFragmentManager was not called.
        if (fragmentManager == null)
            fragmentManager = activity.getSupportFragmentManager();

        // which fragment manager owns the previous player? destroy it.
        if (oldFragmentManager != null && youtubePlayerSupportFragment != null) {
            // commitAllowingStateLoss lets the removal go through even after the owner has saved
            // its state.
            oldFragmentManager.beginTransaction().remove(youtubePlayerSupportFragment).commitAllowingStateLoss();
        }
        oldFragmentManager = fragmentManager;
        YouTubePlayerSupportFragment ytfr = YouTubePlayerSupportFragment.newInstance();
        youtubePlayerSupportFragment = ytfr;
        FragmentTransaction trans = fragmentManager.beginTransaction();
        // The fragment fills playerhost by that view's id; initialize reports back through
        // onInitializationSuccess or onInitializationFailure.
        trans.add(playerhost.getId(), ytfr).commit();
        ytfr.initialize(YTSERVICE, this);
    }

    /**
     * Chooses by the static fullscreen flag, not an argument, so onFullscreen sets the flag first.
     * Fullscreen stretches this view to its parent, drops the root padding and coordinator
     * margins, hides the toolbar and lesson details, hides the status bar and lays out behind the
     * system bars. Windowed sizes the view from the bounds, restores the saved margins and
     * reapplies the window's original UI flags.
     */
    public void ChangeLayout() {
        if (fullscreen)// going from normal to full screen
        {
            if (appRootView != null) {
                appRootView.setFitsSystemWindows(false);
                appRootView.setPadding(0, 0, 0, 0);
                ViewGroup.MarginLayoutParams cvparams = (ViewGroup.MarginLayoutParams)coordinatorView.getLayoutParams();
                cvparams.setMargins(0,0,0,0);
                appRootView.findViewById(R.id.toolbar2).setVisibility(View.GONE);
                ContentFrameLayout hold = (ContentFrameLayout) appRootView.getParent();
                hold.setTranslationY(0);
                View details = appRootView.findViewById(R.id.LessonDetailsContent);
                // INVISIBLE rather than GONE keeps the details' space, so the layout underneath
                // does not reflow.
                if (details != null) details.setVisibility(View.INVISIBLE);
            }

            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            activity.getSupportActionBar().show();
            // Draws above sibling views so the player covers them.
            bringToFront();

            playercontrolbar.setVisibility(GONE);

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(decorflagsfullscreen);

            // Layout params were changed in place, so the root is marked to be laid out again.
            getRootView().forceLayout();

        } else {// going from full screen to normal

            ViewGroup.LayoutParams lp = getLayoutParams();
            // Example: bounds left 0, right 1080, top 200, bottom 808 give a 1080 by 608 player.
            lp.width = boundright - boundleft;
            lp.height = boundbottom - boundtop;

            activity.getSupportActionBar().hide();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().getDecorView().setSystemUiVisibility(decorflagswindowed);

            if (appRootView != null) {
                ViewGroup.MarginLayoutParams cvparams = (ViewGroup.MarginLayoutParams)coordinatorView.getLayoutParams();
                cvparams.setMargins(cmleft,cmtop,cmright,cmbottom);
                appRootView.findViewById(R.id.toolbar2).setVisibility(View.VISIBLE);
                ContentFrameLayout hold = (ContentFrameLayout) appRootView.getParent();
                hold.setTranslationY(0);
                View details = appRootView.findViewById(R.id.LessonDetailsContent);
                if (details != null) details.setVisibility(View.VISIBLE);
            }

            bringToFront();
            playercontrolbar.setVisibility(VISIBLE);
            getRootView().forceLayout();
        }
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // Called by the player whenever fullscreen toggles, including through setFullscreen; with
        // the custom-layout flag set, this view resizes itself in ChangeLayout.
        fullscreen = isFullscreen;
        Log.Debug("Fullscreen: " + fullscreen);

        if(fullscreen)
            fullscreenPlayer = this;
        else
            fullscreenPlayer = null;

        ChangeLayout();
    }

    static public boolean IsFullScreen()
    {
        return fullscreen;
    }

    static public void ExitFullScreen()
    {
        // Precondition: an instance is fullscreen, since fullscreenPlayer is null otherwise. If
        // the player call throws, the layout is switched back directly so the app does not stay in
        // fullscreen.
        try {
            fullscreenPlayer.player.setFullscreen(false);
        } catch (Exception e)
        {
            fullscreenPlayer.onFullscreen(false);
        }
    }

    static public void FastForwardFullScreenVideo()
    {
        fullscreenPlayer.FastForward();
    }

    static public void RewindFullScreenVideo()
    {
        fullscreenPlayer.Rewind();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // A user-recoverable failure also shows the API's own dialog, which lets the user resolve
        // the problem.
        if (errorReason.isUserRecoverableError()) {

            String msg = "Video Player Recoverable Error: " + errorReason.toString();
            Toast.makeText(getContext(),msg,Toast.LENGTH_LONG).show();
            Log.Error(msg);
            errorReason.getErrorDialog(activity, RECOVERY_DIALOG_REQUEST).show();

        } else {
            String msg = "Video Player Init Error: " + errorReason.toString();
            Toast.makeText(getContext(),msg,Toast.LENGTH_LONG).show();
            Log.Error(msg);
        }
    }


    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Only one player lives at a time, so the one last created by any instance is released
        // before this one is adopted.
        if (oldPlayer != null) oldPlayer.release(); //destroy the old player
        this.player = player;
        oldPlayer = player;

        // hide old player buttons
        if (oldVideoPlayer != null) {
            // Hides the parent of the previous instance's button bar, since its player is gone.
            View pbhold = (View) oldVideoPlayer.findViewById(R.id.player_buttons).getParent();
            pbhold.setVisibility(INVISIBLE);
        }
        oldVideoPlayer = this;

        // Always fullscreen in landscape and let the player control orientation; CUSTOM_LAYOUT
        // leaves the resizing to ChangeLayout.
        int fsctrlflags = player.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE | player.FULLSCREEN_FLAG_CUSTOM_LAYOUT | player.FULLSCREEN_FLAG_CONTROL_ORIENTATION;
        player.addFullscreenControlFlag(fsctrlflags);
        player.setOnFullscreenListener(this);
        player.setPlayerStateChangeListener(this);
        player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);

        // onAttachedToWindow hid the view until a player exists.
        setVisibility(View.VISIBLE);

        ChangeLayout();

        // Loads and plays the id stored by ShowVideo; a null id leaves the player empty.
        if (videoId != null) {
            player.loadVideo(videoId);
        }

        Log.Debug("Video Player init success.");
        if (wasRestored) Log.Debug("Player was restored.");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // ChangeLayout skips the root changes when drawer_layout is absent, but the coordinator
        // must exist here because its margins are read at once.
        appRootView = getRootView().findViewById(R.id.drawer_layout);
        coordinatorView = getRootView().findViewById(R.id.coordinator);
        ViewGroup.MarginLayoutParams cvparams = (ViewGroup.MarginLayoutParams)coordinatorView.getLayoutParams();
        cmleft = cvparams.leftMargin;
        cmright = cvparams.rightMargin;
        cmtop = cvparams.topMargin;
        cmbottom = cvparams.bottomMargin;
        // Stays hidden until onInitializationSuccess.
        setVisibility(View.INVISIBLE);
    }

    public void init(Context context) {
        // The cast requires the view to be created with an AppCompatActivity context.
        activity = (AppCompatActivity) context;
        mInflater = LayoutInflater.from(context);
        View v = mInflater.inflate(R.layout.videoplayer, this, true); // include layout
        playerhost = v.findViewById(R.id.player_host); // fill in host
        playerbuttons = v.findViewById(R.id.player_buttons); // buttons host
        // Buttons stay hidden until onLoaded, when a video is ready.
        playerbuttons.setVisibility(INVISIBLE);
        playercontrolbar = v.findViewById(R.id.player_controlbar);
        // Snapshot of the window's UI flags at construction, restored on leaving fullscreen.
        decorflagswindowed = activity.getWindow().getDecorView().getSystemUiVisibility();

        // The flags are distinct bits, so adding them equals OR-ing them; content is laid out
        // behind the status and navigation bars.
        decorflagsfullscreen = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN +
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION +
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        //for player buttons added to player layout
        v.findViewById(R.id.fullscreen_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks the player; the layout changes when the player calls onFullscreen
                // back.
                player.setFullscreen(!fullscreen);
            }
        });

        // for player buttons added to player layout
        v.findViewById(R.id.ff_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FastForward();
            }
        });

        // for player buttons added to player layout
        v.findViewById(R.id.rew_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Rewind();
            }
        });
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Ignores any view other than the current reference view.
        if (v == boundsView) {
            SetBounds(left, right, top, bottom);
        }
    }

    private void FastForward() {
        // Example: at 10000 ms with no earlier seek, lastSeekms becomes 10000 and then 40000; a
        // second tap before the position passes 40000 goes to 70000. The cap stops one second
        // before the end, so a 60000 ms video stops at 59000.
        int currentms = player.getCurrentTimeMillis();
        if (currentms > lastSeekms) lastSeekms = currentms;
        lastSeekms = Math.min(lastSeekms + SEEK_STEP_MS, player.getDurationMillis()-1000);
        player.seekToMillis(lastSeekms);
    }

    private void Rewind() {
        int currentms = player.getCurrentTimeMillis();
        // Example: a first rewind from 45000 ms lands at 15000. If playback has moved past the
        // last target, e.g. target 40000 and position 50000, it steps back from 40000 to 10000.
        // Never below 0.
        if (lastSeekms == -1 || currentms < lastSeekms) lastSeekms = currentms;
        lastSeekms = Math.max(lastSeekms - SEEK_STEP_MS,0);
        player.seekToMillis(lastSeekms);
    }

    @Override
    public void onLoading() {

    }


    @Override
    public void onLoaded(String s) {

        // Shows this instance's buttons once a video has loaded into the player.
        playerbuttons.setVisibility(VISIBLE);
    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoEnded() {

        // Leaves fullscreen when playback ends.
        if (fullscreen) player.setFullscreen(false);
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        // A playback error also leaves fullscreen, changing the layout directly if the player call
        // throws.
        if (fullscreen) {
            try {
                player.setFullscreen(false);
            } catch (Exception e) {
                onFullscreen(false);
            }
        }
    }

}
