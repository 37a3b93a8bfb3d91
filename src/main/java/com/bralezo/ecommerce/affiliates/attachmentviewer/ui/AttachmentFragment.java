/*
 * One page of the attachment viewer. The attachment comes in as a serialized argument, and its url
 * is loaded into the image with Picasso. Its description is shown below, or hidden when empty.
 */
package com.bralezo.ecommerce.affiliates.attachmentviewer.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.Constants;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.attachmentviewer.model.MediaAttachment;
import com.squareup.picasso.Picasso;

/**
 * One slideshow page: the attachment's image and its description.
 */
public class AttachmentFragment extends Fragment {
    private static final String ARG_ATTACHMENT = "attachment";

    public static AttachmentFragment newInstance(MediaAttachment attachment) {
        AttachmentFragment fragment = new AttachmentFragment();
        Bundle args = new Bundle();
        // Keeping the attachment in the arguments lets the pager or the system recreate the
        // fragment with the same content.
        args.putSerializable(ARG_ATTACHMENT, attachment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Constants.LAYOUT_FRAGMENT_ATTACHMENT, container, false);
        MediaAttachment attachment = (MediaAttachment) getArguments().getSerializable(ARG_ATTACHMENT);

        ImageView image = view.findViewById(R.id.attachment_image);
        // Loaded at full size, unlike the resized thumbnails in the activity's strip.
        Picasso.with(getContext()).load(attachment.getUrl()).into(image);

        TextView description = view.findViewById(R.id.attachment_description);
        description.setText(attachment.getDescription());
        // An empty description removes the text view with GONE so it takes no space.
        description.setVisibility(attachment.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
        return view;
    }
}
