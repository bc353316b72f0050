/*
 * Inflates the fragment_no_device layout as the fragment's only view, with no behaviour of its
 * own.
 */
package com.selvetix.vsviewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uoi.android.dvr.R;

/**
 * Placeholder content of MainActivity while no device is stored.
 */
public class NoDeviceFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False leaves attaching to container to the fragment manager.
        return inflater.inflate(R.layout.fragment_no_device, container, false);
    }
}
