package com.selvetix.vsviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.selvetix.vsviewer.Device;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tutk.IOTC.TUTK_p2p;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import uoi.android.dvr.R;

/**
 * Shows information of device.
 */
public class SettingActivityInner extends BaseActivity {
	private Device mDevice;

	TextView mTvModel;
	TextView mTvFirmwareVersion;
	TextView mTvSerailNumber;
	TextView mTvMac;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content is added, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// getExtras() returns null when the intent has no extras, which would throw here.
		mDevice = (Device)getIntent().getExtras().getParcelable("device");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting_inner);

		findViewById(R.id.button_finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.button_device_list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivityInner.this, MainActivity.class);
				// Returns to an existing MainActivity in the task and finishes the activities
				// above it, including this one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		mTvModel = (TextView)findViewById(R.id.tvModel);
		mTvFirmwareVersion = (TextView)findViewById(R.id.tvFirmwareVersion);
		mTvSerailNumber = (TextView)findViewById(R.id.tvSerailNumber);
		mTvMac = (TextView)findViewById(R.id.tvMac);

		queryDeviceInfo();
		queryMacAddress();


	}

	private void queryDeviceInfo(){
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(10, TimeUnit.SECONDS);
		String url = "http://" + (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp())
				+":"+ (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() :mDevice.getPort())
				+"/device_info.xml";
		Request okRequest = new Request.Builder()
				.url(url).build();
		client.newCall(okRequest).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {

			}

			@Override
			public void onResponse(Response response) throws IOException {

				String data = response.body().string();
				// All three tags must be present; otherwise the fields keep their current text.
				if (!data.contains("<MODEL_NAME>") || !data.contains("<FW_VERSION>") || !data.contains("<SN>")) {
					return;
				}
				// Takes the text between the first opening tag and the next closing tag; for
				// example, "<SN>A1</SN>" yields "A1".
				final String strModelName = data.split("<MODEL_NAME>")[1].split("</MODEL_NAME>")[0];
				final String strFirmwareVerison = data.split("<FW_VERSION>")[1].split("</FW_VERSION>")[0];
				final String strSerialNumber = data.split("<SN>")[1].split("</SN>")[0];

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTvModel.setText(strModelName);
						mTvFirmwareVersion.setText(strFirmwareVerison);
						mTvSerailNumber.setText(strSerialNumber);
					}
				});
			}
		});
	}

	private void queryMacAddress(){
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(10, TimeUnit.SECONDS);
		String url = "http://" + (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp())
				+":"+ (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() :mDevice.getPort())
				+"/param.cgi?action=list&group=Network";
		String authorizationHeaderValue = "";
		try {
			// Basic authorization: "user:password" as UTF-8 bytes, base64-encoded without line
			// breaks. If building it throws, the header is sent with an empty value.
			authorizationHeaderValue = "Basic "+ Base64.encodeToString((mDevice.getUser()+":"+mDevice.getPassword(this)).getBytes("UTF-8"), Base64.NO_WRAP);
		}
		catch (Exception ex){
		}
		Request okRequest = new Request.Builder()
				.url(url).addHeader("AUTHORIZATION",authorizationHeaderValue).build();
		client.newCall(okRequest).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {

			}

			@Override
			public void onResponse(Response response) throws IOException {

				String data = response.body().string();
				// Without the MAC key in the response, the field keeps its current text.
				if (!data.contains("Network.Interface.I0.MACAddress=")) {
					return;
				}
				// Takes the rest of the line after the key; for example, a line
				// "Network.Interface.I0.MACAddress=X" gives "X".
				final String strMac = data.split("Network.Interface.I0.MACAddress=")[1].split("\n")[0];

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTvMac.setText(strMac);
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean wasHandled = false;

		// The home button finishes with RESULT_CANCELED; any other item is passed to the
		// superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				// app icon on actionbar
				setResult(Activity.RESULT_CANCELED);
				finish();
				wasHandled = true;
				break;
		}

		if (!wasHandled) {
			wasHandled = super.onOptionsItemSelected(item);
		}

		return wasHandled;
	}

}
