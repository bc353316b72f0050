/*
 * Sets up a full-screen window without a title bar, adds the group editor fragment on first
 * creation only, and handles the delete confirmation's positive button. On that button it detaches
 * each device from the group, deletes the group through Helper, and finishes with RESULT_OK.
 */
package com.selvetix.vsviewer.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.DeviceGroup;
import com.selvetix.vsviewer.fragment.AddGroupListFragment;
import com.selvetix.vsviewer.fragment.CommonDialogFragment;
import com.selvetix.vsviewer.provider.Helper;

import uoi.android.dvr.R;

/**
 * Hosts AddGroupListFragment, which reads "EXTRA_DEVICE_GROUP" from this activity's intent (absent:
 * add a group; present: edit it). The fragment's delete confirmation comes back here: the group is
 * removed and its devices go back to no group.
 */
public class AddGroupListActivity extends BaseActivity implements CommonDialogFragment.ActionListener {
    /**
     * Only a positive click carrying this request id deletes anything; other ids and the negative,
     * neutral and cancel callbacks do nothing.
     */
    private static final int DIALOG_REQUEST_CONFIRM_DELETE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group_list);

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, AddGroupListFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public void onPositiveButtonClick(int requestId) {
        // With no group in the intent (add mode) the positive click is ignored.
        DeviceGroup deviceGroup = getIntent().getParcelableExtra("EXTRA_DEVICE_GROUP");
        if (requestId == DIALOG_REQUEST_CONFIRM_DELETE && deviceGroup != null) {
            Helper helper = new Helper(this);
            // Devices are cleared before the group row is removed, so none keeps a removed id:
            // with group 5, a device in group 5 is set to 0 and saved, while a device in group 3
            // is left alone.
            for (Device device : helper.getDevices()) {
                if (device.getmGroupID() == deviceGroup.getId()) {
                    device.setmGroupID(0);
                    helper.updateDevice(device);
                }
            }
            helper.removeDeviceGroup(deviceGroup);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onNegativeButtonClick(int requestId) {
    }

    @Override
    public void onNeutralButtonClick(int requestId) {
    }

    @Override
    public void onCancel(int requestId) {
    }
}
