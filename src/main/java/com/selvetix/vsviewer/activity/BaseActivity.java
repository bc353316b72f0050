/*
 * Shared behaviour for the app's activities: one reusable progress dialog, a no-network dialog
 * kept unique by its fragment tag, and a connectivity receiver that subclasses opt into.
 * Subclasses register and unregister the receiver themselves and override onNetworkConnected or
 * onNetworkDisconnected, which run on each connectivity broadcast while it is registered.
 */
package com.selvetix.vsviewer.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;

import com.selvetix.vsviewer.fragment.CommonDialogFragment;
import com.selvetix.vsviewer.util.CommonUtils;

import uoi.android.dvr.R;

/**
 * Base of the app's activities: a progress dialog, the no-network dialog (a CommonDialogFragment
 * whose buttons reach the activity's CommonDialogFragment.ActionListener with the request id) and a
 * connectivity receiver that reports onNetworkConnected/onNetworkDisconnected while registered.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String NO_NETWORK_DIALOG_TAG = "no_network";

    private ProgressDialog mProgressDialog;

    /**
     * CONNECTIVITY_ACTION is a sticky broadcast, so this also runs right after registering, with
     * the current state, before any change happens.
     */
    private final BroadcastReceiver mNetworkChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CommonUtils.isNetworkConnected(context)) {
                onNetworkConnected();
            } else {
                onNetworkDisconnected();
            }
        }
    };

    /**
     * Dismissing here keeps the dialog's window from outliving the activity.
     */
    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    public void showProgressDialog() {
        showProgressDialog(false);
    }

    /**
     * The dialog is created once and reused; cancelable is applied on every call, so a later call
     * can change it while the dialog is already up, and show() is then skipped.
     */
    public void showProgressDialog(boolean cancelable) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.progress_loading));
        }
        mProgressDialog.setCancelable(cancelable);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Pair each call with unregisterNetworkChangedReceiver; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    protected void registerNetworkChangedReceiver() {
        registerReceiver(mNetworkChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    protected void unregisterNetworkChangedReceiver() {
        unregisterReceiver(mNetworkChangedReceiver);
    }

    protected void onNetworkConnected() {
    }

    protected void onNetworkDisconnected() {
    }

    /**
     * The check keeps at most one no-network dialog up, so repeated disconnects do not stack
     * dialogs.
     */
    protected void showNoNetworkDialog(int requestId) {
        if (!isNoNetworkDialogShowing()) {
            CommonDialogFragment.getInstance(requestId, R.string.dialog_no_network,
                    R.string.dialog_button_network_settings, R.string.dialog_button_exit, true)
                    .show(getSupportFragmentManager(), NO_NETWORK_DIALOG_TAG);
            // Add it now, so isNoNetworkDialogShowing() sees it at once.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * dismissAllowingStateLoss lets this run even after the activity's state has been saved, where
     * a plain dismiss would throw.
     */
    protected void dismissNoNetworkDialog() {
        CommonDialogFragment fragment = (CommonDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(NO_NETWORK_DIALOG_TAG);
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * A fragment found by tag counts only while its Dialog exists and is showing, so one being
     * torn down reads as not showing.
     */
    protected boolean isNoNetworkDialogShowing() {
        CommonDialogFragment fragment = (CommonDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(NO_NETWORK_DIALOG_TAG);
        Dialog dialog = fragment == null ? null : fragment.getDialog();
        return dialog != null && dialog.isShowing();
    }
}
