/*
 * Keeps all of its settings in the arguments bundle, so they survive recreation. onCreateDialog
 * builds an AlertDialog from them, omitting any part whose resource id is 0. Button clicks and
 * cancels are turned into ActionListener callbacks, each carrying the request id, and the listener
 * is looked up at the time of each event.
 */
package com.selvetix.vsviewer.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

/**
 * Message dialog with up to three buttons. A button whose text resource id is 0 is not shown.
 * Clicks and cancel go, with the request id, to the target fragment if one is set and is an
 * ActionListener, otherwise to the host activity if it is one.
 */
public class CommonDialogFragment extends DialogFragment {
    private static final String TAG = CommonDialogFragment.class.getSimpleName();

    /**
     * Implemented by the target fragment or the host activity. Each callback receives the request
     * id given at creation, so one listener can tell several dialogs apart.
     */
    public interface ActionListener {
        void onPositiveButtonClick(int requestId);

        void onNegativeButtonClick(int requestId);

        void onNeutralButtonClick(int requestId);

        void onCancel(int requestId);
    }

    public static String getFragmentTAG() {
        return TAG;
    }

    /**
     * This overload passes no title, no string message and no neutral button. It adds the message
     * resource to the same arguments bundle afterwards, and onCreateDialog resolves it.
     */
    public static CommonDialogFragment getInstance(int requestId, int message, int positive,
                                                   int negative, boolean cancelable) {
        CommonDialogFragment fragment = getInstance(requestId, 0, null, positive, negative, 0, cancelable);
        fragment.getArguments().putInt("message_res", message);
        return fragment;
    }

    /**
     * A title, positive, negative or neutral value of 0 means that part is not shown. A null or
     * empty message falls back to "message_res" if one was stored.
     */
    public static CommonDialogFragment getInstance(int requestId, int title, String message,
                                                   int positive, int negative, int neutral,
                                                   boolean cancelable) {
        CommonDialogFragment fragment = new CommonDialogFragment();
        Bundle args = new Bundle();
        args.putInt("request_id", requestId);
        args.putInt("title", title);
        args.putString("message", message);
        args.putInt("positive", positive);
        args.putInt("negative", negative);
        args.putInt("neutral", neutral);
        fragment.setArguments(args);
        // Only a cancelable dialog can be closed by the back key or an outside touch, which is
        // when onCancel reports to the listener.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getInt("title") != 0) {
            builder.setTitle(args.getInt("title"));
        }
        String message = args.getString("message");
        // A non-empty string message takes precedence over the resource id.
        if (TextUtils.isEmpty(message) && args.getInt("message_res") != 0) {
            message = getString(args.getInt("message_res"));
        }
        builder.setMessage(message);
        if (args.getInt("positive") != 0) {
            builder.setPositiveButton(args.getInt("positive"), mOnClickListener);
        }
        if (args.getInt("negative") != 0) {
            builder.setNegativeButton(args.getInt("negative"), mOnClickListener);
        }
        if (args.getInt("neutral") != 0) {
            builder.setNeutralButton(args.getInt("neutral"), mOnClickListener);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ActionListener listener = getActionListener();
        if (listener != null) {
            listener.onCancel(getArguments().getInt("request_id"));
        }
    }

    /**
     * A target fragment that implements ActionListener is preferred. A target that does not
     * implement it, or no target at all, falls back to the activity, and null is returned if
     * neither is a listener.
     */
    private ActionListener getActionListener() {
        Fragment target = getTargetFragment();
        if (target instanceof ActionListener) {
            return (ActionListener) target;
        }
        return getActivity() instanceof ActionListener ? (ActionListener) getActivity() : null;
    }

    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActionListener listener = getActionListener();
            // With no listener the click does nothing more, and the AlertDialog closes as it does
            // after any button.
            if (listener == null) {
                return;
            }
            int requestId = getArguments().getInt("request_id");
            // Each of the three button constants maps to its own callback, and the shared request
            // id goes with it.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                listener.onPositiveButtonClick(requestId);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                listener.onNegativeButtonClick(requestId);
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                listener.onNeutralButtonClick(requestId);
            }
        }
    };
}
