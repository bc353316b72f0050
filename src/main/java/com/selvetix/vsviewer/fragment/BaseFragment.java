/*
 * Thin helpers that look up the hosting activity with getActivity() and pass each request on only
 * when the host has the needed type. Drawer toggling needs an OnFragmentInteractionListener host,
 * progress dialogs need a BaseActivity, and the connection and authorization dialogs need a
 * MainActivity. The toolbar helpers cast the host to AppCompatActivity and act on its support
 * action bar. When the host has the wrong type, most helpers log a warning and do nothing, so
 * calls made while the fragment is not attached have no effect.
 */
package com.selvetix.vsviewer.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.selvetix.vsviewer.activity.BaseActivity;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.util.LogUtils;

/**
 * Base class for app fragments.
 * Forwards toolbar, drawer and dialog requests to the hosting activity.
 * Subclasses may override updateFullscreenStatus(boolean), which does nothing here.
 */
public class BaseFragment extends Fragment {

    ///////////////////////////////////////////////////////////////////////////
    //                           Constants                                   //
    ///////////////////////////////////////////////////////////////////////////
    private static final String TAG = BaseFragment.class.getSimpleName();

    protected void updateFullscreenStatus(boolean bUseFullscreen) {

    }

    ///////////////////////////////////////////////////////////////////////////
    //                           Helpers                                     //
    ///////////////////////////////////////////////////////////////////////////

    protected void showDrawerToggle(boolean show) {
        // getActivity() is null before attach and after detach, so the null check keeps the call
        // away from a missing host.
        Activity activity = getActivity();
        if (activity != null && activity instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) activity).showDrawerToggle(show);
        } else {
            LogUtils.w(TAG, "Activity does not implement OnFragmentInteractionListener");
        }
    }

    protected void setToolBarTitle(String title) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // getSupportActionBar() is null when the activity has no action bar, and each toolbar
        // helper then does nothing.
        ActionBar toolbar = activity.getSupportActionBar();
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    protected void setToolBarTitle(int title) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar toolbar = activity.getSupportActionBar();
        if (toolbar != null) {
            // Unlike the String overload, this overload also turns on the up arrow each time it
            // sets a title from a string resource id.
            toolbar.setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle(title);
        }
    }

    protected void hideNavigationBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar toolbar = activity.getSupportActionBar();
        if (toolbar != null) {
            toolbar.hide();
        }
    }

    protected void showNavigationBar() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar toolbar = activity.getSupportActionBar();
        if (toolbar != null) {
            toolbar.show();
        }
    }

    protected void setToolBarDisplayUp(boolean flag) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar toolbar = activity.getSupportActionBar();
        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(flag);
        }
    }

    protected void showConnectionFailedDialog(int channelId) {
        Activity activity = getActivity();
        // Nothing is logged here: a host that is not a MainActivity just ignores the request.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showConnectionFailedDialog(channelId);
        }
    }

    protected void showProgressDialog() {
        // With no argument the dialog is not cancelable, so the user cannot dismiss it with back
        // or an outside tap.
        showProgressDialog(false);
    }

    protected void showProgressDialog(boolean cancelable) {
        Activity activity = getActivity();

        if (null != activity && activity instanceof BaseActivity) {
            ((BaseActivity)activity).showProgressDialog(cancelable);
        } else {
            LogUtils.w(TAG, "Activity is not BaseActivity");
        }
    }

    protected void dismissProgressDialog() {
        Activity activity = getActivity();
        if (null != activity && activity instanceof BaseActivity) {
            ((BaseActivity) activity).dismissProgressDialog();
        } else {
            LogUtils.w(TAG, "Activity is not BaseActivity");
        }
    }
    protected void showAuthorizationFailedDialog() {

        Activity activity = getActivity();
        // A detached fragment is skipped even when getActivity() still returns a MainActivity.
        if (!isDetached() && activity != null && activity instanceof MainActivity) {
            ((MainActivity)activity).showAuthorizationFailedDialog();
        } else {
            LogUtils.w(TAG, "Activity is not MainActivity");
        }
    }

}
