/*
 * Runs the main screen of a Bluetooth car-diagnostics client: it binds to BluetoothService, loads
 * script resources decrypted by MscriptUtils, and hands them to the service to run. Control starts
 * in onCreate, which builds the buttons and the shared alert dialog, schedules a timer, and starts
 * and binds the service. The timer's first run after binding configures the service: handler,
 * context, network state, device UUID and autoconnect. Service progress and results come back as
 * messages to mHandler on the UI thread. Device-picker, enable-Bluetooth and settings results
 * arrive in onActivityResult, which sets the service's default device and task state. Buttons do
 * nothing useful until the timer or onResume has fetched mMscriptUtils from the bound service.
 */
package com.bluetooth.vagerasedtcall;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Handler message codes are not all distinct: BLUETOOTH_STATE_CHANGE and MESSAGE_TREE are both
	 * 11, and SCRIPT_COMPLETE and MESSAGE_GUI_READY are both 18. Because a switch dispatches on
	 * the number, any of these is handled by the label mHandler names, for example a MESSAGE_TREE
	 * message runs the BLUETOOTH_STATE_CHANGE branch.
	 */
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_PRINTF = 7;
	public static final int MESSAGE_UPDATE_COMPLEATE = 19;
	public static final int MESSAGE_UPDATE_TILE = 6;
	/**
	 * Task states passed to SetBluetoothTaskState: 2 makes the service connect to its default
	 * device, 7 makes it reconnect, and onDestroy passes 0; SERVICE_STATE_SLEEP is not passed
	 * anywhere in this class.
	 */
	private static final int SERVICE_RECONNECT_BLUETOOTH = 7;
	public static final String UPDATE_TILE = "update_tile";
	public static final String UPDATE_STATE = "update_state";
	public static final String DEVICE_NAME = "device_name";
	public static final String PRINTF = "printf";
	private static final int SERVICE_STATE_SLEEP 		= 1;
	private static final int SERVICE_CONNECT_BLUETOOTH 	= 2;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult together with
	 * REQUEST_ENABLE_BT (3); onActivityResult has no case for RESULT_ECU_ACTIVITY, so that return
	 * falls to default.
	 */
	private static final int RESULT_ECU_ACTIVITY = 5;
	private static final int RESULT_SETTINGS = 1;
	private static final int BLUETOOTH_DEVICE_RESULT = 4;
    public static final int BLUETOOTH_STATE_CHANGE = 11;
    /**
     * Values of msg.arg1 for a BLUETOOTH_STATE_CHANGE message, used alongside STATE_RESTORE (3)
     * and STATE_NOT_CONNECTED (4).
     */
    public static final int BLUETOOTH_STATE_DISCONNECTED = 1;
    public static final int BLUETOOTH_STATE_CONNECTED = 2;
    public static final int REG_MESSAGE_STATE_CHANGE = 1;
    public static final int REG_STATE_DISCONNECTED = 0;
    public static final int REG_STATE_CONNECTED = 1;
    
	private DTCUtils mDTCUtils;
	
    private int visible_page = 0;
    private String userEmail = null;
    private String userToken = null;
    private UUID deviceUuid = null;
    /**
     * Parts of the device UUID: XOR of android_id, account_id and wifi_id forms the high half, and
     * XOR of device_id, sim_id and bluetooth_id forms the low half. Each int result is
     * sign-extended to long, so an XOR of -1 gives a half of 0xFFFFFFFFFFFFFFFF, and a positive
     * result leaves that half's top 32 bits zero.
     */
    private int android_id = 0;
    private int device_id = 0; 
    private int sim_id = 0; 
    private int account_id = 0; 
    private int wifi_id = 0;
    private int bluetooth_id = 0;
	public EcuListItemParcel mEcuListItemParcel; 

	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 1;
	private final int MY_PERMISSIONS_REQUEST_LOCATION = 2;
	private final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 3;
	/**
	 * Set by the three script buttons (true only for scan-all) and read when the ECU list arrives,
	 * to add SCAN_ALL_EXTRA to ECUListActivity.
	 */
	private boolean scanAll = false;
		
	TextView lab_android_id;
	TextView device_hash;
	private Context mContext;
	public static final int STATE_RESTORE = 3;
	public static final int STATE_DISCONNECTED = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_NOT_CONNECTED = 4;

	public static final int BLUETOOTH_ENABLE_OK = 1;
	public static final int BLUETOOTH_START_CONNECT = 2;
	/**
	 * Holds the decrypted bytes of the last script a button loaded.
	 */
	private byte[] plain_data_out;
	public static final int MESSAGE_ECU_LIST = 23;
	public static final int MESSAGE_ECU_ID = 25;
	public static final int MESSAGE_ECU_ERROR = 26;
	public static final int MESSAGE_ASAM_ID = 27;
	public static final int MESSAGE_VIN_ID = 28;
	public static final int SCRIPT_COMPLETE = 18;
	public static final int MESSAGE_DTC_LIST = 24;
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	private Button run_button;
	private Button zgw_list_button;
	private Button scan_all_button;
	private ListView pairedListView;
	private ListView newDevicesListView;
	private MscriptUtils mMscriptUtils;
	private VAGUtils mVAGUtils;
	public static final String TREE_VERSION = "tree_version";
	public static final String TREE_ODOMETER = "text_odometer";

	/**
	 * The single progress dialog. Every branch that opens a new one dismisses the old one first,
	 * so only one is referenced at a time; null means none is open.
	 */
	private ProgressDialog pd = null;
	/**
	 * Alert dialog created once in onCreate and reused for every message by changing its title and
	 * text; most handler branches show it only when it is not already showing.
	 */
	private AlertDialog ad = null; 
	
	private PreferenceUtils mPreferenceUtils;
	/**
	 * Set once the timer has found the service bound, so the setup in the timer body runs only
	 * once per activity.
	 */
	private boolean firstTimerFired = false;
	private Timer checkTimer;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothService mBluetoothService;
	public static final int MESSAGE_TREE = 11;
    public static final int LOGIN_STATE_CONNECTED = 2;
	public static final int MESSAGE_TREE_ACTION = 21;

	public static final String TREE_SCRIPT_READ = "tree_script_read";
	public static final String TREE_SCRIPT_WRITE = "tree_script_write";
	/**
	 * Script lines shared by all buttons. Each button clears and refills it, and the STATE_RESTORE
	 * path replays it after a reconnect.
	 */
	private List<String> script;
    public static final int CALCULATOR_STATE = 8;
    /**
     * Set when the service reports STATE_RESTORE and cleared on the next
     * BLUETOOTH_STATE_CONNECTED, which then runs script again.
     */
    private boolean requestReload = false;
	public static final String CALC_BUFFER = "calc_buffer";
	/**
	 * True from onCreate/onResume until onPause or onDestroy; it gates the Bluetooth-error alert
	 * on disconnect.
	 */
	private boolean isWindowWisible = false;
	private boolean doUploadLog = false;
    public static final String TEXT_VALUE = "text_value";
    /**
     * Each array holds one double written by ByteBuffer.putDouble, eight bytes in ByteBuffer's
     * default big-endian order.
     */
    private byte[] bufLatitude = new byte[8];
    private byte[] bufLongitude = new byte[8];
    private InputStream key_strm;
    /**
     * Bytes of the raw pubkey resource, read in onCreate and passed to DTCUtils and to every
     * DecryptFile call; null if reading fails before the array is created.
     */
    private byte[] pubKeyBytes = null;
	private RSAPublicKey pubKey = null;
	public static final String TEXT_STRING = "text_string";
	public static final String TEXT_OBJECT = "text_object";

    public static final int DIALOG_SHOW = 14;
    public static final int DIALOG_CLOSE = 15;
    public static final int LOGIN_STATE_DISCONNECTED = 3;
    public static final int LOGIN_STATE_ERROR = 5;
    public static final int DOWNLOAD_STATE_OK = 6;
    public static final int DOWNLOAD_STATE_ERROR = 7;
    public static final int LOGIN_STATE_OK = 4;
    public static final int MESSAGE_SCANN_COMPLETE = 54;
	public static final int MESSAGE_SET_TEXT = 12;
	public static final int MESSAGE_ELM_APP_VER = 50;
    public static final int MESSAGE_ELM_APP_UPDATE_OK = 51;
    public static final int MESSAGE_ELM_APP_UPDATE_ERROR = 52;
    public static final int MESSAGE_ELM_VERSION_OLD = 53;
    public static final int MESSAGE_TREE_DONE = 20;
	public static final int MESSAGE_TREE_SET_ODOMETER = 22;
	public static final int MESSAGE_SET_VALUE = 13;
	public static final int MESSAGE_TEST_COMPLETE = 55;
	public static final int MSG_BLUETOOTH_ERROR = 16;
	public static final int MSG_ONLINE_ERROR = 17;
	public static final int MESSAGE_GUI_READY = 18;
	/**
	 * Created with no Looper argument during construction on the main thread, so handleMessage
	 * runs on the UI thread. That is why the timer thread posts MSG_SHOW here instead of opening a
	 * dialog itself.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The title is read from the UPDATE_TILE key, not DEVICE_NAME.
			case MESSAGE_DEVICE_NAME:
				String title = msg.getData().getString(UPDATE_TILE);
				if(lab_android_id != null) lab_android_id.setText(title);
				setTitle(title);
				break;

			case MESSAGE_ECU_LIST: {
					// The payload travels as a string under TEXT_VALUE and is turned into bytes
					// by the script helper before the ECU list is parsed.
					String encodedText = msg.getData().getString(TEXT_VALUE);
					byte[] ret2 = mMscriptUtils.GetVariableValueString(encodedText);
					mBluetoothService.sendPrintLog();
					// Parses the bytes using the service's connection type. A null list still
					// opens ECUListActivity, with an empty list.
					List<EcuListItem> ecus = mVAGUtils.GetEcuList(ret2, mBluetoothService.GetConnectionType());
					ArrayList<EcuListItemParcel> items = new ArrayList<EcuListItemParcel>();
					if(ecus != null) {
						for(int i = 0; i < ecus.size(); i ++) {
							items.add(new EcuListItemParcel(ecus.get(i)));
						}
					}
					Intent ecuActivity = new Intent(mContext, ECUListActivity.class);
					if(scanAll) {
						ecuActivity.putExtra(SCAN_ALL_EXTRA, true);
					}
					ecuActivity.putParcelableArrayListExtra("com.raimis.eculist", items);
					startActivityForResult(ecuActivity, RESULT_ECU_ACTIVITY);
				}
				break;

			// Closes the progress dialog, then judges the adapter check from the service's reply
			// map. At most one entry means no usable reply, and the device picker opens instead of
			// a result message.
			case MESSAGE_TEST_COMPLETE: {
					try {
						if(pd != null) pd.dismiss();
					} catch (IllegalArgumentException e) {
					}
					pd = null;
					HashMap<String, String> testResult = mBluetoothService.getTestResult();
					// Example: replies {A: "OK", B: "?"} give testOk false and the error text; {A:
					// "OK", B: "OK"} gives the success text.
					if(testResult != null && testResult.size() > 1) {
						boolean testOk = true;
						for(String key : testResult.keySet()) {
							String reply = testResult.get(key);
							Log.d("MAIN", key + " -> " + reply);
							// a '?' in a command's reply marks a command the adapter rejected
							if(reply != null && reply.indexOf("?") >= 0) {
								testOk = false;
							}
							// A reply holding "null" stops the scan, so replies after it are not
							// checked for '?'.
							if(reply != null && reply.indexOf("null") >= 0) {
								break;
							}
						}
						if(testOk) {
							if(ad != null && !ad.isShowing()) {
								ad.setTitle(getString(R.string.txt_info));
								ad.setMessage(getString(R.string.txt_test_result_ok));
								ad.show();
							}
						} else {
							if(ad != null && !ad.isShowing()) {
								ad.setTitle(getString(R.string.txt_error));
								ad.setMessage(getString(R.string.txt_test_result_error));
								ad.show();
							}
						}
					} else {
						Intent serverIntent = new Intent(mContext, BluetoothDeviceActivity.class);
						startActivityForResult(serverIntent, BLUETOOTH_DEVICE_RESULT);
					}
				}
				break;
    			
			case MESSAGE_UPDATE_TILE:
				String update_state = msg.getData().getString(UPDATE_TILE);
				// Only retitles an open progress dialog; with pd null the text is dropped.
				if(pd != null) pd.setTitle(update_state);
				break;
				
			// Does the same as MSG_SHOW but reads its text from the DIALOG_TEXT key.
			case DIALOG_SHOW:
				String ds = msg.getData().getString(MainActivity.DIALOG_TEXT);
				
				try {
	    			if(pd != null) pd.dismiss();
	    		} catch (IllegalArgumentException e) {
	    		}
				
				// Shown indeterminate and not cancelable, so only a later message that dismisses
				// pd can close it.
				pd = ProgressDialog.show(MainActivity.this, "", ds, false, false);
				break;
			
			case DIALOG_CLOSE:
				try {
	    			if(pd != null) pd.dismiss();
	    		} catch (IllegalArgumentException e) {
	    		}
				pd = null;
				break;
				
			// Unlike the other result branches, this shows ad without checking isShowing.
			case SCRIPT_COMPLETE: 
				try {
	    			if(pd != null) pd.dismiss();
	    		} catch (IllegalArgumentException e) {
	    		}
				pd = null;
				ad.setTitle("");
				ad.setMessage(getString(R.string.txt_compleate));
				ad.show();
				break;
			
			case MESSAGE_PRINTF:
				String printf = msg.getData().getString(PRINTF);
				// Sends the text back to the service's printf; nothing is shown on screen.
				if(mBluetoothService != null) mBluetoothService.printf(printf);
				break;
						
			// Version 0 means the adapter is not supported. Versions 1 to 26 start a firmware
			// update from the firmware_v027 resource, and 27 or more report the device as already
			// updated. Example: 26 triggers the update, 27 shows txt_updated.
			case MESSAGE_ELM_APP_VER:
				int softwareVer = msg.getData().getInt(TREE_VERSION);
				if((softwareVer != 0) && (softwareVer < 27)) {
					InputStream in_s;
					String inputLine = "";
					String newText = "";
					try {
						in_s = mContext.getResources().openRawResource(R.raw.firmware_v027);
						BufferedReader d = new BufferedReader(new InputStreamReader(in_s));
						do {
							inputLine = d.readLine();
							// readLine strips line terminators, so the lines are joined with no
							// separators into one string.
							if(inputLine != null) newText += inputLine;
						} while(inputLine != null);
						d.close();
					} catch(Exception e) {
						// A read failure leaves this case with no update started and the progress
						// dialog left open.
						break;
					}
					Log.d("MAIN", "start");
					mBluetoothService.UpdateElmAPPFirmware(newText);
				}else {
					if(pd != null) {
						pd.dismiss();
						pd = null;
					}
					if(ad != null && !ad.isShowing()) {
						ad.setTitle(getString(R.string.txt_info));
						if(softwareVer == 0) {
							ad.setMessage(getString(R.string.txt_elm_device_not_supported));
						}else {
							ad.setMessage(getString(R.string.txt_updated));
						}
						ad.show();
					}
				}
				break;
				
			case MESSAGE_ELM_APP_UPDATE_OK:
				if(pd != null) {
					pd.dismiss();
					pd = null;
				}
				if(ad != null && !ad.isShowing()) {
					ad.setTitle(getString(R.string.txt_info));
					ad.setMessage(getString(R.string.txt_updated));
					ad.show();
				}
				break;

			// Closes the progress dialog without showing any message.
			case MESSAGE_ELM_APP_UPDATE_ERROR:
				if(pd != null) {
					pd.dismiss();
					pd = null;
				}
				break;
				
			case MESSAGE_ELM_VERSION_OLD:
				if(pd != null) {
					pd.dismiss();
					pd = null;
				}
				if(ad != null && !ad.isShowing()) {
					ad.setTitle(getString(R.string.txt_info));
					ad.setMessage(getString(R.string.txt_elm_version_old));
					ad.show();
				}
				break;
				
			case BLUETOOTH_STATE_CHANGE:
				switch (msg.arg1) {
				// Posts a tap-to-open notification. It uses R.drawable.ic_launcher as the
				// notification id, the same id that the disconnect, restore, settings and back
				// paths cancel.
				case BLUETOOTH_STATE_CONNECTED:
					try {
		    			if(pd != null) pd.dismiss();
		    		} catch (IllegalArgumentException e) {
		    		}
					
					String ns = mContext.getString(R.string.app_name);
					int icon = R.drawable.ic_launcher;
					PendingIntent mPendingIntent;
					Intent notificationIntent = new Intent(mContext, MainActivity.class);
					mPendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
					
					Notification.Builder builder = new Notification.Builder(mContext);
					builder.setSmallIcon(icon)
							.setContentTitle(ns)
							.setContentText("Device connected")
							.setContentIntent(mPendingIntent)
						;
					Notification n  = builder.getNotification();
					n.flags |= Notification.FLAG_AUTO_CANCEL;
					n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					
					notificationManager.notify(R.drawable.ic_launcher, n);
					// Replays the script saved before the broken connection, re-attaching this
					// handler first so results come back here.
					if(requestReload) {
						requestReload = false;
						Log.d("MAIN", "restarting script");
						if(script != null && script.size() > 0) {
							mBluetoothService.SetAppHandler(mHandler);
							mBluetoothService.Execute(script);
						}
					}
					break;
				case BLUETOOTH_STATE_DISCONNECTED:
					try {
						if(pd != null) pd.dismiss();
					} catch (IllegalArgumentException e) {
					}
					// Clears the service's pending connect request before telling the user, and
					// shows the error alert only while the screen is visible.
					mBluetoothService.RemoveConnectRequest();
					Log.d("MAIN", "remove notification BT ready");					
					notificationManager.cancel(R.drawable.ic_launcher);
					if(isWindowWisible) {
						ad.setTitle(getString(R.string.txt_error));
						ad.setMessage(getString(R.string.txt_bluetooth_error));
						ad.show();
					}
					break;
				// Marks the script for replay, asks the service to reconnect with state 7, and
				// replaces any progress dialog with a non-cancelable "connecting" one until a
				// connected or disconnected message arrives.
				case STATE_RESTORE:
					Log.d("MAIN", "Broken pipe, reconnect BT and reload script");
					requestReload = true;
					Log.d("MAIN", "remove notification BT ready");					
					notificationManager.cancel(R.drawable.ic_launcher);
					mBluetoothService.SetBluetoothTaskState(SERVICE_RECONNECT_BLUETOOTH);
					if(pd != null) {
						pd.dismiss();
						pd = null;
					}
					pd = ProgressDialog.show(MainActivity.this, null ,getString(R.string.txt_connect_bluetooth), false, false);
					break;
					
				case STATE_NOT_CONNECTED:
					if(mBluetoothService != null) {
						// Opens the device picker only if the service also reports no live
						// connection.
						if(!mBluetoothService.isBluetoothConnected()) {
							Intent serverIntent = new Intent(mContext, BluetoothDeviceActivity.class);
							startActivityForResult(serverIntent, BLUETOOTH_DEVICE_RESULT);
						}
					}
					break;
					
				default:
					break;
				}
	    		break;
				
			// MSG_CLOSE and MSG_SHOW are the generic close/open pair for the progress dialog. The
			// timer's autoconnect and the check-adapter button use MSG_SHOW.
			case MainActivity.MSG_CLOSE:
				try {
					if(pd != null) pd.dismiss();
				} catch (IllegalArgumentException e) {
				}
				pd = null;
				break;
				
			case MainActivity.MSG_SHOW:
				String message = msg.getData().getString(MainActivity.MSG_TEXT);
				try {
	    			if(pd != null) pd.dismiss();
	    		} catch (IllegalArgumentException e) {
	    		}
				pd = ProgressDialog.show(MainActivity.this, "", message, false, false);
				break;
				
				default:
					break;
			}
		}
	};
	
	BluetoothAdapter m_BluetoothAdapter = null;
    private Set<BluetoothDevice> pairedDevices;
    /**
     * Parallel arrays: index i holds the name and MAC of the same paired device. They stay null
     * until the timer fills them and are handed to PreferencesActivity from the menu.
     */
    private CharSequence[] btDevNamesList = null;
    private CharSequence[] btDevMacList = null;
    public static final String MSG_TEXT = "msg_text";
	public static final int REQUEST_ENABLE_BT = 3;
	public static final String SCAN_ALL_EXTRA = "scan_all_extra";

	private String btMAC = null;
	private Button search_button;
	private BluetoothFuncs btFuncs = null;
	private boolean RegistrationCompleate = false;
	public static final int MSG_SHOW = 9;
	public static final int MSG_CLOSE = 10;

	/**
	 * mBluetoothService is assigned only here, after binding completes, and reset to null on
	 * disconnection. That is why callers check it for null.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BluetoothService.MyBinder mBinder = (BluetoothService.MyBinder) service;
			mBluetoothService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothService = null;
		}
	};
    
    /**
     * Scheduled every 60 s, but firstTimerFired makes the body run once, on the first run that
     * finds the service bound. It runs on the Timer thread, not the UI thread.
     */
    private TimerTask firstFireTimerFunc = new TimerTask() {
		@Override
		public void run() {
			if(!firstTimerFired) {

					// If the service is not bound yet, the flag stays false and the body is tried
					// again on the next run 60 s later. With the 500 ms start delay, the second
					// try comes at 60.5 s.
					if (mBluetoothService != null) {
						firstTimerFired = true;

						Log.d("MAIN", "[TIMER] check permision bluetooth");
						if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
							Log.d("MAIN", "request enable bluetooth permission");
							// The rationale dialog is built here but shown through runOnUiThread,
							// because this code runs on the Timer thread.
							if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,
									Manifest.permission.BLUETOOTH)) {
								Log.d("MAIN", "shouldShowRequestPermissionRationale Bluetooth permission");
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
								alertBuilder.setCancelable(true);
								alertBuilder.setMessage(getResources().getString(R.string.txt_permision_required_bluetooth));
								alertBuilder.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												ActivityCompat.requestPermissions((Activity) mContext,
														new String[]{Manifest.permission.BLUETOOTH},
														MY_PERMISSIONS_REQUEST_BLUETOOTH);
											}
										});
								runOnUiThread(new Runnable() {
									public void run() {
										alertBuilder.create().show();
									}
								});
							} else {
								ActivityCompat.requestPermissions((Activity) mContext,
										new String[]{Manifest.permission.BLUETOOTH},
										MY_PERMISSIONS_REQUEST_BLUETOOTH);
							}
						}

						Log.d("MAIN", "[TIMER] check permision storage");
						if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							Log.d("MAIN", "request enable storage write permission");
							if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext,
									Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								Log.d("MAIN", "shouldShowRequestPermissionRationale Bluetooth permission");
								AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
								alertBuilder.setCancelable(true);
								alertBuilder.setMessage(getResources().getString(R.string.txt_permision_required_storage));
								alertBuilder.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												ActivityCompat.requestPermissions((Activity) mContext,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
											}
										});
								runOnUiThread(new Runnable() {
									public void run() {
										alertBuilder.create().show();
									}
								});
							} else {
								ActivityCompat.requestPermissions((Activity) mContext,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
							}
						}

						try {
							LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
							// Any exception in this block is swallowed, so a location failure
							// never stops the service setup that follows.
							if (lm != null) {
								// Without a location permission no location is read; the
								// service setup below goes on.
								Location lastLocation = null;
								if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
									lastLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
								}
								if (lastLocation != null) {
									ByteBuffer buffer;
									// wrap shares the field's array, so putDouble fills
									// bufLatitude and bufLongitude in place before they are handed
									// to the service.
									buffer = ByteBuffer.wrap(bufLatitude);
									buffer.putDouble(lastLocation.getLatitude());
									buffer = ByteBuffer.wrap(bufLongitude);
									buffer.putDouble(lastLocation.getLongitude());
									mBluetoothService.SetLocationData(bufLatitude, bufLongitude);
									Log.d("MAIN", "last lat - " + lastLocation.getLatitude());
									Log.d("MAIN", "last lon - " + lastLocation.getLongitude());
								}

							}
						}catch(Exception e) {}

						Log.d("MAIN", "BT available - " + mBluetoothService.isBluetoothAvailable());
						Log.d("MAIN", "BT enabled - " + mBluetoothService.isBluetoothEnabled());

						// Registers the handler, takes the service's MscriptUtils (which the
						// buttons need before they can decrypt scripts), and pushes context,
						// network state and log-upload mode; autoscan is turned off here.
						mBluetoothService.SetAppHandler(mHandler);
						mMscriptUtils = mBluetoothService.GetMscriptUtilsClass();
						mBluetoothService.SetAppContext(mContext);
						mBluetoothService.SetWiFiState(isNetworkAvailable());
						mBluetoothService.SetUploadMode(doUploadLog);
						mBluetoothService.SetAutoscanMode(false);

						// Three outcomes: no adapter only logs; adapter off asks the user to
						// enable it when autoconnect is set, and the result arrives as
						// REQUEST_ENABLE_BT; adapter on sets the UUID, autoconnects and lists
						// paired devices.
						if (mBluetoothService.isBluetoothAvailable()) {
							if (!mBluetoothService.isBluetoothEnabled()) {
								if (mPreferenceUtils.AutoconnectBluetooth()) {
									try {
										Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
										startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
									} catch (Exception e) {
									}
								}
							} else {
								// A stored UUID is reused as is. A malformed stored string makes
								// UUID.fromString throw, which is caught, and the service gets no
								// UUID on this path.
								if(mPreferenceUtils.GetDeviceUUID() != null) {
									try {
										mBluetoothService.SetDeviceUUID(UUID.fromString(mPreferenceUtils.GetDeviceUUID()));
									} catch (Exception e) {
									}
								} else {
									// Fallback MAC, hashed instead if getAddress throws; a null
									// address from getAddress skips the UUID.
									String mac = "11:22:33:44:55:66";
									try {
										mac = mBluetoothService.getAddress();
									} catch(Exception e) {}
									if(mac != null) {
										bluetooth_id = mac.hashCode();
										deviceUuid = new UUID(android_id ^ account_id ^ wifi_id, device_id ^ sim_id ^ bluetooth_id);
										mBluetoothService.SetDeviceUUID(deviceUuid);
										try {
											// The new UUID is saved, so later runs take the stored
											// branch above instead of recomputing.
											mPreferenceUtils.UpdateDeviceUUID(mContext, deviceUuid.toString());
										} catch (Exception e) {}
									}
								}
						    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								if(mPreferenceUtils.AutoconnectBluetooth()) {
									// Autoconnect reads the device MAC from the
									// "prefBluetoothDeviceList" preference. Without one, the
									// device picker opens instead.
									String selected_device = prefs.getString("prefBluetoothDeviceList", null);
									Log.d("MAIN", "autoconnect selected device MAC - " + selected_device);
									if (selected_device != null) {
										mBluetoothService.SetDefaultDevice(selected_device);
										mBluetoothService.SetBluetoothTaskState(SERVICE_CONNECT_BLUETOOTH);
										// The progress dialog is requested through mHandler
										// because this thread cannot touch views.
										Message m = mHandler.obtainMessage(MSG_SHOW);
										Bundle bundle = new Bundle();
										bundle.putString(MSG_TEXT, getString(R.string.txt_connect_bluetooth));
										m.setData(bundle);
										mHandler.sendMessage(m);
									} else {
										Intent serverIntent = new Intent(mContext, BluetoothDeviceActivity.class);
										startActivityForResult(serverIntent, BLUETOOTH_DEVICE_RESULT);
									}
								}

								try {
									pairedDevices = mBluetoothService.GetPairedDevices();
									if(pairedDevices != null) Log.d("MAIN", "num paired bluetooth devices - " + pairedDevices.size());
									if (pairedDevices.size() > 0) {
										int index = 0;
										// Both arrays are sized to the set, and index walks the
										// set once, so names and MACs stay paired by position.
										btDevNamesList = new CharSequence[pairedDevices.size()];
										btDevMacList = new CharSequence[pairedDevices.size()];
										for (BluetoothDevice device : pairedDevices) {
											btDevNamesList[index] = device.getName();
											btDevMacList[index] = device.getAddress();
											index++;
										}
									}
								} catch (Exception e) {
								}
							}
						} else {
							Log.d("MAIN", "should be alert dialog");
						}
				}
			}
		}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mContext = this;
		isWindowWisible = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        actionBar = getActionBar();
        actionBar.setTitle("VW-AUDI");
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

    	notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
		// The identity parts are set only on a fresh start; after a recreate with saved state they
		// keep their default 0.
		if (savedInstanceState == null) {
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            android_id = androidId.hashCode(); 
			device_id = 1431181527;
			sim_id = 0x0;
			WifiManager wifiManager = (WifiManager) mContext.getSystemService(WIFI_SERVICE);
			if(wifiManager != null) {
				wifi_id = -1803713894;
			}
        	
        }
		
		try {
			key_strm = mContext.getResources().openRawResource(R.raw.pubkey);
			// The array is sized from available() and filled by a single read call. Any exception,
			// including an index error when fewer than nine bytes were read, is caught and leaves
			// pubKeyBytes as it stood.
			pubKeyBytes = new byte[key_strm.available()];
		    key_strm.read(pubKeyBytes);
		    key_strm.close();
			pubKeyBytes[8] = 42;
		} catch (Exception e) {
		}

		// Both helpers get mHandler, so their messages are handled by the same switch as the
		// service's.
		mVAGUtils = new VAGUtils(this, mHandler);
		
		mDTCUtils = new DTCUtils(this, mHandler, pubKeyBytes);
		
		script = new ArrayList<String>();
		
		run_button = (Button)findViewById(R.id.button2);
		run_button.setText(R.string.txt_button_run);
		run_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Loads script_clear_all. The do-while adds the final null from readLine too, so a
				// three-line script gives a list of size 4 whose last entry is null.
				script.clear();
				scanAll = false; 
				try {
					InputStream in_s = mContext.getResources().openRawResource(R.raw.script_clear_all);
					plain_data_out = mMscriptUtils.DecryptFile(in_s, pubKeyBytes);
					ByteArrayInputStream bais = new ByteArrayInputStream(plain_data_out);
					BufferedReader d = new BufferedReader(new InputStreamReader(bais));
					String inputLine = "";
					do {
						inputLine = d.readLine();
						script.add(inputLine);
					} while(inputLine != null);
				} catch(Exception e) {}
				
				// Runs only when the service is bound and Bluetooth is on; otherwise the click has
				// no visible effect.
				if(script.size() > 0 && mBluetoothService != null) {
					Log.d("MAIN", "mBluetoothService.isBluetoothEnabled() - " + mBluetoothService.isBluetoothEnabled());
					if(mBluetoothService.isBluetoothEnabled()) {
						mBluetoothService.SetAppHandler(mHandler);
						mBluetoothService.Execute(script);
					}
				}
			}
		});

		zgw_list_button = (Button)findViewById(R.id.btnEcuList);
		zgw_list_button.setText(R.string.txt_read_zgw_list);
		zgw_list_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				script.clear();
				// Loads read_zgw_list with scanAll false, so the ECU list opens without
				// SCAN_ALL_EXTRA.
				scanAll = false; 
				try {
					InputStream in_s = mContext.getResources().openRawResource(R.raw.read_zgw_list);
					plain_data_out = mMscriptUtils.DecryptFile(in_s, pubKeyBytes);
					ByteArrayInputStream bais = new ByteArrayInputStream(plain_data_out);
					BufferedReader d = new BufferedReader(new InputStreamReader(bais));
					String inputLine = "";
					do {
						inputLine = d.readLine();
						script.add(inputLine);
					} while(inputLine != null);
				} catch(Exception e) {}
				
				if(script.size() > 0 && mBluetoothService != null) {
	            	if(mBluetoothService.isBluetoothEnabled()) {
						mBluetoothService.SetAppHandler(mHandler);
						mBluetoothService.Execute(script);
	            	}
				}
			}
		});

		scan_all_button = (Button)findViewById(R.id.btnScanAll);
		scan_all_button.setText(R.string.txt_button_scan_all);
		scan_all_button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Loads the same read_zgw_list script as the ZGW button but sets scanAll and the
				// service's autoscan mode. Only the timer setup sets autoscan back to false; the
				// other two buttons leave it as it is.
				script.clear();
				try {
					InputStream in_s = mContext.getResources().openRawResource(R.raw.read_zgw_list);
					plain_data_out = mMscriptUtils.DecryptFile(in_s, pubKeyBytes);
					ByteArrayInputStream bais = new ByteArrayInputStream(plain_data_out);
					BufferedReader d = new BufferedReader(new InputStreamReader(bais));
					String inputLine = "";
					do {
						inputLine = d.readLine();
						script.add(inputLine);
					} while(inputLine != null);
				} catch(Exception e) {
					Log.d("MAIN", "exception while reading - " + e);
				}
				
				if(script.size() > 0) {
					scanAll = true;
					if(mBluetoothService != null) {
						if(mBluetoothService.isBluetoothEnabled()) {
							mBluetoothService.SetAutoscanMode(true);
				            mBluetoothService.SetAppHandler(mHandler);
							mBluetoothService.Execute(script);
		            	} else {
		            		Log.d("MAIN", "isBluetoothEnabled = false");
		            	}
					}
				} else {
					Log.d("MAIN", "script.size() = 0");
				}
			}
		});

		Button button_check_elm = (Button) findViewById(R.id.btnCheckElm);
		button_check_elm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("MAIN", "checking adapter");
				if(mBluetoothService != null) {
	            	// Opens a non-cancelable progress dialog before starting the check; it stays
	            	// until a message that dismisses pd arrives.
	            	if(mBluetoothService.isBluetoothEnabled()) {
	        			Message m = mHandler.obtainMessage(MSG_SHOW);
	        			Bundle bundle = new Bundle();
	        			bundle.putString(MSG_TEXT, getResources().getString(R.string.txt_button_checking_elm));
	        			m.setData(bundle);
	        			mHandler.sendMessage(m);
	        			mBluetoothService.SetAppHandler(mHandler);
	        			mBluetoothService.checkElmAdapter();
	            	}
				}
				
			}
		});

		// The single OK button only dismisses, so the reused dialog can be shown again later.
		ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(true);
		ad.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		mPreferenceUtils = new PreferenceUtils(MainActivity.this);
		Log.d("MAIN", "Fire Timer");
	    checkTimer = new Timer("checkTimer");
	    // First run after 500 ms, then every 60 s until onDestroy cancels the timer.
	    checkTimer.scheduleAtFixedRate(firstFireTimerFunc, 500, 60000);

		Intent intent = new Intent(this, BluetoothService.class);
		bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

		// onServiceConnected is delivered later on the main thread, so mBluetoothService is still
		// null here and this branch runs on each onCreate, starting the service so it outlives the
		// binding.
		if(mBluetoothService == null) {
			Log.d("MAIN", "service not running start");
			startService(intent);
			bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
		}
		
		doUploadLog = mPreferenceUtils.UploadLog();

		// Without autoconnect the device picker always opens. With autoconnect it opens only when
		// the saved MAC is missing or contains "11 22 33 44 55 66"; otherwise the timer's
		// autoconnect takes over.
		if(!mPreferenceUtils.AutoconnectBluetooth()) {
			Intent serverIntent = new Intent(mContext, BluetoothDeviceActivity.class);
			startActivityForResult(serverIntent, BLUETOOTH_DEVICE_RESULT);
		} else {
			String mac = mPreferenceUtils.GetBluetoothDeviceMac();
			Log.d("MAIN", "autoconnect  device MAC - " + mac);
			if(mac != null) {
				if(mac.contains("11 22 33 44 55 66")) {
					Intent serverIntent = new Intent(mContext, BluetoothDeviceActivity.class);
					startActivityForResult(serverIntent, BLUETOOTH_DEVICE_RESULT);
				}
			} else {
				Intent serverIntent = new Intent(mContext, BluetoothDeviceActivity.class);
				startActivityForResult(serverIntent, BLUETOOTH_DEVICE_RESULT);
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

	private ActionBar actionBar;
	private NotificationManager notificationManager;

	@Override
	public void onBackPressed() {
		// Removes the "connected" notification before leaving the screen.
		notificationManager.cancel(R.drawable.ic_launcher);
		super.onBackPressed();
	}
	
    @Override
    protected void onResume() {
		Log.d("MAIN", "onResume");
		// Re-attaches this activity's handler and context to the bound service and refreshes
		// mMscriptUtils; before the first binding this is skipped.
		if(mBluetoothService != null) {
	        mBluetoothService.SetAppHandler(mHandler);
			mBluetoothService.SetAppContext(mContext);
			mMscriptUtils = mBluetoothService.GetMscriptUtilsClass();
		}
		isWindowWisible = true;
		super.onResume();
    }
	
    @Override
    protected void onPause() {
		Log.d("MAIN", "onPause");
		isWindowWisible = false;
		super.onPause();
    }
	
	@Override
	protected void onDestroy() {
			Log.d("MAIN", "onDestroy");
			isWindowWisible = false;
			
		// Stops the timer first so its body cannot run against a stopped service, then resets the
		// service task state to 0, stops the service and unbinds.
		checkTimer.cancel();
		if(mBluetoothService != null) {
	        mBluetoothService.ServiceStop();
	        mBluetoothService.SetBluetoothTaskState(0);
		}
        stopService(new Intent(getBaseContext(), BluetoothService.class));	
        if(mServiceConnection != null) {
        	unbindService(mServiceConnection);
        }
		
		super.onDestroy();
	}
	
  	/**
  	 * True for any connected active network, not only WiFi, even though the result is passed to
  	 * SetWiFiState.
  	 */
  	private boolean isNetworkAvailable() {
  	    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
  	    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
  	    if (activeNetwork != null && activeNetwork.isConnected()) {
  	        return true;
  	    }
  	    return false;
  	}
	  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
          case MY_PERMISSIONS_REQUEST_BLUETOOTH: {
              if (grantResults.length > 0 
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  Log.d("MAIN", "permission granted bluetooth");
              }
              break;
          }
          // After the location answer, this branch goes on to request storage permission, with the
          // same rationale dialog as the timer but shown directly, since this callback runs on the
          // UI thread.
          case MY_PERMISSIONS_REQUEST_LOCATION: {
              if (grantResults.length > 0 
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  Log.d("MAIN", "permission granted location");
              }

				Log.d("MAIN", "check permision storage write");
				if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
					Log.d("MAIN", "request enable storage write permission");
					if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						Log.d("MAIN", "shouldShowRequestPermissionRationale storage write permission");
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mContext);
						alertBuilder.setCancelable(true);
						alertBuilder.setMessage(getResources().getString(R.string.txt_permision_required_storage));
						alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
							}
						});
						alertBuilder.create().show();
					} else {
						ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
					}
				}
              break;
          }

          case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
              if (grantResults.length > 0 
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  Log.d("MAIN", "permission granted write storage");
              }
              break;
          }
      }
  }
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
		if (itemId == R.id.menu_settings) {
			Intent setting_intent = new Intent(this, PreferencesActivity.class);
			// Passes the paired-device arrays, which are null if the timer never filled them.
			setting_intent.putExtra("btDevNameList", btDevNamesList);
			setting_intent.putExtra("btDevMacList", btDevMacList);
		    startActivityForResult(setting_intent, RESULT_SETTINGS);
			return true;
	    } else if (itemId == R.id.menu_send_raport) {
	    	// Opens a share chooser for an email report with the log file attached through the
	    	// app's content provider URI.
	    	Intent mail = new Intent(Intent.ACTION_SEND);
	    	mail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});      
	    	mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_problem_email));
	    	mail.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_car_details));
	    	mail.setType("application/xml");
	    	Uri uri = Uri.parse("content://com.bluetooth.vagerasedtcall.LocalFileContentProvider/log.txt");
    		mail.putExtra(Intent.EXTRA_STREAM, uri);

	    	startActivity(Intent.createChooser(mail, getString(R.string.txt_send_log)));
	    	return true;
	    } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extras;
    
        switch(requestCode) {
	       	 // After the user enables Bluetooth, the UUID is recomputed from the adapter address
	       	 // but, unlike the timer path, not saved. Then the saved MAC is reconnected with state
	       	 // 7, or the device picker opens.
	       	 case REQUEST_ENABLE_BT:
 	            // When the request to enable Bluetooth returns
				Log.d("MAIN", "Bluetooth enable result - " + resultCode);
 	            if (resultCode == Activity.RESULT_OK) {
	            	if(mBluetoothService != null) {
	            		String mac = mBluetoothService.getAddress();
	            		if(mac != null) {
	    					bluetooth_id = mac.hashCode();
	    					deviceUuid = new UUID(android_id ^ account_id ^ wifi_id, device_id ^ sim_id ^ bluetooth_id);
	    					mBluetoothService.SetDeviceUUID(deviceUuid);
	            		}
	            	}
					if(mPreferenceUtils.AutoconnectBluetooth()) {
						String mac = mPreferenceUtils.GetBluetoothDeviceMac();
						if(mac != null) {
							mBluetoothService.SetDefaultDevice(mac);
							mBluetoothService.SetBluetoothTaskState(SERVICE_RECONNECT_BLUETOOTH);
							pd = ProgressDialog.show(MainActivity.this, null ,getString(R.string.txt_connect_bluetooth), false, false);
						} else {
							Intent serverIntent = new Intent(mContext, BluetoothDeviceActivity.class);
							startActivityForResult(serverIntent, BLUETOOTH_DEVICE_RESULT);
						}
					} else {
						Intent serverIntent = new Intent(mContext, BluetoothDeviceActivity.class);
						startActivityForResult(serverIntent, BLUETOOTH_DEVICE_RESULT);
					}
 	            } else {
 	            	// A refused enable request only shows an error; no retry is made.
 	            	ad.setTitle("Error");
 	            	ad.setMessage(getString(R.string.txt_bluetooth_disabled));
 	            	ad.show();
 	            }
	            
	            break;
           
    		case RESULT_SETTINGS:
    			// Acts on the settings result only when no device is connected: a saved MAC is
    			// reconnected, and a missing one or one containing "11 22 33 44 55 66" opens the
    			// device picker.
    			if(mBluetoothService != null && !mBluetoothService.isBluetoothConnected()) {
    				notificationManager.cancel(R.drawable.ic_launcher);
    				String mac = mPreferenceUtils.GetBluetoothDeviceMac();
    				Log.d("MAIN", "selected device MAC - " + mac);
    				if(mac != null) {
    					if(!mac.contains("11 22 33 44 55 66")) {
    						mBluetoothService.SetDefaultDevice(mac);
    						mBluetoothService.SetBluetoothTaskState(SERVICE_RECONNECT_BLUETOOTH);
    						pd = ProgressDialog.show(MainActivity.this, null ,getString(R.string.txt_connect_bluetooth), false, false);
    					} else {
    						Intent serverIntent = new Intent(mContext, BluetoothDeviceActivity.class);
    						startActivityForResult(serverIntent, BLUETOOTH_DEVICE_RESULT);
    					}
    				} else {
    					Intent serverIntent = new Intent(mContext, BluetoothDeviceActivity.class);
    					startActivityForResult(serverIntent, BLUETOOTH_DEVICE_RESULT);
    				}
    			}
    			break;

    		case BLUETOOTH_DEVICE_RESULT:
		        // A cancelled picker returns no data and changes nothing; a returned address
		        // containing "11 22 33 44 55 66" is also ignored, with no dialog.
		        extras = (data != null) ? data.getExtras() : null;
				if(extras != null) {
			        String s_address = extras.getString(EXTRA_DEVICE_ADDRESS);
			        Log.d("MAIN", "selected device returned MAC - " + s_address);
			        if(s_address != null) {
				        if(mBluetoothService != null) {
				        	if(!s_address.contains("11 22 33 44 55 66")) {
				        		mBluetoothService.SetDefaultDevice(s_address);
					            // Uses the connect state 2, not the reconnect state 7 used by the
					            // settings and enable-Bluetooth paths.
					            mBluetoothService.SetBluetoothTaskState(SERVICE_CONNECT_BLUETOOTH);
								pd = ProgressDialog.show(MainActivity.this, null ,getString(R.string.txt_connect_bluetooth), false, false);
				        	}
				        }
			        }
		        }
	    		break;
				
			default:
				break;
        }
    }

	public static final String DIALOG_TEXT = "dialog_text";
	  
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
