/*
 * Shows nearby Eddystone-URL beacons found by a repeating Bluetooth LE scan, and fills in their
 * page data from remote services. A drag refresh clears the lists kept on the hosting activity and
 * the beacon database. It then starts a scan cycle that stops after a set duration and restarts
 * half a second later. Each batch of scan results drops stale beacons, adds new ones to the
 * activity's beacon list or attributed list, and starts metadata lookups. Attributed beacons are
 * grouped by beacon ID and sent to a text service whose replies add more entries, and UpdateUI
 * copies the UUID beacons into the list adapter, whose rows open a web fragment or toggle a pin
 * stored in the database.
 */
package it.madein.beaconattitude.fragments;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.app.AppConstant;
import it.madein.beaconattitude.app.AppPreferences;
import it.madein.beaconattitude.app.BeaconAttitudeApp;
import it.madein.beaconattitude.database.DBManager;
import it.madein.beaconattitude.model.BeaconModel;
import it.madein.beaconattitude.physicalweb.PwoMetadata;
import it.madein.beaconattitude.physicalweb.PwsClient;
import it.madein.beaconattitude.rest.ResponseElement;
import it.madein.beaconattitude.rest.RestRequestBuilder;
import it.madein.beaconattitude.rest.RunnableCallback;
import it.madein.beaconattitude.utils.FontUtil;
import it.madein.beaconattitude.utils.NetworkConnectionUtil;
import it.madein.beaconattitude.utils.ResourceUtil;
import it.madein.beaconattitude.views.DragListView;
import it.madein.beaconattitude.views.RectImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the list's drag callbacks: the refresh callback restarts everything from an empty
 * state, and the load-more callback does nothing.
 */
public class HomeFragment extends BaseFragment implements DragListView.OnRefreshLoadingMoreListener{
	private static final String TAG = HomeFragment.class.getSimpleName();
	private static HomeFragment fragment = null;
	/**
	 * Creates the fragment on the first call and returns that same object afterwards, so every
	 * caller shares its scan state and lists.
	 */
	public static HomeFragment getInstance()
	{
		if (fragment == null) fragment = new HomeFragment();
		return fragment;
	}
	
	DragListView list_beacon;
	ListAdapter adapter;
	View layer_guide;
	TextView txt_permission;
	/**
	 * Static, so it is shared with any other instance. It is true from initView, or from a
	 * Bluetooth-enable result, until onDestroy; while it is false, both UpdateUI and
	 * scanPeriodically return without doing anything.
	 */
	public static boolean mIsOpened = false;

	private static final int REQUEST_PERMISSION_REQ_CODE = 76;
	private static final int REQUEST_ENABLE_BLUETOOTH = 77;

	/**
	 * Largest number of beacon-ID groups seen since the last drag refresh; text requests go out
	 * only when a batch produces more groups than this.
	 */
	private int maxCount = 0;
	private Handler mHandler = new Handler();
	/**
	 * True from startScan until stopScan; it keeps scanPeriodically from starting a second cycle
	 * on top of a running one.
	 */
	private boolean mIsScanning = false;
	/**
	 * Last group picked by getGroupByModels; onGetAttributedBeaconText compares its beacon ID to
	 * tell which request is the final one.
	 */
	private BeaconModel lastModel;
	private ArrayList<String> mBeaconsApplied;
	/**
	 * The same object is passed to startScan and stopScan, and the scanner stops the scan that was
	 * started with it.
	 */
	private ScanCallback scanCallback=new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
		}

		// Because startScan sets a report delay, results arrive here in batches and not through
		// onScanResult. Only Eddystone-URL results that are not BA UUID beacons go on. Stale
		// entries are pruned before new ones are merged, so a beacon seen again in this batch has
		// its time refreshed instead of being removed.
		@Override
		public void onBatchScanResults(final List<ScanResult> results) {
			ArrayList<BeaconModel> sortBeaconModelList = new ArrayList<BeaconModel>();
			for (ScanResult result : results){
				BeaconModel model = BeaconModel.makeNewModel(result);
				if (model.isUuidBABeacon()){
				}
				else{
					if (model.type != AppConstant.TYPE_EDDYSTONE_URL) continue;
					sortBeaconModelList.add(model);
				}
			}
			removeTimeoutBeaconsAndUpdateTimes(sortBeaconModelList);
			addNewBeaconsToListAndDatabase(sortBeaconModelList);

			// With both shared lists empty there is nothing to look up or group, so the list is
			// just redrawn empty.
			if (mActivity.mBeaconModelList.size() == 0 &&
				mActivity.mAttributedBeaconModelList.size() == 0){
				UpdateUI();
				return;
			}

			// Beacons missing from the database, or stored without complete data, get a metadata
			// lookup. For UUID beacons the pinned state is first restored from the pinned table,
			// and UUID beacons for which isAttitudeBeacon() is true are left to the text service
			// instead.
			for (BeaconModel model : mActivity.mBeaconModelList) {
				if (!DBManager.getInstance().isBeaconExist(model) ||
					!DBManager.getInstance().isBeaconDataCompleted(model)){
					if (model.isUuidBeacon()){
						if (DBManager.getInstance().isExistInPinnedTable(model.eddystoneURL)){
							model.isPinned = true;
							DBManager.getInstance().setPinnedState(model, true);
						}
						if (!model.isAttitudeBeacon())
							onGetOtherMetaData(model);
					}
					else {
						onGetOtherMetaData(model);
					}
				}
			}

			Collections.sort(sortBeaconModelList, new Comparator<BeaconModel>() {
				@Override
				public int compare(BeaconModel o1, BeaconModel o2) {
					return o1.beaconID.compareTo(o2.beaconID);
				}
			});
			// Sorting by beacon ID puts equal IDs next to each other, which getGroupByModels needs
			// in order to keep one entry per ID.
			Collections.sort(mActivity.mAttributedBeaconModelList, new Comparator<BeaconModel>() {
				@Override
				public int compare(BeaconModel o1, BeaconModel o2) {
					return o1.beaconID.compareTo(o2.beaconID);
				}
			});

			mActivity.mGroupedBeaconList = getGroupByModels();
			// Example: if the earlier batches gave at most 2 groups and this one gives 3, maxCount
			// becomes 3 and a text request goes out for all three. A later batch with 3 or fewer
			// groups sends none until a drag refresh resets maxCount to 0.
			if (mActivity.mGroupedBeaconList.size() > maxCount) {
				maxCount = mActivity.mGroupedBeaconList.size();
				for (BeaconModel model : mActivity.mGroupedBeaconList){
					onGetAttributedBeaconText(model);
				}
			}

			UpdateUI();
		}

		@Override
		public void onScanFailed(int errorCode) {
		}
	};

	/**
	 * Set while the request for the last group is outstanding; while it is set, new text requests
	 * are not sent.
	 */
	boolean isSending = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_home, container, false);
		// initView must run first, since it assigns list_beacon and registers this fragment as its
		// refresh listener before refresh() is called.
		initView(fragmentView);

		mActivity.setTitle(getString(R.string.title_home_str1));
		list_beacon.refresh();

		return fragmentView;
	}

	/**
	 * Unpins every listed beacon with the same URL as the given model, then binds the whole
	 * mBeaconModelList to the adapter, not only the UUID beacons that UpdateUI shows.
	 */
	public void reload(BeaconModel model){
		for (BeaconModel beaconModel : mActivity.mBeaconModelList){
			if (beaconModel.eddystoneURL.equals(model.eddystoneURL)) {
				beaconModel.isPinned = false;
			}
		}

		adapter.setData(mActivity.mBeaconModelList);
		adapter.notifyDataSetChanged();

		list_beacon.onRefreshComplete();
	}

	private void initView(View fragmentView) {
		list_beacon = (DragListView) fragmentView.findViewById(R.id.list_beacon);
		// The adapter keeps its own copy of the list, so it shows nothing until setData is called.
		adapter = new ListAdapter(mActivity);
		list_beacon.setAdapter(adapter);

		layer_guide = fragmentView.findViewById(R.id.layer_guide);
		list_beacon.setOnRefreshListener(this);

		mIsOpened = true;

		txt_permission = (TextView)fragmentView.findViewById(R.id.txt_permission);
		FontUtil.setFont_AvenirBook(txt_permission, FontUtil.FONT_HEADER_SIZE);

		// On the first display the guide layer stays up for BEACON_GUIDE_TIME. The delayed task
		// then sets mIsDisplayBeacon, which UpdateUI needs before it will show the list.
		if (!mActivity.mIsDisplayBeacon){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mActivity.mIsDisplayBeacon = true;
					UpdateUI();
				}
			}, AppConstant.BEACON_GUIDE_TIME);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Stopping the scan and clearing mIsOpened here also turn any later UpdateUI or
	 * scanPeriodically call from a late callback into a no-op.
	 */
	@Override
	public void onDestroy() {
		stopScan();
		mIsOpened = false;
		super.onDestroy();
	}

	@Override
	public void onDragRefresh() {
		stopScan();

		maxCount = 0;

		mActivity.mBeaconModelList.clear();
		mActivity.mAttributedBeaconModelList.clear();
		mActivity.mGroupedBeaconList.clear();

		ResourceUtil.deleteCacheDirectory();
		DBManager.getInstance().deleteAllBeacons();

		UpdateUI();

		// Without Bluetooth the system enable dialog is shown, and scanning then starts from
		// onActivityResult.
		if (ResourceUtil.isBluetoothEnabled()){
			scanPeriodically();
		}
		else{
			enableBluetooth();
		}

		// The pull indicator is closed after 7 seconds whatever the scan found; UpdateUI may close
		// it sooner.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				list_beacon.onRefreshComplete();
			}
		}, 7000);
	}

	@Override
	public void onDragLoadMore() {

	}

	private void enableBluetooth(){
		Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(intent, REQUEST_ENABLE_BLUETOOTH);
	}

	/**
	 * Used when the permission request is refused: the warning text replaces the list and a short
	 * toast is shown.
	 */
	private void showPermissionWarning(){
		txt_permission.setVisibility(View.VISIBLE);
		list_beacon.setVisibility(View.GONE);
		Toast.makeText(mActivity, R.string.permission_denied, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refusing to turn on Bluetooth finishes the hosting activity. Accepting marks the
		// fragment open again, redraws and starts the scan cycle.
		switch (requestCode){
			case REQUEST_ENABLE_BLUETOOTH:
				mIsOpened = true;
				if (resultCode == Activity.RESULT_OK) {
					UpdateUI();
					scanPeriodically();
				}
				else{
					mActivity.finish();
				}

				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION_REQ_CODE){
			// Only the first entry is read, which works because startScan() asks for exactly one
			// permission; a cancelled request has no entry and counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				scanPeriodically();
			}
			else{
				showPermissionWarning();
			}
		}
	}

	/**
	 * Runs one cycle: scan for SCAN_DURATION, stop, wait 500 ms, then call itself again. Scanning
	 * therefore continues until stopScan runs from elsewhere or mIsOpened turns false.
	 */
	private void scanPeriodically(){
		if (mIsScanning || !mIsOpened) return;

		Log.e("BeaconAttitude", "HomeFragment::scanPeriodically0");

		startScan();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.e("BeaconAttitude", "HomeFragment::scanPeriodically1");
				// stopScan() clears every pending mHandler callback, the 0.5 s restart included, so
				// a stop made elsewhere ends the cycle. The mIsScanning check here stops the
				// matching end-of-scan step.
				if (!mIsScanning) return;

				Log.e("BeaconAttitude", "HomeFragment::scanPeriodically2");
				stopScan();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.e("BeaconAttitude", "HomeFragment::scanPeriodically3");
						scanPeriodically();
					}
				}, 500);
			}
		}, AppConstant.SCAN_DURATION);
	}

	/**
	 * Without coarse location permission no scan starts. If the system says a rationale should be
	 * shown and the warning is hidden, the warning replaces the list and the guide. Otherwise the
	 * permission is requested, and onRequestPermissionsResult resumes the cycle.
	 */
	private void startScan(){
		Log.i(TAG, "Inside srart running");

		if (ContextCompat.checkSelfPermission(BeaconAttitudeApp.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
			PackageManager.PERMISSION_GRANTED){
			if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) &&
				txt_permission.getVisibility() == View.GONE){
				txt_permission.setVisibility(View.VISIBLE);
				list_beacon.setVisibility(View.GONE);
				layer_guide.setVisibility(View.GONE);
				return;
			}

			requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_REQ_CODE);
			return;
		}

		if (txt_permission != null)
			txt_permission.setVisibility(View.GONE);

		BluetoothLeScannerCompat scanner=BluetoothLeScannerCompat.getScanner();
		// Low-latency mode with a 1000 ms report delay hands results to onBatchScanResults about
		// once a second, with hardware batching turned off.
		ScanSettings settings=new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
				.setReportDelay(1000)
				.setUseHardwareBatchingIfSupported(false)
				.build();

		List<ScanFilter> filters=new ArrayList<>();
		// A single filter is passed, built with a null service UUID, so it names no service to
		// match.
		ScanFilter filter = (new ScanFilter.Builder()).setServiceUuid(null).build();
		filters.add(filter);

		//check bluetooth enabled
		boolean isBluetoothEnabled = ResourceUtil.isBluetoothEnabled();
		if (isBluetoothEnabled) {
			//start scanning
			scanner.startScan(filters, settings, scanCallback);
		}

		// Set even when Bluetooth is off and no scan was started, so the stop-and-restart timer of
		// scanPeriodically still runs.
		mIsScanning = true;
	}

	private void stopScan(){
		// Passing null removes every callback queued on mHandler, which includes the pending
		// end-of-scan and restart steps of scanPeriodically().
		mHandler.removeCallbacksAndMessages(null);
		BluetoothLeScannerCompat scanner=BluetoothLeScannerCompat.getScanner();
		if (scanner != null)
			scanner.stopScan(scanCallback);
		mIsScanning = false;
	}

	/**
	 * Reads mAttributedBeaconModelList in its sorted order and keeps the first model of each run
	 * of equal beacon IDs. Example: IDs A, A, B, C, C give A, B, C and set lastModel to the C
	 * entry. An empty list returns an empty result and leaves lastModel unchanged.
	 */
	private ArrayList<BeaconModel> getGroupByModels(){
		ArrayList<BeaconModel> beaconIDList = new ArrayList<>();
		if (mActivity.mAttributedBeaconModelList.size() == 0) return beaconIDList;

		beaconIDList.add(mActivity.mAttributedBeaconModelList.get(0));

		BeaconModel curModel = mActivity.mAttributedBeaconModelList.get(0);
		for (int i = 1; i < mActivity.mAttributedBeaconModelList.size(); i ++){
			if (!mActivity.mAttributedBeaconModelList.get(i).beaconID.equals(curModel.beaconID)){
				curModel = mActivity.mAttributedBeaconModelList.get(i);
				beaconIDList.add(mActivity.mAttributedBeaconModelList.get(i));
			}
		}

		lastModel = beaconIDList.get(beaconIDList.size() - 1);

		return beaconIDList;
	}

	/**
	 * A listed beacon that matches a beacon in the batch by Eddystone URL gets the new found time,
	 * in memory and in the database. An unmatched beacon is dropped once its last sighting is at
	 * least BEACON_TIMEOUT old. The iterator allows removal during the loop, and only
	 * mBeaconModelList is pruned here.
	 */
	private void removeTimeoutBeaconsAndUpdateTimes(ArrayList<BeaconModel> incomingList){
		Iterator<BeaconModel> iter = mActivity.mBeaconModelList.iterator();
		while (iter.hasNext()) {
			BeaconModel existBeacon = iter.next();

			boolean isExist = false;
			for (BeaconModel model : incomingList){
				if (model.type != AppConstant.TYPE_EDDYSTONE_URL) continue;

				if (existBeacon.eddystoneURL.equals(model.eddystoneURL)){
					isExist = true;
					existBeacon.lastTime = model.lastTime; // update last found time
					DBManager.getInstance().updateLastTime(existBeacon.eddystoneURL);

					break;
				}
			}

			if (!isExist){
				// If it is more than 60 sec, remove Item from ListView
				if (Calendar.getInstance().getTimeInMillis() - existBeacon.lastTime >= AppConstant.BEACON_TIMEOUT){
					iter.remove();
				}
			}
		}
	}

	/**
	 * Routes each new beacon by isAttitudeBeacon(). Those for which it is true go only to
	 * mAttributedBeaconModelList; the rest go to mBeaconModelList and, if not yet stored, to the
	 * database. Duplicates are found by Eddystone URL, so a URL already in the target list is
	 * skipped.
	 */
	private void addNewBeaconsToListAndDatabase(ArrayList<BeaconModel> incomingList){
		for (BeaconModel incomingBeacon : incomingList) {
			// Skip BA beacons
			if (incomingBeacon.isUuidBABeacon()) continue;

			// Check Duplication in added beacon list
			boolean isBeaconAdded = false;
			for (BeaconModel existBeacon : mActivity.mBeaconModelList) {
				if (existBeacon.eddystoneURL.equals(incomingBeacon.eddystoneURL)){
					isBeaconAdded = true;
					break;
				}
			}

			// Check Duplication in attributed beacon list
			boolean isAttitudeBeaconAdded = false;
			for (BeaconModel existBeacon : mActivity.mAttributedBeaconModelList){
				if (existBeacon.eddystoneURL.equals(incomingBeacon.eddystoneURL)) {
					isAttitudeBeaconAdded = true;
					break;
				}
			}

			if (!isBeaconAdded) {
				if (!incomingBeacon.isAttitudeBeacon()) {
					mActivity.mBeaconModelList.add(incomingBeacon);
					if (!DBManager.getInstance().isBeaconExist(incomingBeacon)){
						DBManager.getInstance().addNewBeacon(incomingBeacon);
					}
				}
			}

			if (!isAttitudeBeaconAdded){
				if (incomingBeacon.isAttitudeBeacon()) {
					mActivity.mAttributedBeaconModelList.add(incomingBeacon);
				}
			}
		}
	}

	/**
	 * Each row holds two layouts: the first, with a pin button, for UUID beacons, and the second
	 * for other beacons. getView hides whichever layout does not apply.
	 */
	class ListAdapter extends BaseAdapter{
		/**
		 * Caches a row's child views on the recycled view's tag, so findViewById runs only when a
		 * row is first inflated.
		 */
		class ViewHolder{
			LinearLayout layout_container;
			RectImageView img_favicon;
			ImageView img_pin;
			TextView text_web_title;
			TextView text_web_desc;

			LinearLayout layout_container2;
			RectImageView img_favicon2;
			TextView text_web_title2;
			TextView text_web_desc2;
		}

		private LayoutInflater mInflater;
		private ArrayList<BeaconModel> mModelList = new ArrayList<>();
		
		public ListAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		/**
		 * Copies the references into the adapter's own list, so the caller may clear or reuse its
		 * list afterwards; the adapter keeps what was passed until the next setData.
		 */
		public void setData(ArrayList<BeaconModel> modelList){
			mModelList.clear();
			mModelList.addAll(modelList);
		}

		@Override
		public int getCount() {
			return mModelList.size();
		}

		@Override
		public Object getItem(int position) {
			return mModelList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the ID, so an ID follows the row position, not the beacon.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.row_beacon, parent, false);
				holder = new ViewHolder();
				
				holder.layout_container = (LinearLayout)convertView.findViewById(R.id.layout_container);
				holder.img_favicon = (RectImageView) convertView.findViewById(R.id.img_favicon);
				holder.img_pin = (ImageView)convertView.findViewById(R.id.img_pin);
				holder.text_web_title = (TextView)convertView.findViewById(R.id.text_web_title);
				holder.text_web_desc = (TextView)convertView.findViewById(R.id.text_web_desc);

				holder.layout_container2 = (LinearLayout)convertView.findViewById(R.id.layout_container2);
				holder.img_favicon2 = (RectImageView) convertView.findViewById(R.id.img_favicon2);
				holder.text_web_title2 = (TextView)convertView.findViewById(R.id.text_web_title2);
				holder.text_web_desc2 = (TextView)convertView.findViewById(R.id.text_web_desc2);

				FontUtil.setFont_AvenirBook(holder.text_web_title, FontUtil.FONT_TITLE1_SIZE);
				FontUtil.setFont_AvenirBook(holder.text_web_desc, FontUtil.FONT_DESC1_SIZE);

				FontUtil.setFont_AvenirBook(holder.text_web_title2, FontUtil.FONT_TITLE2_SIZE);
				FontUtil.setFont_AvenirBook(holder.text_web_desc2, FontUtil.FONT_DESC2_SIZE);

				// Height is set from the layout width so the favicon is drawn square.
				ViewGroup.LayoutParams params = holder.img_favicon.getLayoutParams();
				params.height = params.width;
				holder.img_favicon.setLayoutParams(params);
				
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final BeaconModel beaconModel = mModelList.get(position);
			// In both layouts, an empty favicon URL falls back to a default image and an empty
			// title to the beacon URL.
			if (beaconModel.type == AppConstant.TYPE_EDDYSTONE_URL){
				if (beaconModel.isUuidBeacon()){
					holder.layout_container.setVisibility(View.VISIBLE);
					holder.layout_container2.setVisibility(View.GONE);

					// Display Attitude Beacon
					// Set Favicon
					if (beaconModel.favIconUrl.isEmpty())
						holder.img_favicon.setImageResource(R.drawable.default_image_bg);
					else
						holder.img_favicon.showImage(beaconModel.favIconUrl);

					// Set Pin
					if (beaconModel.isPinned)
						holder.img_pin.setImageResource(R.drawable.pin_fix);
					else
						holder.img_pin.setImageResource(R.drawable.pin_release);

					// Set HomePage Title
					if (!beaconModel.webTitle.isEmpty())
						holder.text_web_title.setText(beaconModel.webTitle);
					else
						holder.text_web_title.setText(beaconModel.eddystoneURL);

					// Set HomePage Description
					holder.text_web_desc.setText(beaconModel.webDescription);
				}
				else{
					holder.layout_container.setVisibility(View.GONE);
					holder.layout_container2.setVisibility(View.VISIBLE);

					// Set Favicon
					if (beaconModel.favIconUrl.isEmpty())
						holder.img_favicon2.setImageResource(R.drawable.default_image_bg);
					else
						holder.img_favicon2.showImage(beaconModel.favIconUrl);

					// Set HomePage Title
					if (!beaconModel.webTitle.isEmpty())
						holder.text_web_title2.setText(beaconModel.webTitle);
					else
						holder.text_web_title2.setText(beaconModel.eddystoneURL);

					// Set HomePage Description
					holder.text_web_desc2.setText(beaconModel.webDescription);
				}
			}

			// Template type 0 opens the beacon's custom URL, and any other type opens its
			// Eddystone URL. An empty attitude text is replaced by DEFAULT_TITLE before the web
			// fragment is shown.
			holder.layout_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (beaconModel.type == AppConstant.TYPE_EDDYSTONE_URL) {
						if (beaconModel.templateType == 0)
							WebFragment.mUrl = beaconModel.customUrl;
						else
							WebFragment.mUrl = beaconModel.eddystoneURL;

						WebFragment.mAttitudeText = beaconModel.attitudeText;
						if (beaconModel.attitudeText.isEmpty())
							WebFragment.mAttitudeText = AppConstant.DEFAULT_TITLE;

						mActivity.SwitchFragment(MainActivity.FRAGMENT_WEB);
					}
				}
			});

			// Toggles the pin on the model, its stored pinned state and its pinned-table row
			// together, then swaps the icon directly without redrawing the list. UpdateUI and each
			// scan batch re-pin any beacon found in the pinned table, so the table row is what
			// keeps a pin across refreshes.
			holder.img_pin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (beaconModel.isPinned){
						beaconModel.isPinned = false;
						DBManager.getInstance().setPinnedState(beaconModel, false);
						if (DBManager.getInstance().isExistInPinnedTable(beaconModel.eddystoneURL)){
							DBManager.getInstance().deleteBeaconInPinnedTable(beaconModel.eddystoneURL);
						}
						holder.img_pin.setImageResource(R.drawable.pin_release);
					}
					else{
						beaconModel.isPinned = true;
						DBManager.getInstance().setPinnedState(beaconModel, true);
						if (!DBManager.getInstance().isExistInPinnedTable(beaconModel.eddystoneURL)){
							DBManager.getInstance().addNewBeaconInPinnedTable(beaconModel);
						}
						holder.img_pin.setImageResource(R.drawable.pin_fix);
					}
				}
			});

			// Rows in the second layout always open the Eddystone URL under DEFAULT_TITLE.
			holder.layout_container2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (beaconModel.type == AppConstant.TYPE_EDDYSTONE_URL) {
						WebFragment.mUrl = beaconModel.eddystoneURL;
						WebFragment.mAttitudeText = AppConstant.DEFAULT_TITLE;
						mActivity.SwitchFragment(MainActivity.FRAGMENT_WEB);
					}
				}
			});
			
			return convertView;
		}

	}

	// Get beacon text with template type and custom web url.
	private void onGetAttributedBeaconText(final BeaconModel curModel) {
		// Check if sending finished or not
		if (isSending) return;

		// Check if online or not
		if (!NetworkConnectionUtil.isOnline()) return;

		if (!curModel.isAttitudeBeacon()) return;

		// isSending becomes true once the request for the last group is sent, so further calls
		// return early until that request's reply, successful or not, clears it.
		final boolean isLast = curModel.beaconID.equals(lastModel.beaconID);
		if (isLast)
			isSending = true;

		// A "true" status turns the reply's data array into new beacon entries. purchase_count is
		// capped at the array length: a count of 5 with 3 rows gives 3 entries, and an empty count
		// gives none. Each entry copies curModel's fields, then takes its text, title, description
		// and template from its row.
		RunnableCallback callBack = new RunnableCallback() {
			@Override
			public void finish(ResponseElement re) {
				String status = re.getStatusCode();
				if(status.equalsIgnoreCase("true")) {
					int purchaseCount = 0;
					if (!TextUtils.isEmpty(re.getString("purchase_count")))
						purchaseCount = Integer.valueOf(re.getString("purchase_count"));
					JSONArray jsonArray = re.getJsonArray("data");
					int jsonRawCount = jsonArray.length();
					if (purchaseCount >= jsonRawCount)
						purchaseCount = jsonRawCount;
					for (int i = 0; i < purchaseCount; i++) {
						try {
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							BeaconModel model = new BeaconModel();
							model.beaconID = curModel.beaconID;
							model.beaconNumber = curModel.beaconNumber;
							model.distance = curModel.distance;
							model.eddystoneInstance = curModel.eddystoneInstance;
							model.eddystoneUID = curModel.eddystoneUID;
							model.isPinned = curModel.isPinned;
							model.lastTime = curModel.lastTime;
							model.macAddress = curModel.macAddress;
							model.major = curModel.major;
							model.minor = curModel.minor;
							model.name = curModel.name;
							model.number = curModel.number;
							model.rssi = curModel.rssi;
							model.tlmBatteryLevel = curModel.tlmBatteryLevel;
							model.tlmElapsedTime = curModel.tlmElapsedTime;
							model.tlmTemperature = curModel.tlmTemperature;
							model.tlmTransmissions = curModel.tlmTransmissions;
							model.tlmVersion = curModel.tlmVersion;
							model.txPower = curModel.txPower;
							model.type = curModel.type;
							model.uuid = curModel.uuid;
							model.webDescription = curModel.webDescription;
							model.webTitle = curModel.webTitle;
							model.eddystoneURL = curModel.eddystoneURL;

							model.attitudeText = jsonObject.getString("text");
							// Row i reads the key "url" + (i + 1), so the first row uses url1. The
							// favicon is taken as that URL plus /favicon.png.
							model.eddystoneURL = jsonObject.getString("url" + (i + 1));
							model.favIconUrl = model.eddystoneURL + "/favicon.png";
							// An empty template leaves templateType as BeaconModel set it; only
							// type 0 reads a redirect URL.
							if (!TextUtils.isEmpty(jsonObject.getString("template")))
								model.templateType = Integer.valueOf(jsonObject.getString("template"));

							if (model.templateType == 0)
								model.customUrl = jsonObject.getString("redirect");

							model.webTitle = jsonObject.getString("title");
							model.webDescription = jsonObject.getString("description");

							// An entry joins the shared beacon list only if no listed beacon has
							// the same URL, and joins the database only if it is not already
							// stored.
							boolean isExist = false;
							// Add to real beacon list
							for (BeaconModel beaconModel : mActivity.mBeaconModelList){
								if (beaconModel.eddystoneURL.equals(model.eddystoneURL)){
									isExist = true;
									break;
								}
							}
							if (!isExist)
								mActivity.mBeaconModelList.add(model);

							// Add to database
							if (!DBManager.getInstance().isBeaconExist(model)){
								DBManager.getInstance().addNewBeacon(model);
							}
						}
						catch (Exception e){
							e.printStackTrace();
						}
					}

					// Only the reply for the last group clears isSending and refreshes the list.
					if (isLast) {
						isSending = false;

						UpdateUI();
					}
				}
				else {
					// On failure the group's own model gets placeholder text and a toast is shown;
					// the list is not redrawn here.
					if (isLast)
						isSending = false;
					curModel.attitudeText = mActivity.getString(R.string.str_no_beacon_text);
					curModel.webTitle = mActivity.getString(R.string.str_no_web_title);
					curModel.webDescription = mActivity.getString(R.string.str_no_web_description);
					Toast.makeText(mActivity, R.string.str_get_text_error, Toast.LENGTH_SHORT).show();
				}
			}
		};

		new RestRequestBuilder()
				.addUrlParam("getBeaconText.php")
				.addParam("idBeacon", curModel.beaconID)
				.sendPostRequest(callBack);
	}

	/**
	 * Fetches page text for one beacon from the URL service, sending the stored login email, the
	 * beacon ID and the beacon number. Only the first row of a "true" reply with data is used; any
	 * other reply puts placeholder strings on the model. In every reply case the model is written
	 * back to the database and the list is redrawn.
	 */
	private void onGetAttitudeMetaData(final BeaconModel beaconModel) {
		if (!NetworkConnectionUtil.isOnline()){
			Toast.makeText(mActivity, R.string.str_network_error, Toast.LENGTH_SHORT).show();
			return;
		}

		RunnableCallback callBack = new RunnableCallback() {
			@Override
			public void finish(ResponseElement re) {
				String status = re.getStatusCode();
				int arraySize = re.getArraySize();
				if(status.equalsIgnoreCase("true") && arraySize > 0) {
					beaconModel.attitudeText = re.getDataAtIndex("text", 0);
					beaconModel.favIconUrl = beaconModel.eddystoneURL + "/favicon.png";
					beaconModel.webTitle = re.getDataAtIndex("title", 0);
					beaconModel.webDescription = re.getDataAtIndex("description", 0);
					if (!TextUtils.isEmpty(re.getDataAtIndex("template", 0)))
						beaconModel.templateType = Integer.parseInt(re.getDataAtIndex("template", 0));
					if (beaconModel.templateType == 0)
						beaconModel.customUrl = re.getDataAtIndex("custom_url", 0);
				}
				else {
					beaconModel.attitudeText = mActivity.getString(R.string.str_no_beacon_text);
					beaconModel.webTitle = mActivity.getString(R.string.str_no_web_title);
					beaconModel.webDescription = mActivity.getString(R.string.str_no_web_description);
					Toast.makeText(mActivity, R.string.str_get_text_error, Toast.LENGTH_SHORT).show();
				}

				DBManager.getInstance().updateBeacon(beaconModel);
				UpdateUI();
			}
		};

		new RestRequestBuilder()
				.addUrlParam("get_url.php")
				.addParam("email", AppPreferences.readString("login_email", ""))
				.addParam("idBeacon", beaconModel.beaconID)
				.addParam("URLnumber", String.valueOf(beaconModel.beaconNumber))
				.sendPostRequest(callBack);
	}

	/**
	 * Resolves the beacon's Eddystone URL through PwsClient, and each of the three outcomes writes
	 * the model to the database and redraws. Received metadata supplies the title, description and
	 * icon. Absent metadata leaves the icon as it was. An error points the icon at the URL plus
	 * /favicon.png. When offline, only a toast is shown and nothing is stored, so the beacon stays
	 * incomplete and is tried again on the next batch.
	 */
	private void onGetOtherMetaData(final BeaconModel beaconModel) {
		if (!NetworkConnectionUtil.isOnline()){
			Toast.makeText(mActivity, R.string.str_network_error, Toast.LENGTH_SHORT).show();
			return;
		}

		final PwsClient.ResolveScanCallback callback = new PwsClient.ResolveScanCallback() {
			@Override
			public void onUrlMetadataReceived(PwoMetadata pwoMetadata) {
				beaconModel.webTitle = pwoMetadata.urlMetadata.title;
				beaconModel.webDescription = pwoMetadata.urlMetadata.description;
				beaconModel.favIconUrl = pwoMetadata.urlMetadata.iconUrl;
				DBManager.getInstance().updateBeacon(beaconModel);

				UpdateUI();
			}
			@Override
			public void onUrlMetadataAbsent(PwoMetadata pwoMetadata) {
				beaconModel.webTitle = mActivity.getString(R.string.str_no_web_title);
				beaconModel.webDescription = mActivity.getString(R.string.str_no_web_description);
				DBManager.getInstance().updateBeacon(beaconModel);

				UpdateUI();
			}
			@Override
			public void onErrorReceived() {
				beaconModel.favIconUrl = beaconModel.eddystoneURL + "/favicon.png";
				beaconModel.webTitle = mActivity.getString(R.string.str_no_web_title);
				beaconModel.webDescription = mActivity.getString(R.string.str_no_web_description);
				DBManager.getInstance().updateBeacon(beaconModel);

				UpdateUI();
			}
		};
		//start resolve scan
		PwoMetadata pwoMetadata = new PwoMetadata(beaconModel.eddystoneURL, 0L);
		PwsClient pwsClient = PwsClient.getInstance(mActivity);
		pwsClient.findUrlMetadata(pwoMetadata, callback, TAG);
	}

	/**
	 * Redraws only when the list is not in its mIsRecord state, the fragment is open and the home
	 * fragment is current; otherwise the call is dropped, not deferred. Only UUID beacons from
	 * mBeaconModelList are shown.
	 */
	public void UpdateUI(){
		if (list_beacon.mIsRecord) return;
		
		if (!mIsOpened) return;
		
		if (MainActivity.mCurFragmentIndex != MainActivity.FRAGMENT_HOME) return;

		showModelList.clear();
		attitudeModelList.clear();
		otherModelList.clear();
		for (BeaconModel model : mActivity.mBeaconModelList){
			if (model.isUuidBeacon()){
				attitudeModelList.add(model);
			}
			else{
				otherModelList.add(model);
			}
		}

		if (attitudeModelList.size() > 0) {
			showModelList.addAll(attitudeModelList);
		}

		// When nothing is shown, the list is emptied but keeps its visibility; this includes the
		// empty state after a drag refresh.
		if (showModelList.size() > 0 && mActivity.mIsDisplayBeacon){
			for (BeaconModel model : showModelList){
				if (DBManager.getInstance().isExistInPinnedTable(model.eddystoneURL)){
					model.isPinned = true;
					DBManager.getInstance().setPinnedState(model, true);
				}
			}

			list_beacon.setVisibility(View.VISIBLE);
			layer_guide.setVisibility(View.GONE);

			adapter.setData(showModelList);
			adapter.notifyDataSetChanged();
			list_beacon.onRefreshComplete();

			if (isAdded()){
				mActivity.setTitle(getString(R.string.title_home_str2));
			}
		} else if (showModelList.size() == 0) {
			adapter.setData(showModelList);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Working lists rebuilt on each UpdateUI call. The adapter copies showModelList in setData, so
	 * clearing it here does not empty rows already shown.
	 */
	ArrayList<BeaconModel> showModelList = new ArrayList<>();
	ArrayList<BeaconModel> attitudeModelList = new ArrayList<>();
	ArrayList<BeaconModel> otherModelList = new ArrayList<>();
}
