/*
 * Screen for creating or editing a device group. It lists the devices that have no group or belong
 * to the edited group, lets the user toggle a check mark per row, and on confirm saves the group
 * name and writes each listed device's group id. onCreateView chooses adding or editing from the
 * intent extra. onResume runs LoadDevicesTask, which filters the devices and builds mCheckedList,
 * installs or updates DeviceAdapter, and starts a 10-second Timer that polls each device's online
 * state. mCheckedList stays index-aligned with the adapter's list through swaps and removals. The
 * timer stops in onPause and the pool shuts down in onDestroy.
 */
package com.selvetix.vsviewer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.DeviceGroup;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.activity.SettingActivity;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.LogUtils;
import com.selvetix.vsviewer.util.drag_n_drop.ItemTouchHelperAdapter;
import com.selvetix.vsviewer.util.drag_n_drop.OnStartDragListener;
import com.selvetix.vsviewer.util.drag_n_drop.SimpleItemTouchHelperCallback;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tutk.IOTC.TUTK_p2p;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uoi.android.dvr.R;

public class AddGroupListFragment extends BaseFragment implements OnStartDragListener
{
	private static final String TAG = AddGroupListFragment.class.getSimpleName();

	/**
	 * Pool sizing for threadPoolExecutor; keepAliveTime is in seconds and applies to threads above
	 * the core size.
	 */
	int corePoolSize = 15;
	int maximumPoolSize = 20;
	int keepAliveTime = 4;
	/**
	 * The pool keeps 15 threads, then queues up to 20 tasks, then grows to 20 threads. Beyond
	 * that, a new check is dropped and the next poll submits it again. The pool is shut down in
	 * onDestroy.
	 */
	BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
	/**
	 * Only checkIsOnline submits here; the HTTP checks use OkHttp's own enqueue dispatcher.
	 */
	ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
			corePoolSize,
			maximumPoolSize,
			keepAliveTime,
			TimeUnit.SECONDS,
			workQueue,
			new ThreadPoolExecutor.DiscardPolicy()
	);

	/**
	 * Compared in onActivityResult; a successful result reloads the list.
	 */
	private static final int REQUEST_EDIT = 0;

	/**
	 * Request id given to the delete confirmation dialog.
	 */
	private static final int DIALOG_REQUEST_CONFIRM_DELETE = 3;

	private RecyclerView mRecyclerView;
	private DeviceAdapter mAdapter;
	private Timer mTimer;

	private ItemTouchHelper mItemTouchHelper;
	private SimpleItemTouchHelperCallback mItemTouchHelperCallback;
	Activity mContext;
	private Menu mMenu;

	/**
	 * mOriginalDeviceGroup comes from the intent and is null when adding; mDeviceGroup is the
	 * working copy that gets named and saved.
	 */
	private DeviceGroup mOriginalDeviceGroup, mDeviceGroup;
	private boolean mIsAdding;
	private EditText mEditGroupName;
	/**
	 * Index-aligned with mAdapter.mDevices; true means that device gets this group's id on save.
	 */
	private ArrayList<Boolean> mCheckedList;

	public static AddGroupListFragment newInstance()
	{
		return new AddGroupListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept for Helper instances and for runOnUiThread in safe_notifyDataSetChanged.
		mContext = getActivity();

		Activity activity = getActivity();
		if (activity != null)
		{
			// Set the screen not follow the orientation of sensor
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	//將data塞進ui裡面
	private void populateFields()
	{
		// Called only in edit mode, after mDeviceGroup has been copied from the original.
		mEditGroupName.setText(mDeviceGroup.getName());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.fragment_add_group_list,
				container,
				false);

		// Any children whose size will stay the same.
		mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		mRecyclerView.setHasFixedSize(true);

		// 使用線性排版
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		mRecyclerView.setLayoutManager(layoutManager);



		// 返回按鈕
		view.findViewById(R.id.button_back)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						getActivity().finish();
					}
				});

		view.findViewById(R.id.button_device_list)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), MainActivity.class);
						// Returns to an existing MainActivity and clears the activities above it.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});
		//刪除裝置按鈕
		view.findViewById(R.id.button_delete)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						CommonDialogFragment.getInstance(
								DIALOG_REQUEST_CONFIRM_DELETE,
								R.string.dialog_confirm_delete_device,
								android.R.string.ok,
								android.R.string.cancel,
								true)
								.show(getActivity().getSupportFragmentManager(),
								CommonDialogFragment.getFragmentTAG());
					}
				});

		//確認編輯裝置
		view.findViewById(R.id.button_checkmark)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						//依防呆順序填寫

						if(isCheckboxEmpty())	//		有勾有反白就不會進來(反白必須有勾，所以勾沒勾決定)
						{
							// Device selection is checked before the name, so with neither set
							// only the device toast appears.
							Toast.makeText(getActivity(), "請選擇裝置", Toast.LENGTH_LONG).show();
						}
						else if(mEditGroupName.getText().toString().trim().equals(""))
						{
							Toast.makeText(getActivity(), "請輸入群組名稱", Toast.LENGTH_LONG).show();
						}
						else
						{
							final Helper helper = new Helper(mContext);
							// save to db
							int newDeviceGroupId = 0;
							mDeviceGroup.setName(mEditGroupName.getText().toString());
							if (mIsAdding)
							{
								// The row id returned for the new group is used below as every
								// checked device's group id.
								newDeviceGroupId = (int)helper.addDeviceGroup(mDeviceGroup);
							}
							else
							{
								helper.updateDeviceGroup(mDeviceGroup);
							}

							// Every listed device is written. Unchecked ones get 0, which removes
							// them from the group when editing. Example: editing group 5, checked
							// A becomes 5, and a previously grouped B that is now unchecked
							// becomes 0.
							for (int i=0;i<mAdapter.mDevices.size();i++)
							{
								//將嘗試新增的情況把group id 指為新增後的group id，所以跟設定的groupID無關
								int setGroupID = mIsAdding? newDeviceGroupId : mDeviceGroup.getId();

								Device device = mAdapter.mDevices.get(i);
								int newGroupId = (mCheckedList.get(i)) ? setGroupID : 0;
								device.setmGroupID(newGroupId);
								helper.updateDevice(device);
							}

							getActivity().finish();
						}
					}
				});
		//系統設定
		view.findViewById(R.id.button_system_info)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						Intent intent;
						intent = new Intent(mContext, SettingActivity.class);
						startActivity(intent);
					}
				});


		mEditGroupName = (EditText)view.findViewById(R.id.editGroupName);
		TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		// Absent when the screen was opened to add a group.
		mOriginalDeviceGroup = (DeviceGroup)getActivity().getIntent().getParcelableExtra("EXTRA_DEVICE_GROUP");
		if(mOriginalDeviceGroup == null)
		{
			mIsAdding = true;
		}
		if(mIsAdding)
		{
			mDeviceGroup = new DeviceGroup();
			tvTitle.setText(R.string.text_add_device_group);		//初始化為新增狀態
			view.findViewById(R.id.button_delete).setVisibility(View.GONE);		//未編輯狀態不能刪
		}
		else
		{
			mDeviceGroup = new DeviceGroup(mOriginalDeviceGroup);		//新增的物件為老物件的複製體，這樣編輯錯誤就不會超過範圍。
			tvTitle.setText(R.string.text_edit_device_group);		//設定為編輯模式
			view.findViewById(R.id.button_delete).setVisibility(View.VISIBLE);	//加入此行時，會顯示刪除裝置，離開再回來時，刪除裝置button狀態依舊會保持，所以必須寫一起
			populateFields();
		}



		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads on every resume so changes from other screens show up; the load also restarts
		// polling.
		CommonUtils.executeAsyncTask(new LoadDevicesTask());
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the online polling while the screen is not visible.
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogUtils.d(TAG, "result: ", resultCode);
		if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK)
		{
			CommonUtils.executeAsyncTask(new LoadDevicesTask());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// No new TUTK checks are accepted after this; checks already submitted still run.
		threadPoolExecutor.shutdown();

		Activity activity = getActivity();
		if (activity != null) {
			// Set the screen following the orientation of sensor
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		// Called from the row handle's touch listener in DeviceAdapter.
		mItemTouchHelper.startDrag(viewHolder);
	}

	private class LoadDevicesTask extends AsyncTask<Object, Object, ArrayList<Device> > {
		// Built in the background and taken over as mCheckedList in onPostExecute, with the adapter.
		private ArrayList<Boolean> mLoadedCheckedList;

		@Override
		protected ArrayList<Device> doInBackground(Object... params) {
			Helper helper = new Helper(mContext);
			ArrayList<Device> devices = helper.getDevices();		//devices為所有的device
			// Adding mode keeps only devices with group id 0.
			if(mIsAdding)
			{
				//get all device without group ID
				Iterator<Device> iter = devices.iterator();		//有內建remove功能
				while (iter.hasNext())
				{
					Device dev = iter.next();
					if(dev.getmGroupID() != 0)
					{
						iter.remove();
					}
				}

				//set CheckList (init False)
				mLoadedCheckedList = new ArrayList<>(devices.size());
				for(Device dev : devices)
				{
					mLoadedCheckedList.add(false);
				}
			}
			else
			{
				//get all Device own this group or hasnt got group
				Iterator<Device> iter = devices.iterator();		//有內建remove功能
				while (iter.hasNext())
				{
					Device dev = iter.next();
					// Editing mode keeps ungrouped devices and devices already in this group.
					if(dev.getmGroupID() != 0 && dev.getmGroupID() != mDeviceGroup.getId())
					{
						iter.remove();
					}
				}

				//set CheckList (check if have this group)
				mLoadedCheckedList = new ArrayList<>(devices.size());
				for(Device dev : devices)
				{
					if(dev.getmGroupID() == mDeviceGroup.getId())
					{
						mLoadedCheckedList.add(true);		//若為編輯狀態且device有設定過當前要編輯的群組，則將checklist初始化為True
					}
					else
					{
						mLoadedCheckedList.add(false);		//若為編輯狀態且device並沒有設定過當前要編輯的群組，則將checklist初始化為False
					}
				}

			}
			return devices;
		}

		@Override
		protected void onPostExecute(final ArrayList<Device> devices) {
			// Check marks already set on this screen stay with their devices over the stored ones.
			for (int i = 0; mAdapter != null && i < devices.size(); i++)
			{
				for (int j = 0; j < mAdapter.mDevices.size(); j++)
				{
					if (mAdapter.mDevices.get(j).getId() == devices.get(i).getId())
					{
						mLoadedCheckedList.set(i, mCheckedList.get(j));
					}
				}
			}
			mCheckedList = mLoadedCheckedList;

			// With no devices and no list shown yet, no adapter is set and no polling timer starts.
			if (isRemoving() || (devices.isEmpty() && mAdapter == null))
			{
				return;
			}

			// Specify an adapter.
			if (mAdapter == null)
			{
				// The adapter holds this same list instance, so drag edits and the timer below
				// share one object.
				mAdapter = new DeviceAdapter(devices, AddGroupListFragment.this);
				mRecyclerView.setAdapter(mAdapter);
				// Attach drag and drop
				mItemTouchHelperCallback = new SimpleItemTouchHelperCallback(mAdapter);
				mItemTouchHelper = new ItemTouchHelper(mItemTouchHelperCallback);
				mItemTouchHelper.attachToRecyclerView(mRecyclerView);
			}
			else
			{
				mAdapter.update(devices);
			}
			// Paused before the load finished: the next onResume loads again and starts the timer.
			if (!isResumed())
			{
				return;
			}

			// Cancels any earlier timer so that only one polling schedule runs.
			if (mTimer != null)
			{
				mTimer.cancel();
				mTimer = null;
			}

			mTimer = new Timer();
			// First run is immediate, then the timer repeats every 10000 ms.
			mTimer.scheduleAtFixedRate(
					new TimerTask()
					{
						@Override
						public void run()
						{
							// Same lock as onItemDismiss, onItemMove and update, so the list is
							// not changed while it is being iterated.
							synchronized (devices)
							{
								for (int i = 0; i < devices.size(); i++)
								{
									final Device device = devices.get(i);
									if(!device.isTUTK())
									{
										//to check is device has online
										OkHttpClient client = new OkHttpClient();
										client.setConnectTimeout(4000, TimeUnit.MILLISECONDS);
										String url = "http://" + device.getIp() + ":" + device.getPort() + "/device_info.xml";
										Request okRequest = new Request.Builder()
												.url(url)
												.build();
										client.newCall(okRequest).enqueue(
												new Callback()
												{
													@Override
													public void onFailure(Request request, IOException e)
													{
														// OkHttp callbacks run on background threads, so the
														// refresh is posted through
														// safe_notifyDataSetChanged.
														device.setIsOnline(false);
														mAdapter.safe_notifyDataSetChanged();
													}

													@Override
													public void onResponse(Response response) throws IOException
													{
														// The body is closed to release the connection; only
														// a 200 status counts as online.
														response.body().close();
														device.setIsOnline(response.code() == HttpURLConnection.HTTP_OK);
														mAdapter.safe_notifyDataSetChanged();
													}
												}
										);
									}
									else
									{
										// TUTK devices are checked through the thread pool rather
										// than over HTTP.
										checkIsOnline(device);
									}
								}
							}
						}
					},
					0,
					10000);
		}
	}

	/**
	 * Device Adapter
	 */
	public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder>
			implements ItemTouchHelperAdapter
	{

		// Provide a suitable constructor (depends on the kind of dataset)
		private ArrayList<Device> mDevices;
		private DateFormat mDateFormat;
		private final OnStartDragListener mDragStartListener;

		/**
		 * Keeps the list by reference, so drag edits change the same list the timer polls.
		 */
		public DeviceAdapter(ArrayList<Device> devices, OnStartDragListener dragListener)
		{
			mDragStartListener = dragListener;
			mDevices = devices;
			mDateFormat = DateFormat.getDateInstance();
		}

		// Create new views (invoked by the layout manager)
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// create a new view
			final View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_device_for_add_group, parent, false);
			return new ViewHolder(view);
		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position)
		{
			final Device device = mDevices.get(position);
			// Needs mCheckedList to be at least as long as mDevices at this position.
			final boolean isChecked = mCheckedList.get(position);

			holder.mView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The row's current position is toggled, and a full refresh rebinds the check icon.
					int current = holder.getLayoutPosition();
					mCheckedList.set(current, !mCheckedList.get(current));
					notifyDataSetChanged();
				}
			});

			holder.mCheckIcon.setImageResource(isChecked ? R.drawable.check_on : R.drawable.check_off);
			// 將資料與item元件繫結
			holder.mDeviceName.setText( device.getName());
			holder.mDeviceIp.setText(device.getIp());

			int channelCount = device.getChannelCount();
			if (channelCount == Device.CHANNEL_COUNT_UNKNOWN)
			{
				holder.mDeviceChannelCount.setImageResource(R.drawable.ch_unknown);
			}
			else
			{
				// Counts other than 4, 8, 16 or 32 show the unknown image.
				switch (channelCount)
				{
					case 4:
						holder.mDeviceChannelCount.setImageResource(R.drawable.ch_4);
						break;
					case 8:
						holder.mDeviceChannelCount.setImageResource(R.drawable.ch_8);
						break;
					case 16:
						holder.mDeviceChannelCount.setImageResource(R.drawable.ch_16);
						break;
					case 32:
						holder.mDeviceChannelCount.setImageResource(R.drawable.ch_32);
						break;
					default:
						holder.mDeviceChannelCount.setImageResource(R.drawable.ch_unknown);
						break;
				}
			}

			if (position == mDevices.size() - 1)
			{
			}

			// Shows the result of the most recent poll.
			holder.mIsOnline.setImageResource(
					device.getIsOnline() ? R.drawable.green_circle : R.drawable.red_circle
			);

			holder.mHandleView.setOnTouchListener(
					new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							// Touching the handle starts a drag at once, with no long press.
							// Returning false leaves the event unconsumed.
							if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN)
							{
								mDragStartListener.onStartDrag(holder);
							}
							return false;
						}
					}
			);
		}

		/**
		 * Item移走時，從mDevices中刪除該Item並呼叫更新方法
		 *
		 * @param position Item位置
		 */
		@Override
		public void onItemDismiss(int position)
		{
			synchronized (mDevices)
			{
				// The device is removed under the timer's lock; the matching check mark is removed
				// next to keep the lists aligned.
				mDevices.remove(position);
			}
			mCheckedList.remove(position);
			notifyItemRemoved(position);
		}

		/**
		 * Item移動時呼叫
		 *
		 * @param fromPosition 移動前的位置
		 * @param toPosition   移動後的位置
		 * @return boolean
		 */
		@Override
		public boolean onItemMove(int fromPosition, int toPosition)
		{
			//防呆，某些Library會出現int值為負數的情況，注意檢查呼叫mItemTouchHelper.startDrag()的位置
			if(fromPosition < 0 || toPosition < 0)
			{
				Log.e("oops", "照理說是不應該發生的，但此Library有時就是會進到這裡...");
				return false;
			}
			synchronized (mDevices)
			{
				// Swapped under the same lock the polling timer holds.
				Collections.swap(mDevices, fromPosition, toPosition);
			}
			// The check marks move with their devices.
			Collections.swap(mCheckedList, fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
			// 需注意，若刪除/新增的Item時，需要透過Item的ID值做判斷不能依據position，因為滑動後順序會改變
			return true;
		}

		@Override
		public int getItemCount()
		{
			return mDevices.size();
		}

		public Device getItem(int position)
		{
			Device device = null;
			// Returns null for a position past the end.
			if (position < mDevices.size())
			{
				device = mDevices.get(position);
			}
			return device;
		}

		public void update(ArrayList<Device> devices)
		{
			// The old list may still be polled on the timer thread, so it is cleared under its lock.
			synchronized (mDevices)
			{
				mDevices.clear();
			}
			// The new list becomes both the data set and the lock that the next timer uses.
			mDevices = devices;
			notifyDataSetChanged();
		}



		/*
		 * 此為個別產生view，但合併起來由onCreateViewHolder的onCreateView產生
		 */
		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		public class ViewHolder extends RecyclerView.ViewHolder {
			private View mView;
			private TextView mDeviceName;
			private TextView mDeviceIp;
			private ImageView mDeviceChannelCount;
			private TextView mDeviceTime;
			private ImageView mIsOnline;
			private ImageView mHandleView;
			private View mDivider;
			private ImageView mCheckIcon;

			public ViewHolder(View v) {
				super(v);
				mView = v;
				mDeviceName = (TextView) v.findViewById(R.id.device_name);
				mDeviceIp = (TextView) v.findViewById(R.id.device_ip);
				mDeviceChannelCount = (ImageView) v.findViewById(R.id.device_channel_count);
				mDeviceTime = (TextView) v.findViewById(R.id.device_time);
				mIsOnline = (ImageView) v.findViewById(R.id.isOnline);
				mHandleView = (ImageView)v.findViewById(R.id.handle);
				mDivider = v.findViewById(R.id.divider);
				mCheckIcon = (ImageView)v.findViewById(R.id.check_icon);
			}

		}

		public void safe_notifyDataSetChanged()
		{
			// Posts to the UI thread because callers include OkHttp's background callbacks.
			mContext.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					notifyDataSetChanged();
				}
			});
		}

	}

	private void checkIsOnline(final Device device)
	{
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				boolean   bIsUidOnline = false;

				// Without a network the device is marked offline and the TUTK check is skipped.
				if (!CommonUtils.isNetworkConnected(mContext))
				{
					device.setIsOnline(false);
				}
				else
				{
					// The value from getIp is passed as the UID; a non-negative result counts as
					// online.
					int sid = TUTK_p2p.getInstance().checkUID_IsOnline(device.getIp());
					bIsUidOnline = sid >= 0? true:false;
					device.setIsOnline(bIsUidOnline);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				super.onPostExecute(aVoid);
				mAdapter.safe_notifyDataSetChanged();
			}
		}.executeOnExecutor(threadPoolExecutor);
	}

	private boolean isCheckboxEmpty()
	{
		// An empty list also counts as empty, so saving with no devices shows the selection toast.
		boolean isEmpty=true;

		for(boolean isChecked : mCheckedList)
		{
			if (isChecked)
			{
				isEmpty=false;
				break;
			}
		}
		return isEmpty;
	}
}
