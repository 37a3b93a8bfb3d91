/*
 * Plays a looping frame animation over a tutorial layout chosen by resource id and records that
 * tutorial as seen. onCreateView inflates the layout, hides the activity toolbar, locks the drawer
 * shut and starts a Runnable that swaps the image every 40 ms after a one-second pause. The close
 * button pops the back stack. The Runnable and the frame counter are static, so they outlive a
 * single instance; onDestroy stops the posts and clears the Runnable so that a later instance
 * builds its own.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.model.UserData;

public class TutorialFragment extends Fragment{

    private static final String LAYOUT_ID = "layout_id";
    private int layout_id;
    ImageView tutorialImg;
    /**
     * After the first pass imageId cycles from 1 to maxImages - 1. Frame 0 appears only before the
     * first wrap, since the counter starts at 0 and is never reset.
     */
    static int maxImages = 25;
    static int imageId = 0;

    public TutorialFragment() {

    }


    public static TutorialFragment newInstance(int layoutId) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putString(LAYOUT_ID,""+layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            layout_id = Integer.parseInt(getArguments().getString(LAYOUT_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout_id, container, false);

        Activity activity = getActivity();
        activity.findViewById(R.id.toolbar2).setVisibility(View.GONE);
        DrawerLayout drawerLayout = getActivity().findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        tutorialImg = view.findViewById(R.id.tutorial_image);
        // The layout id, as a decimal string, is the key that records this tutorial as shown.
        UserData.Instance().SaveTutorialCompleted("" + layout_id);

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        // Created only when no Runnable exists. It reposts itself every 40 ms, about 25 frames a
        // second, until onDestroy removes it.
        if(tutorialRunnable ==  null) {
            tutorialRunnable = new Runnable() {
                public void run() {
                    UpdateHeader();
                    handlerTutorial.postDelayed(this, 40);
                }
            };
        }
        UpdateHeader();
        handlerTutorial.postDelayed(tutorialRunnable, 1000);
        return view;
    }

    static Runnable tutorialRunnable = null;
    /**
     * Created with each instance and bound to the looper of the thread that constructs the
     * fragment.
     */
    final Handler handlerTutorial = new Handler();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(tutorialRunnable != null && handlerTutorial != null){
            handlerTutorial.removeCallbacks(tutorialRunnable);
            tutorialRunnable = null;
        }
    }

    private void UpdateHeader(){

        // Frame names are zero-padded to five digits: imageId 7 gives drawable tutorial_00007 in
        // the app's own package, resolved by name at runtime.
        String elementName = getContext().getPackageName() + String.format(":drawable/tutorial_%05d",imageId);
        int resource = getContext().getResources().getIdentifier(elementName, null,null);
        tutorialImg.setImageResource(resource);

        // Example with maxImages 25: 23 becomes 24, and 24 becomes 1 because 24 + 1 equals
        // maxImages.
        imageId = imageId + 1 != maxImages ? imageId + 1 : 1;

    }

}
