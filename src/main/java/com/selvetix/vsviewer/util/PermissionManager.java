/*
 * Checks a runtime permission and, when it is missing, shows a short "Need Permission" toast and
 * requests it from either a support Fragment or an AppCompatActivity.
 */
package com.selvetix.vsviewer.util;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class PermissionManager {

	/**
	 * Returns true when the permission is already granted or the platform is below API 23. False
	 * means a request was started, and the outcome arrives later with requestCode in the passed
	 * object's onRequestPermissionsResult. Any object that isn't a support Fragment is cast to
	 * AppCompatActivity, so callers must pass one of those two types.
	 */
	public static boolean ensurePermissionGranted(Object activityOrFragment, String permission, int requestCode) {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (activityOrFragment instanceof Fragment) {
				Fragment fragment = ((Fragment) activityOrFragment);
				if (ActivityCompat.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(fragment.getActivity(), "Need Permission", Toast.LENGTH_SHORT).show();
					fragment.requestPermissions(new String[]{permission}, requestCode);
					result = false;
				}
			} else {
				AppCompatActivity activity = ((AppCompatActivity) activityOrFragment);
				if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(activity, "Need Permission", Toast.LENGTH_SHORT).show();
					ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
					result = false;
				}
			}
		}
		return result;
	}
}
