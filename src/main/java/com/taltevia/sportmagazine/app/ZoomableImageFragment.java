/*
 * Shows one stored page image in a zoomable TouchImageView. newInstance puts the image path into
 * the fragment arguments under "PATH", and onCreateView reads it back and loads the bitmap through
 * Page.getImageFromInternal. The fragment therefore needs that argument, normally set by
 * newInstance, before its view is built, or getArguments returns null.
 */
package com.taltevia.sportmagazine.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ZoomableImageFragment extends Fragment {

    int position;
    Issue issue;

   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.zoomable_image_layout, container, false);
        TouchImageView image = (TouchImageView) v.findViewById(R.id.image);
        image.setImageBitmap(Page.getImageFromInternal(getActivity(), getArguments().getString("PATH")));
        
        return v;
    }

    public static ZoomableImageFragment newInstance(String path) {
    	ZoomableImageFragment fragment = new ZoomableImageFragment();
        

        // Supply the image path as an argument.
        Bundle args = new Bundle();
        args.putString("PATH", path);
        // Arguments are kept when the system recreates the fragment, so the path survives that
        // recreation.
        fragment.setArguments(args);

        return fragment;
    }
    
}
