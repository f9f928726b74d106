/*
 * Shows a full-screen dialog with a drawable picked by name from a message's image field, plus a
 * Done button that closes it. newInstance turns the name into a resource name and stores it in the
 * arguments. onCreateView looks it up by name when the view is built.
 */
package com.allenix.allenix.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.allenix.allenix.R;
import com.allenix.allenix.components.data.BaseNotification;

/**
 * A simple DialogFragment that displays one of the resource images, named according to the image name field passed in the app message.
 */

public class ImageMessageFragment extends DialogFragment {
    private static final String ARG_IMAGE = "arg_image";

    public static ImageMessageFragment newInstance(BaseNotification message) {
        ImageMessageFragment fragment = new ImageMessageFragment();

        Bundle args = new Bundle();

        // Strip file extension and change to lowercase, since that's the format we expect for images
        int extension = message.getImage().lastIndexOf('.');
        // Cuts at the last dot, so "Logo.PNG" becomes "logo" and "a.b.png" becomes "a.b". A name
        // with no dot is only lowercased.
        args.putString(ARG_IMAGE, message.getImage().substring(0, extension < 0 ? message.getImage().length() : extension).toLowerCase());
        fragment.setArguments(args);
        return fragment;
    }

    public ImageMessageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the dialog is created full screen with no title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_NoActionBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_image_message, container, false);

        ImageView imageView = view.findViewById(R.id.message_iv);

        // Requires the arguments that newInstance sets. The no-argument constructor alone leaves
        // them null.
        String img = getArguments().getString(ARG_IMAGE);

        // getIdentifier returns 0 when no drawable has that name in the app's package.
        imageView.setImageResource(getActivity().getResources().getIdentifier(img, "drawable", getActivity().getPackageName()));

        view.findViewById(R.id.done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
