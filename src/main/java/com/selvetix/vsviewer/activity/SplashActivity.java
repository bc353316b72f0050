/*
 * Shows the splash screen for at least SPLASH_TIME, moves devices from the legacy preferences into
 * the provider once, then opens MainActivity or GuideActivity. onResume checks the network and
 * either starts CheckLegacyPreferenceAndWaitTask or shows the no-network dialog. The task
 * migrates, then sleeps whatever time is left. When it finishes, onPostExecute navigates only if
 * the dialog is not showing. Otherwise it resets mSplashTimestamp to 0 so that onNetworkConnected
 * can start the task again.
 */
package com.selvetix.vsviewer.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.fragment.CommonDialogFragment;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.GcmUtils;
import com.selvetix.vsviewer.util.LegacyPreferenceUtils;
import com.selvetix.vsviewer.util.LogUtils;
import com.selvetix.vsviewer.util.PreferenceUtils;

import java.util.ArrayList;

public class SplashActivity extends BaseActivity implements CommonDialogFragment.ActionListener
{
	private static final String TAG = SplashActivity.class.getSimpleName();

	/**
	 * Minimum splash duration, counted from mSplashTimestamp; the task sleeps only the part not
	 * already spent on migration.
	 */
	private static final long SPLASH_TIME = 1200; // millisecond
	private static final int DIALOG_REQUEST_ID_NO_NETWORK = 1;

	/**
	 * Start time of the current splash wait. onNetworkConnected starts a task only while this is
	 * 0, which it is before the first start and after onPostExecute finds the dialog showing.
	 */
	private long mSplashTimestamp = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Paired with the unregister in onPause.
		registerNetworkChangedReceiver();

		// check network connection
		if (CommonUtils.isNetworkConnected(this))
		{
			dismissNoNetworkDialog();
			// Stamped before the task starts, so the migration time counts toward the 1200 ms.
			mSplashTimestamp = System.currentTimeMillis();
			CommonUtils.executeAsyncTask(new CheckLegacyPreferenceAndWaitTask());
		}
		else
		{
			showNoNetworkDialog(DIALOG_REQUEST_ID_NO_NETWORK);
		}
	}

	@Override
	protected void onPause()
	{
		unregisterNetworkChangedReceiver();
		
		super.onPause();
	}

	@Override
	public void onPositiveButtonClick(int requestId)
	{
		if (requestId == DIALOG_REQUEST_ID_NO_NETWORK)
		{
			// Leaves the splash in place; when the user returns, onResume checks the connection
			// again.
			CommonUtils.openWifiSetting(this);
		}
	}

	@Override
	public void onNegativeButtonClick(int requestId)
	{
		if (requestId == DIALOG_REQUEST_ID_NO_NETWORK)
		{
			// Declining the dialog closes the splash instead of waiting for a network.
			finish();
		}
	}

	@Override
	public void onNeutralButtonClick(int requestId)
	{
	}

	@Override
	public void onCancel(int requestId)
	{
		if (requestId == DIALOG_REQUEST_ID_NO_NETWORK)
		{
			finish();
		}
	}

	@Override
	protected void onNetworkConnected()
	{
		dismissNoNetworkDialog();
        // Avoids starting a second task while one is already waiting or has finished.
        if (mSplashTimestamp == 0)
        {
    		mSplashTimestamp = System.currentTimeMillis();
        	CommonUtils.executeAsyncTask(new CheckLegacyPreferenceAndWaitTask());
        }
	}

	@Override
	protected void onNetworkDisconnected()
	{
		showNoNetworkDialog(DIALOG_REQUEST_ID_NO_NETWORK);
	}

	private class CheckLegacyPreferenceAndWaitTask extends AsyncTask<Object, Object, Void>
	{
		@Override
		protected Void doInBackground(Object... params)
		{
			final Context context = SplashActivity.this;

			// check if converted legacy preference data
			if (PreferenceUtils.isLegacyPreferenceConverted(context) == false)
			{
				// retrieve legacy preference data
				final ArrayList<Device> LegacyDevices = LegacyPreferenceUtils.getDevices(context);
				if (LegacyDevices != null && LegacyDevices.isEmpty() == false)
				{
					// register push notification
					for (Device device : LegacyDevices)
					{
						if (device.isPushEnabled())
						{
							// The registration result is stored on the device before it is saved,
							// so the stored row records whether registration succeeded.
							device.setPushRegistered(GcmUtils.register(context, device));
						}
					}

					new Helper(SplashActivity.this).addDevices(LegacyDevices);
				}
				
				// delete legacy preference data
				LegacyPreferenceUtils.deleteLegacyPreferences(context);

				// set converted legacy preference data
				PreferenceUtils.setLegacyPreferenceConverted(context, true);
			}

			// Example: migration took 300 ms, so delta is 300 and remaining is 900, and the task
			// sleeps 900 ms. If migration took 1500 ms, remaining is -300 and there is no sleep.
			final long delta = System.currentTimeMillis() - mSplashTimestamp;
			final long remaining =  SPLASH_TIME - delta;
			if (remaining > 0)
			{
				try
				{
					Thread.sleep(remaining);
				}
				catch (Exception e)
				{
					LogUtils.w(TAG, e.getMessage(), e);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{
			// Skips navigation if the activity is already closing, for example after the dialog's
			// negative button.
			if (isFinishing() == false)
			{
				if (isNoNetworkDialogShowing() == false)
				{
					Intent intent = null;
					if (PreferenceUtils.isGuideFinished(SplashActivity.this))
					{
						intent = new Intent(SplashActivity.this, MainActivity.class);
						intent.putExtra("IS_From_SplashActivity", true);
					}
					else
					{
						intent = new Intent(SplashActivity.this, GuideActivity.class);
					}
					startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

					finish();
				}
				else
				{
					// Lets onNetworkConnected run the task again once the connection returns.
					mSplashTimestamp = 0;
				}
			}
		}
	}
}
