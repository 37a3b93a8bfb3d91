/*
 * Full-screen viewer for a list of media attachments passed in the launching intent. A pager shows
 * one AttachmentFragment per attachment, and a strip of thumbnails built from the same list moves
 * the pager to the tapped item. Both read the list in the same order, so thumbnail i and page i
 * match.
 */
package com.bralezo.ecommerce.affiliates.attachmentviewer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bralezo.ecommerce.affiliates.Constants;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.attachmentviewer.model.MediaAttachment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Slideshow: one attachment per pager page, with a thumbnail strip that jumps to a page.
 */
public class AttachmentActivity extends AppCompatActivity {
    private static final String EXTRA_ATTACHMENTS = "attachments";

    public static void startActivity(Context context, ArrayList<MediaAttachment> attachments) {
        Intent intent = new Intent(context, AttachmentActivity.class);
        // The list travels as a Serializable extra, so every MediaAttachment in it has to be
        // serializable.
        intent.putExtra(EXTRA_ATTACHMENTS, attachments);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Constants.LAYOUT_ACTIVITY_ATTACHMENT);

        final ArrayList<MediaAttachment> attachments = (ArrayList<MediaAttachment>) getIntent().getSerializableExtra(EXTRA_ATTACHMENTS);
        final ViewPager pager = findViewById(R.id.attachment_pager);
        // FragmentStatePagerAdapter may destroy off-screen page fragments and later rebuild them
        // through getItem, restoring their saved state.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return AttachmentFragment.newInstance(attachments.get(position));
            }

            @Override
            public int getCount() {
                return attachments.size();
            }
        });

        ViewGroup holder = findViewById(R.id.attachment_gallery_holder);
        // The gallery layout is inflated straight into the holder with attachToRoot true, so the
        // strip is looked up inside the holder afterwards.
        getLayoutInflater().inflate(Constants.LAYOUT_GALERY_ATTACHMENT, holder, true);
        LinearLayout gallery = holder.findViewById(R.id.attachment_gallery);
        // Thumbnails use the platform app icon size both for layout and for Picasso's resize, so
        // decoded bitmaps are no larger than the views.
        int size = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        for (int i = 0; i < attachments.size(); i++) {
            MediaAttachment attachment = attachments.get(i);
            ImageView thumb = new ImageView(this);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Picasso.with(this).load(attachment.getUrl()).resize(size, size).centerCrop().into(thumb);
            // A final copy of i for the click listener, which can only capture effectively final
            // locals.
            final int page = i;
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            gallery.addView(thumb);
        }
    }
}
