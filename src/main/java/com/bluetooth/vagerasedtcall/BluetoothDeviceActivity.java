/*
 * Lets the user pick a Bluetooth device and returns its MAC address to the calling activity as the
 * result. onCreate asks for the missing Bluetooth, location and storage permissions, fills one
 * list with bonded devices and wires a search button that starts discovery. The broadcast receiver
 * adds discovered unbonded devices to the same list and closes the search dialog when discovery
 * ends. A tap on a row stores its address in selectedMAC, and onBackPressed cancels discovery and
 * returns that address under EXTRA_DEVICE_ADDRESS, while onActivityResult reloads the bonded list
 * after the enable-Bluetooth screen or a granted connect permission.
 */
package com.bluetooth.vagerasedtcall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothDeviceActivity extends Activity {

	/**
	 * Backs pairedListView and holds every row shown, bonded rows first and then discovered ones;
	 * the click listener and the receiver look rows up in it by position.
	 */
	private CustomArrayAdapter   mPairedDevicesArrayAdapter;
	/**
	 * Initial data handed to the adapter constructor in onCreate.
	 */
	private List<ItemStruct>     items_list = new ArrayList<ItemStruct>();
	/**
	 * Bonded devices only. The search button rebuilds the adapter from this list, and
	 * onRequestPermissionsResult takes an empty list as the sign that the bonded devices still
	 * have to be read.
	 */
	private List<ItemStruct>     bound_items_list = new ArrayList<ItemStruct>();
	private CustomArrayAdapter   mBoundedDevicesArrayAdapter = null;

	private BluetoothAdapter     mBluetoothAdapter;
	private ListView             pairedListView;
	private ListView             newDevicesListView;
	private ItemStruct           simple_item;
	/**
	 * Parallel to btDevMacList: index i holds the name and address of the same bonded device. Both
	 * arrays are rebuilt at the size of the bonded set on each read, and stay null while no bonded
	 * device has been read.
	 */
	private CharSequence[]       btDevNamesList = null;
	private CharSequence[]       btDevMacList = null;
	/**
	 * Intent extra key under which onBackPressed returns the chosen address.
	 */
	public static String         EXTRA_DEVICE_ADDRESS = "device_address";
	private Context		         mContext;
	/**
	 * One error dialog shared by every error path; each caller sets the title and message just
	 * before show, so the latest call decides the text.
	 */
	private AlertDialog          alertDialog;
	private Button               search_button;
	/**
	 * Shown while discovery runs. It is closed by its Stop button or by the discovery-finished
	 * broadcast.
	 */
	private ProgressDialog       searchDialog;
	/**
	 * Request code of the enable-Bluetooth screen. onRequestPermissionsResult passes it too, to
	 * reuse the bonded-list reload in onActivityResult.
	 */
	public static final int REQUEST_ENABLE_BT = 3;

	private ProgressDialog progressDialog = null;

	/**
	 * Stays null until a row is tapped; onBackPressed reads it.
	 */
	private String       selectedMAC = null;

	// Request codes for permissions
	private final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 0x01;
	/**
	 * A result under this code starts the storage request, so location and storage are asked one
	 * after the other.
	 */
	private final int MY_PERMISSIONS_REQUEST_LOCATION = 0x02;
	private final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 0x03;

	/**
	 * Order matters here: the dialogs are built before any path can show them, the list views and
	 * receivers are set up before the bonded devices are read, and the batched permission request
	 * goes last so that every queued permission is in it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_device_main);

		//keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The inner listeners use this reference wherever the permission calls need the Activity.
		mContext = this;
		//init dialog after setContentView
		alertDialog = new AlertDialog.Builder(this).create();
		// Cancelable, so the back key closes an error without pressing OK.
		alertDialog.setCancelable(true);
		alertDialog.setButton("OK",new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		searchDialog = new ProgressDialog(this);
		searchDialog.setMessage(getString(R.string.txt_finding_bluetooth));
		// Not cancelable, so the dialog closes only through Stop or the discovery-finished
		// broadcast, which keeps it in step with discovery.
		searchDialog.setCancelable(false);
		searchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// mBluetoothAdapter is null when no adapter was found in onCreate. The permission
				// check below only logs, the cancel is still tried, and any exception from it is
				// ignored.
				if (mBluetoothAdapter != null) {
					if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
						Log.d("MAIN", "BLUETOOTH SCAN permision not enabled");
					}
					try {
						if (mBluetoothAdapter.isDiscovering())
							mBluetoothAdapter.cancelDiscovery(); //stop discovery
					} catch (Exception e) {
					}
				}
				dialog.dismiss();
			}
		});

		// Request for permision
		// The permissions asked without a rationale go into one request at the end of onCreate,
		// since the platform shows only one request at a time and cancels the others.
		List<String> missing = new ArrayList<String>();

		//BLUETOOTH
		Log.d("MAIN", "check permision bluetooth");
		// Each permission is handled the same way: if granted, nothing happens; if a rationale
		// should be shown, a dialog explains it and its Yes button sends a request for that one
		// permission; otherwise the permission is queued in missing.
		int permision = ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH);
		if (permision != PackageManager.PERMISSION_GRANTED) {
			Log.d("MAIN", "request enable bluetooth permission");
			// The platform returns true here only when the user has already denied the permission
			// once and can still be asked again.
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,Manifest.permission.BLUETOOTH)) {
				Log.d("MAIN", "shouldShowRequestPermissionRationale Bluetooth permission");
				AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
				builder.setCancelable(true);
				builder.setMessage(this.getResources().getString(R.string.txt_permision_required_bluetooth));
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Every Bluetooth permission uses MY_PERMISSIONS_REQUEST_BLUETOOTH, so
						// onRequestPermissionsResult cannot tell which one was answered. It only
						// logs the first result.
						ActivityCompat.requestPermissions((Activity)mContext,
								new String[]{Manifest.permission.BLUETOOTH},
								MY_PERMISSIONS_REQUEST_BLUETOOTH);
					}
				});
				// A failure to show the dialog is ignored so that onCreate carries on.
				try{ builder.create().show(); } catch (Exception e){}
			} else {
				missing.add(Manifest.permission.BLUETOOTH);
			}
		}

		//BLUETOOTH_CONNECT
		Log.d("MAIN", "check permision bluetooth connect");
		// Same pattern for the connect permission, which getBondedDevices needs on newer platform
		// levels.
		permision = ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT);
		if ( permision != PackageManager.PERMISSION_GRANTED) {
			Log.d("MAIN", "request enable bluetooth permission");
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.BLUETOOTH_CONNECT)) {
				Log.d("MAIN", "shouldShowRequestPermissionRationale Bluetooth permission");
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setCancelable(true);
				builder.setMessage(this.getResources().getString(R.string.txt_permision_required_bluetooth));
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions((Activity) mContext,
								new String[]{Manifest.permission.BLUETOOTH_CONNECT},
								MY_PERMISSIONS_REQUEST_BLUETOOTH);
					}
				});
				try {
					builder.create().show();
				} catch (Exception e) {
				}
			} else {
				missing.add(Manifest.permission.BLUETOOTH_CONNECT);
			}
		}

		//BLUETOOTH_SCAN
		Log.d("MAIN", "check permision bluetooth scan");
		// Same pattern for the scan permission, which starting and cancelling discovery need on
		// newer platform levels.
		permision = ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN);
		if ( permision != PackageManager.PERMISSION_GRANTED) {
			Log.d("MAIN", "request enable bluetooth permission");
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.BLUETOOTH_SCAN)) {
				Log.d("MAIN", "shouldShowRequestPermissionRationale Bluetooth permission");
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setCancelable(true);
				builder.setMessage(this.getResources().getString(R.string.txt_permision_required_bluetooth));
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions((Activity) mContext,
								new String[]{Manifest.permission.BLUETOOTH_SCAN},
								MY_PERMISSIONS_REQUEST_BLUETOOTH);
					}
				});
				try {
					builder.create().show();
				} catch (Exception e) {
				}
			} else {
				missing.add(Manifest.permission.BLUETOOTH_SCAN);
			}
		}

		//LOCATION PERMISSION
		Log.d("MAIN", "check permision location");
		// Same pattern for fine location; its rationale dialog sends its request under the
		// location code, so that answer is followed by the storage request.
		permision = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
		if ( permision != PackageManager.PERMISSION_GRANTED) {
			Log.d("MAIN", "request enable location permission");
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,Manifest.permission.ACCESS_FINE_LOCATION)) {
				Log.d("MAIN", "shouldShowRequestPermissionRationale location permission");
				AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
				builder.setCancelable(true);
				builder.setMessage(this.getResources().getString(R.string.txt_permision_required_location));
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions((Activity)mContext,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								MY_PERMISSIONS_REQUEST_LOCATION);
					}
				});
				try{ builder.create().show(); } catch (Exception e){}
			} else {
				missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
		}

		//clear list
		bound_items_list.clear();

		//Initialize array adapter for bonded devices
		pairedListView = (ListView) findViewById(R.id.rlistView1);
		newDevicesListView = (ListView) findViewById(R.id.rlistView2);

		// Rows use the R.layout.item layout.
		mPairedDevicesArrayAdapter = new CustomArrayAdapter(this, R.layout.item, items_list);

		pairedListView.setAdapter(mPairedDevicesArrayAdapter);

		// The item click listener is attached to pairedListView, the only list that gets an
		// adapter.
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// One receiver handles both actions. The single unregisterReceiver call in onDestroy
		// removes it for both filters.
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		//Get local bluetooth adapter
		try {
			// getDefaultAdapter returns null on a device without Bluetooth. isEnabled then throws
			// a NullPointerException, the generic catch below shows the not-supported error, and
			// mBluetoothAdapter stays null, which later paths check for.
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            //If bluetooth is not enabled, show a system dialog requesting
            //to be enabled
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The answer comes back through onActivityResult under REQUEST_ENABLE_BT, which
				// reads the bonded devices at that point.
				startActivityForResult(enableBT, REQUEST_ENABLE_BT);
			} else {
				//List bonded devices on created
				Set<BluetoothDevice> paired_devices = mBluetoothAdapter.getBondedDevices();

				// With no bonded devices the arrays stay null and both lists stay empty.
				if (paired_devices.size() > 0) {
					btDevNamesList = new CharSequence[paired_devices.size()];
					btDevMacList = new CharSequence[paired_devices.size()];
					int i = 0;
					// Loop through paired devices
					for (BluetoothDevice device : paired_devices) {
						// Add the name and address to an array adapter to show in a ListView
						simple_item = new ItemStruct(device.getName(), device.getAddress(), "id");
						// No row starts out selected.
						simple_item.checked = false;
						mPairedDevicesArrayAdapter.add(simple_item);
						// Each bonded item goes into both the adapter and bound_items_list, so a
						// later search can put it back after clearing the adapter.
						bound_items_list.add(simple_item);
						btDevNamesList[i] = device.getName();
						btDevMacList[i] = device.getAddress();
						i++;
					}
				}
			}
		} catch (SecurityException e) {
			// getBondedDevices throws this when the connect permission is missing.
			// bound_items_list stays empty, which is what lets a later grant reload it; this catch
			// has to come before the generic one.
			Log.d("MAIN", "BLUETOOTH CONNECT permision not enabled");
			alertDialog.setTitle(getString(R.string.txt_error));
			alertDialog.setMessage(getString(R.string.txt_permision_required_bluetooth));
			alertDialog.show();
		} catch (Exception e) {
			// Any other failure, such as the null adapter above, is reported as Bluetooth not
			// supported.
			Log.d("MAIN", "posible run on emulator exception");
			alertDialog.setTitle(getString(R.string.txt_error));
			alertDialog.setMessage(getString(R.string.txt_bluetooth_notsuported));
			alertDialog.show();
		}


		search_button = (Button) findViewById(R.id.find_bluetooth);
		search_button.setText(R.string.txt_button_search);
		search_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//bluetooth searching button clicked
				//clear list of found devices
				if (mPairedDevicesArrayAdapter != null) {
					// The adapter is cleared and refilled with bonded items only. Example: 2
					// bonded rows plus 3 found rows become the 2 bonded rows before the new scan
					// starts.
					mPairedDevicesArrayAdapter.clear();
					//add bonded devices
					for (int i = 0; i < bound_items_list.size(); i++) {
						mPairedDevicesArrayAdapter.add(bound_items_list.get(i));
					}
				}

				if (mBluetoothAdapter != null) {
					// The permission request is asynchronous: the code does not wait for the
					// answer and goes straight on to the discovery attempt below, whose exceptions
					// are caught and ignored.
					if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
						Log.d("MAIN", "BLUETOOTH SCAN permision not enabled");
						if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, Manifest.permission.BLUETOOTH_SCAN)) {
							Log.d("MAIN", "shouldShowRequestPermissionRationale Bluetooth permission");
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setCancelable(true);
							builder.setMessage(getResources().getString(R.string.txt_permision_required_bluetooth));
							builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions((Activity) mContext,
											new String[]{Manifest.permission.BLUETOOTH_SCAN},
											MY_PERMISSIONS_REQUEST_BLUETOOTH);
								}
							});
							try {
								builder.create().show();
							} catch (Exception e) {
							}
						} else {
							ActivityCompat.requestPermissions((Activity) mContext,
									new String[]{Manifest.permission.BLUETOOTH_SCAN},
									MY_PERMISSIONS_REQUEST_BLUETOOTH);
						}
					}
					//start searching
					try {
						//stop first
						if (mBluetoothAdapter.isDiscovering())
							mBluetoothAdapter.cancelDiscovery(); //stop discovery

						// Any running discovery is cancelled first so that the scan starts over.
						// The search dialog appears only when discovery was started; if Bluetooth
						// is off, the error dialog is shown instead.
						if (mBluetoothAdapter.isEnabled()) {
							//start disovery
							Log.d("MAIN", "starting discovery");
							// Discovery runs in the background: each device arrives at mReceiver
							// as ACTION_FOUND, and ACTION_DISCOVERY_FINISHED closes searchDialog.
							mBluetoothAdapter.startDiscovery();

							searchDialog.show();
						} else {
							alertDialog.setTitle(getString(R.string.txt_error));
							alertDialog.setMessage(getString(R.string.txt_bluetooth_disabled));
							alertDialog.show();
						}
					} catch (Exception e) {

					}
				} else {
					// A null adapter means none was found in onCreate.
					alertDialog.setTitle(getString(R.string.txt_error));
					alertDialog.setMessage(getString(R.string.txt_bluetooth_notsuported));
					alertDialog.show();
				}
			}
		});

		//WRITE STORAGE PERMISSION
		Log.d("MAIN", "check permision storage");
		// Storage is checked after the button is set up but before the batched request, so a
		// missing storage permission joins that same request.
		permision = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if ( permision != PackageManager.PERMISSION_GRANTED) {
			Log.d("MAIN", "request enable storage write permission");
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Log.d("MAIN", "shouldShowRequestPermissionRationale Bluetooth permission");
				AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
				builder.setCancelable(true);
				builder.setMessage(this.getResources().getString(R.string.txt_permision_required_storage));
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions((Activity)mContext,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
					}
				});
				try{ builder.create().show(); } catch (Exception e){}
			} else {
				missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
		// All queued permissions go into one request under the Bluetooth code. Its answer
		// therefore always reaches the MY_PERMISSIONS_REQUEST_BLUETOOTH case: if location and
		// connect are both queued, the location case does not run and storage is not requested
		// again from there.
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions((Activity)mContext, missing.toArray(new String[0]),
					MY_PERMISSIONS_REQUEST_BLUETOOTH);
		}

	}


	/**
	 * Dispatches on the request code. The grant results are only logged; what follows is decided
	 * by checking the permissions again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// This case also receives the answer to the batched request from onCreate.
			case MY_PERMISSIONS_REQUEST_BLUETOOTH: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("MAIN", "permission granted bluetooth");
				}
				// The bonded list read in onCreate failed while the connect permission was
				// missing: read it now that it is granted.
				if (bound_items_list.isEmpty() && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
					onActivityResult(REQUEST_ENABLE_BT, Activity.RESULT_OK, null);
				break;
			}
			// After any location answer, granted or not, the storage permission is checked, and a
			// request for it is sent if it is still missing.
			case MY_PERMISSIONS_REQUEST_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("MAIN", "permission granted location");
				}
				Log.d("MAIN", "check permision storage write");
				// The permission is checked again because the location answer says nothing about
				// storage.
				boolean permission_enabled = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
				if ( !permission_enabled ) {
					Log.d("MAIN", "request enable storage write permission");
					if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						Log.d("MAIN", "shouldShowRequestPermissionRationale storage write permission");
						AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
						builder.setCancelable(true);
						builder.setMessage(this.getResources().getString(R.string.txt_permision_required_storage));
						builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ActivityCompat.requestPermissions((Activity)mContext,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
							}
						});
						// When the rationale applies, the request is sent only after the user
						// presses Yes.
						builder.create().show();
					} else {
						ActivityCompat.requestPermissions((Activity)mContext,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
					}
				}
				break;
			}
			// Only logs the result.
			case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d("MAIN", "permission granted write storage");
				}
				break;
			}
		}
	}


	/**
	 * Handles both the system enable-Bluetooth screen and the direct call from
	 * onRequestPermissionsResult, which passes RESULT_OK and null data; data is not read.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					try {
						// The adapter is fetched again, since it can still be null from onCreate;
						// any exception is ignored.
						mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					} catch (Exception e) {
					}
					// getBondedDevices needs BLUETOOTH_CONNECT on newer platform levels. Without
					// it the method returns early and shows an error instead of an empty list.
					// Older levels have no such permission and report it as not granted.
					int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
					// Returning here leaves bound_items_list as it was, so an empty list keeps
					// triggering the reload when the permission is granted later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && permission != PackageManager.PERMISSION_GRANTED) {
						Log.d("MAIN", "BLUETOOTH CONNECT permision not enabled");
						alertDialog.setTitle(getString(R.string.txt_error));
						alertDialog.setMessage(getString(R.string.txt_permision_required_bluetooth));
						alertDialog.show();
						return;
					}
					// Stays null if getBondedDevices throws, and then nothing is changed.
					Set<BluetoothDevice> paired_devices = null;
					try {
						paired_devices = mBluetoothAdapter.getBondedDevices();
					} catch (Exception e) {
					}

					// An empty or unreadable bonded set leaves both the lists and the arrays
					// unchanged.
					if (paired_devices != null && paired_devices.size() > 0) {
						btDevNamesList = new CharSequence[paired_devices.size()];
						btDevMacList = new CharSequence[paired_devices.size()];
						int i = 0;

						//clear list
						bound_items_list.clear();
						//add new bonded devices
						// Loop through paired devices
						for (BluetoothDevice device : paired_devices) {
							// Add the name and address to an array adapter to show in a ListView
							simple_item = new ItemStruct(device.getName(), device.getAddress(), "id");
							// Only bound_items_list is cleared before this loop; rows already in
							// the adapter stay, and the bonded rows are appended after them.
							mPairedDevicesArrayAdapter.add(simple_item);
							bound_items_list.add(simple_item);
							btDevNamesList[i] = device.getName();
							btDevMacList[i] = device.getAddress();
							i++;

						}
					}
					break;
				// Covers RESULT_CANCELED and every other result code.
				default:
					//User did not enable Bluetooth or an error occured
					alertDialog.setTitle("Error");
					alertDialog.setMessage(getString(R.string.txt_bluetooth_disabled));
					alertDialog.show();
					break;
			}
		}
	}

	/**
	 * Back is how the user confirms a choice: it cancels discovery, puts the address into the
	 * result and finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		Log.d("MAIN", "BluetoothDeviceActivity - onBackPressed");

		if (mBluetoothAdapter != null) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				Log.d("MAIN", "BLUETOOTH SCAN permision not enabled");
			}
			try {
				mBluetoothAdapter.cancelDiscovery();
			} catch (Exception e){}
		}
		Intent returnIntent = new Intent();
		// If no row was tapped, this fixed string is returned, so the caller always gets RESULT_OK
		// with an address extra.
		if ( selectedMAC == null ) selectedMAC = "11 22 33 44 55 66";
		if ( selectedMAC != null ) {
			returnIntent.putExtra(EXTRA_DEVICE_ADDRESS, selectedMAC);
		}
		setResult(Activity.RESULT_OK, returnIntent);


		finish();

		super.onBackPressed();
	}

	/**
	 * Unregisters the receiver that onCreate registered for both actions.
	 */
	@Override
	protected void onDestroy() {
		// Unregister broadcast listeners
		this.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	// The on-click listener for all devices in the ListViews
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {

		// Marks the tapped row as the chosen device, records its address and marks every other row
		// as not chosen.
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {

			// A click is refused without BLUETOOTH_SCAN because cancelDiscovery below needs that
			// permission on newer platform levels. Older levels have no such permission and report
			// it as not granted.
			int permission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN);
			// The check applies only from Build.VERSION_CODES.S on, so older levels go straight on
			// to the cancel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && permission != PackageManager.PERMISSION_GRANTED) {
				Log.d("MAIN", "BLUETOOTH SCAN permision not enabled");
				alertDialog.setTitle(getString(R.string.txt_error));
				alertDialog.setMessage(getString(R.string.txt_permision_required_bluetooth));
				alertDialog.show();
				return;
			}

			// Cancel discovery
			mBluetoothAdapter.cancelDiscovery();

			// Get the device MAC address from the clicked item
			if (mBluetoothAdapter.isEnabled()) {
				// position indexes the adapter, where bonded rows come first and discovered rows
				// follow.
				ItemStruct itemClicked = mPairedDevicesArrayAdapter.getItem(position);
				itemClicked.checked = true;
				String info = itemClicked.device_mac;

				Log.d("MAIN", "onItemSelected " + position + " mac -" + info);
				// A later tap overwrites this, so onBackPressed returns the last row tapped.
				selectedMAC = info;
				// v is the tapped row's own view, so its icon switches at once.
				ImageView iv = (ImageView) v.findViewById(R.id.image);
				iv.setImageResource(R.drawable.stat_bluetooth_on);
				// unselect rest
				for (int i = 0; i < mPairedDevicesArrayAdapter.getCount(); i++) {
					// Every other item's checked flag is cleared before its view is looked up. If
					// getChildAt returns null, the catch skips only the icon and the flag stays
					// cleared.
					if (i != position) {
						try {
							ItemStruct item = mPairedDevicesArrayAdapter.getItem(i);
							item.checked = false;
							//visualize selected
							iv = (ImageView) av.getChildAt(i).findViewById(R.id.image);
							iv.setImageResource(R.drawable.stat_bluetooth_off);
						} catch (NullPointerException e) {
						}
					}
				}
				Toast.makeText(mContext, getString(R.string.txt_back_to_connect), Toast.LENGTH_SHORT).show();
				// Makes the list redraw its rows from the adapter data.
				mPairedDevicesArrayAdapter.notifyDataSetChanged();
			} else {
				alertDialog.setTitle(getString(R.string.txt_error));
				alertDialog.setMessage(getString(R.string.txt_bluetooth_disabled));
				alertDialog.show();
			}
		}
	};

	// The BroadcastReceiver that listens for discovered devices and
	// closes the search dialog when discovery is finished
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// A single receiver serves both actions and tells them apart by intent.getAction().
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				//not add paired
				// If it's already paired, skip it, because it's been listed already
				int permission = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT);
				// A missing connect permission is only logged here; getBondState below throws
				// SecurityException in that case, and the catch shows the permission error.
				if ( permission != PackageManager.PERMISSION_GRANTED) {
					Log.d("MAIN", "BLUETOOTH CONNECT permision not enabled");
				}
				// Bonded devices are skipped because they are already in the list, loaded from
				// getBondedDevices. Found devices are added only to the adapter, never to
				// bound_items_list, so they are lost on the next search. A device found again is
				// not added twice.
				boolean listed = false;
				// Linear scan comparing MAC strings with every adapter row. Example: a device
				// reported by a second ACTION_FOUND already has a row, so listed becomes true and
				// no row is added.
				for (int i = 0; i < mPairedDevicesArrayAdapter.getCount(); i++)
					if (device.getAddress().equals(mPairedDevicesArrayAdapter.getItem(i).device_mac)) listed = true;
				try {
					// The row is added only to the adapter, so it shows at the end of the list
					// after the bonded rows.
					if(!listed && device.getBondState() != BluetoothDevice.BOND_BONDED) {
						Log.d("MAIN", "BOUNDED - " + device.getName() + " MAC - " + device.getAddress());
						simple_item = new ItemStruct(device.getName() , device.getAddress(), "id");
						mPairedDevicesArrayAdapter.add(simple_item);
					}
				} catch (SecurityException e) {
					alertDialog.setTitle(getString(R.string.txt_error));
					alertDialog.setMessage(getString(R.string.txt_permision_required_bluetooth));
					alertDialog.show();
				}

				// When discovery is finished, close the search dialog
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Reached whether discovery ended by itself or through a cancel, so the dialog
				// closes in both cases.
				searchDialog.dismiss();
				setProgressBarIndeterminateVisibility(false);
				// Cancels again if the adapter still reports discovery; any exception is ignored.
				if (mBluetoothAdapter != null) {
					try {
						if (mBluetoothAdapter.isDiscovering())
							mBluetoothAdapter.cancelDiscovery(); //stop discovery
					} catch (Exception e) { }
				}
			}
		}
	};
}
