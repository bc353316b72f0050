/*
 * Builds the settings screen from stored preferences. The auto-connect switch writes its state on
 * each change, and the sound row opens the system ringtone picker. In onActivityResult the chosen
 * sound is turned into a stored path and the label is refreshed. The version line reads the
 * package's versionName.
 */
package com.selvetix.vsviewer.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selvetix.vsviewer.util.LogUtils;
import com.selvetix.vsviewer.util.PreferenceUtils;

import uoi.android.dvr.R;

/**
 * App settings: connecting to the last device at start, the push notification sound, and the app
 * version.
 */
public class SettingActivity extends BaseActivity {
    private static final String TAG = SettingActivity.class.getSimpleName();
    /**
     * Stored when the default or no sound is picked, and compared case-insensitively when the
     * label is shown.
     */
    private static final String DEFAULT_SOUND = "Default";
    private static final int REQUEST_PICK_SOUND = 1;

    private TextView mTvNotificationSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        SwitchCompat autoConnect = (SwitchCompat) findViewById(R.id.switch_auto_connect);
        // The stored state is applied before the listener is attached, so setting it does not
        // write it back.
        autoConnect.setChecked(PreferenceUtils.getIsAutoConnect(this));
        autoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.setIsAutoConnect(SettingActivity.this, isChecked);
            }
        });

        mTvNotificationSound = (TextView) findViewById(R.id.tvNotificationSound);
        showNotificationSound();
        findViewById(R.id.notification_sound_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker offers notification sounds with a default item and no silent item.
                // Its default uri is the system notification uri, which RingtoneManager.isDefault
                // recognises on return.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                startActivityForResult(intent, REQUEST_PICK_SOUND);
            }
        });

        // If the lookup fails, the version stays empty and the label shows no number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        ((TextView) findViewById(R.id.tvVersion)).setText(getString(R.string.setting_version, version));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the stored sound as it was.
        if (requestCode == REQUEST_PICK_SOUND && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null uri or the default item is stored as DEFAULT_SOUND.
            String path = DEFAULT_SOUND;
            if (uri != null && !RingtoneManager.isDefault(uri)) {
                // MyGcmListenerService plays the sound only if the stored path is an existing
                // file, so a media uri is stored as the file it stands for.
                path = uri.toString();
                try {
                    Cursor cursor = getContentResolver().query(uri,
                            new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                    if (cursor != null) {
                        // If there is no row or the DATA column is null, the uri string itself
                        // stays as the stored path.
                        if (cursor.moveToFirst() && cursor.getString(0) != null) {
                            path = cursor.getString(0);
                        }
                        cursor.close();
                    }
                } catch (SecurityException e) {
                    // Without storage permission the file of an external sound stays unknown.
                    LogUtils.w(TAG, e.getMessage(), e);
                }
            }
            PreferenceUtils.setCustomNotificationSoundPath(this, path);
            showNotificationSound();
        }
    }

    private void showNotificationSound() {
        String path = PreferenceUtils.getCustomNotificationSoundPath(this);
        // Apart from the default, only the last path segment is shown; for example,
        // ".../notifications/Tone.ogg" shows "Tone.ogg".
        mTvNotificationSound.setText(DEFAULT_SOUND.equalsIgnoreCase(path)
                ? getString(R.string.setting_notification_sound_default) : Uri.parse(path).getLastPathSegment());
    }
}
