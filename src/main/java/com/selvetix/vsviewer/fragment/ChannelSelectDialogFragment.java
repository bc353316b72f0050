/*
 * Builds a single-choice list from the channels in its arguments, preselecting the channel whose
 * id matches the given selection. A tap passes the picked channel's id straight to the target
 * fragment's onActivityResult and closes the dialog. Cancel closes it without any result.
 */
package com.selvetix.vsviewer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selvetix.vsviewer.Channel;

import java.util.ArrayList;

import uoi.android.dvr.R;

/**
 * Lets the user pick a channel. The chosen channel id goes to the target fragment's
 * onActivityResult under "channel_id", with the target request code and RESULT_OK.
 */
public class ChannelSelectDialogFragment extends DialogFragment {
    private static final String TAG = ChannelSelectDialogFragment.class.getSimpleName();

    private ArrayList<Channel> mChannels;

    public static ChannelSelectDialogFragment newInstance(ArrayList<Channel> channels, Integer selectedChannelId) {
        ChannelSelectDialogFragment fragment = new ChannelSelectDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("channel_list", channels);
        // A null selection is stored as -1, so no item is preselected unless some channel has id
        // -1.
        args.putInt("selected_channel_id", selectedChannelId == null ? -1 : selectedChannelId);
        fragment.setArguments(args);
        return fragment;
    }

    public static String getFragmentTag() {
        return TAG;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The channels are read here, so mChannels is set before any item can be tapped.
        mChannels = getArguments().getParcelableArrayList("channel_list");
        int selectedChannelId = getArguments().getInt("selected_channel_id");
        CharSequence[] items = new CharSequence[mChannels.size()];
        // -1 leaves every item unchecked.
        int checkedItem = -1;
        for (int i = 0; i < items.length; i++) {
            int id = mChannels.get(i).getId();
            // Items are labelled by channel id, not by their position in the list.
            items[i] = getString(R.string.event_channel, id);
            if (id == selectedChannelId) {
                checkedItem = i;
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_select_channel)
                .setSingleChoiceItems(items, checkedItem, mOnItemSelectListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private DialogInterface.OnClickListener mOnItemSelectListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent data = new Intent();
            data.putExtra("channel_id", mChannels.get(which).getId());
            // Without a target fragment the choice is dropped, but the dialog still closes.
            if (getTargetFragment() != null) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }
            dialog.dismiss();
        }
    };
}
