/*
 * Builds a dialog with one entry per page of channels, where each page holds mVideoCount entries
 * of the channel sequence. The page size comes from the arguments, or from PreferenceUtils when it
 * is zero or less. Each entry names the page's first channel and, when the page holds more than
 * one, its last. Tapping an entry sends the zero-based page index straight to the target
 * fragment's onActivityResult.
 */
package com.selvetix.vsviewer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.PreferenceUtils;

import java.util.ArrayList;

import uoi.android.dvr.R;

/**
 * Select and change page for screen view
 */
public class PageSelectDialogFragment extends DialogFragment {
    private static final String TAG = PageSelectDialogFragment.class.getSimpleName();
    private ArrayList<Integer> mChannelSequence;
    private int mVideoCount;

    /**
     * Passing 0 makes onCreate fall back to the stored video count preference.
     */
    public static PageSelectDialogFragment newInstance(ArrayList<Integer> channelSequence) {
        return newInstance(channelSequence, 0);
    }

    public static PageSelectDialogFragment newInstance(ArrayList<Integer> channelSequence, int videoCount) {
        PageSelectDialogFragment f = new PageSelectDialogFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList("channel_sequence", channelSequence);
        args.putInt("video_count", videoCount);
        f.setArguments(args);
        return f;
    }

    public static String getFragmentTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mChannelSequence = args.getIntegerArrayList("channel_sequence");

        mVideoCount = args.getInt("video_count", 0);
        // Zero or a negative count means no page size was given, so the user's preference is used.
        if (mVideoCount <= 0) {
            mVideoCount = PreferenceUtils.getVideoCount(getActivity());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int count = getTotalPage();
        CharSequence[] items = new CharSequence[count];
        int sequenceSize = mChannelSequence.size();
        for (int i = 0; i < count; i++) {
            // With 10 channels and 4 per page, page 2 starts at index 8 and would end at 12, past
            // the end of the list.
            int sequenceIndexStart = i * mVideoCount;
            int sequenceIndexEnd = sequenceIndexStart + mVideoCount;
            if (sequenceIndexStart < sequenceSize) {
                StringBuilder sb = new StringBuilder(getString(R.string.event_channel, mChannelSequence.get(sequenceIndexStart)));
                // A page holding one channel shows only its first channel: with 9 channels and 4
                // per page, page 2 covers index 8 alone, and min(12, 9) = 9 is not above 9.
                if (sequenceIndexStart + 1 < Math.min(sequenceIndexEnd, sequenceSize)) {
                    // Clips the end to the list size, so in the 10-channel example page 2 ends at
                    // index 9.
                    if (sequenceIndexEnd - 1 > sequenceSize - 1) {
                        sequenceIndexEnd = sequenceSize;
                    }
                    // The last channel is formatted by CommonUtils.formatTwoDigitNumber, while the
                    // first comes from the event_channel string resource.
                    sb.append(" ~ ").append(CommonUtils.formatTwoDigitNumber(mChannelSequence.get(sequenceIndexEnd - 1)));
                }
                items[i] = sb.toString();
            }
        }
        // Show dialog
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_select_page)
                .setItems(items, mOnItemSelectListener)
                .create();
    }

    /**
     * which is the zero-based page index; the caller must have set a target fragment and request
     * code, since the result goes to that fragment and not through the activity.
     */
    private DialogInterface.OnClickListener mOnItemSelectListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Return the selected page to the target fragment
            Intent data = new Intent();
            data.putExtra("page", which);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            dialog.dismiss();
        }
    };

    /**
     * Ceiling division: 10 channels with 4 per page leave a remainder of 2, so 2 full pages plus 1
     * gives 3 pages.
     */
    private int getTotalPage() {
        int count = mChannelSequence.size();
        int remain = count % mVideoCount;
        count = count / mVideoCount;
        return remain > 0 ? ++count : count;
    }
}
