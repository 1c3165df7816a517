/*
 * Shows the vehicle control units in a list and runs diagnostic scripts on them over a bound
 * BluetoothService. When opened with ACTION_VIEW it only loads a shared JSON file of units and
 * fault texts and never binds the service. Otherwise a tap selects a unit and opens a context menu
 * that decrypts a raw script and executes it. The script's results arrive on mHandler, which
 * updates list items, dialogs and the DTC list screen. With the scan-all extra, a ScanAllTask
 * thread steps through every unit, sharing scanTaskState, nowScanIndex and autoScan with the
 * handler. Fault lists that carry an ASAM id are gathered in lastUdsList and sent for online
 * decoding once scanning ends.
 */
package com.bluetooth.vagerasedtcall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns both the list UI and the scan state. The handler and ScanAllTask read and
 * write the same fields, so any change to a field's meaning must be checked in both places.
 */
public class ECUListActivity extends Activity{

	// Intent request codes
	private static final int REQUEST_ENABLE_BT = 3;

	/**
	 * Request code used when starting DtcListActivity. onActivityResult acts only on
	 * REQUEST_ENABLE_BT, so the result coming back from that screen is ignored.
	 */
	private static final int RESULT_DTC_ACTIVITY = 5;
	/**
	 * Parcels read from the "com.raimis.eculist" intent extra. Only each parcel's ecu_list item is
	 * used, copied into ecu_item_list in the same order.
	 */
	private ArrayList<EcuListItemParcel> mEcuList;
	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. It stays null in view mode
	 * because no binding is made there.
	 */
	private BluetoothService mBluetoothService;
	
	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_UPDATE_TILE = 6;
	/**
	 * Value 11 is also BLUETOOTH_STATE_CHANGE, so the handler's switch treats any message with
	 * what 11 as a Bluetooth state change.
	 */
	public static final int MESSAGE_TREE = 11;
	public static final int MESSAGE_SET_TEXT = 12;
	public static final int MESSAGE_SET_VALUE = 13;
	public static final int MESSAGE_TREE_DONE = 20;
	public static final int MESSAGE_TREE_ACTION = 21;
	public static final int MESSAGE_TREE_SET_ODOMETER = 22;
	public static final int MESSAGE_DTC_LIST = 24;
	public static final int MESSAGE_ECU_ID = 25;
	public static final int MESSAGE_VIN_ID = 28;
	public static final int MESSAGE_ASAM_ID = 27;
	public static final int MESSAGE_ECU_LIST = 23;
	public static final int MESSAGE_ECU_ERROR = 26;
	
	// Key names received from the BluetoothService Handler
    public static final String TEXT_VALUE = "text_value";
    public static final String TEXT_OBJECT = "text_object";
    public static final String TEXT_STRING = "text_string";
    public static final String TREE_ODOMETER = "text_odometer";
    public static final String TREE_SCRIPT_WRITE = "tree_script_write";
    public static final String TREE_SCRIPT_READ = "tree_script_read";
	
	public static final String UPDATE_TILE = "update_tile";
	public static final String UPDATE_STATE = "update_state";
	public static final String MSG_TEXT = "msg_text";
	public static final int SCRIPT_COMPLETE = 18;
	
	// Script messages
	public static final int MESSAGE_PRINTF = 7;
	/**
	 * Shares value 18 with SCRIPT_COMPLETE. The handler's MESSAGE_GUI_READY case shows the
	 * completion alert.
	 */
	public static final int MESSAGE_GUI_READY = 18;
	public static final int MESSAGE_UPDATE_COMPLEATE = 19;
	/**
	 * Sent when a script run ends. The handler then either starts online decoding of lastUdsList
	 * or opens the DTC list.
	 */
	public static final int MESSAGE_SCANN_COMPLETE = 54;
	
	public static final int MESSAGE_ELM_APP_VER = 50;
	public static final int MESSAGE_ELM_APP_UPDATE_OK = 51;
	public static final int MESSAGE_ELM_APP_UPDATE_ERROR = 52;
	public static final int MESSAGE_ELM_VERSION_OLD = 53;

	public static final int MESSAGE_UDS_DECODE_OK = 29;
	public static final int MESSAGE_UDS_DECODE_ERROR = 30;
	
	// Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String PRINTF = "printf";
    public static final String CALC_BUFFER = "calc_buffer";

    public static final String DIALOG_TEXT = "dialog_text";
    public static final String UDS_JSON = "uds_json";
    public static final String UDS_JSON_ERROR = "uds_json_error";

    public static final String SCAN_ALL_EXTRA = "scan_all_extra";
    
	/**
	 * Of these service task states, only SERVICE_RECONNECT_BLUETOOTH is passed to the service,
	 * from the STATE_RESTORE branch.
	 */
	private static final int SERVICE_STATE_SLEEP = 1;
	private static final int SERVICE_CONNECT_BLUETOOTH = 2;
	private static final int SERVICE_RECONNECT_BLUETOOTH = 7;

	public static final int MSG_BLUETOOTH_ERROR = 16;
	public static final int MSG_ONLINE_ERROR = 17;

	public static final int BLUETOOTH_STATE_CHANGE = 11;
	public static final int BLUETOOTH_STATE_DISCONNECTED = 1;
	public static final int BLUETOOTH_STATE_CONNECTED = 2;

	public static final int DIALOG_SHOW = 14;
	public static final int DIALOG_CLOSE = 15;


	/**
	 * STATE_RESTORE is read from msg.arg1 inside the BLUETOOTH_STATE_CHANGE case, next to the two
	 * BLUETOOTH_STATE values.
	 */
	public static final int STATE_DISCONNECTED = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_RESTORE = 3;

	public static final int MSG_SHOW = 9;
	public static final int MSG_CLOSE = 10;

	private Context mContext;
	/**
	 * Backing list of mEcuListAdapter. Adapter positions equal indexes here, which lets the code
	 * treat lastScanIndex and nowScanIndex - 1 as row numbers.
	 */
	public List<EcuListItem> ecu_item_list = new ArrayList<EcuListItem>();
	public List<DtcListItem> dtc_item_list = new ArrayList<DtcListItem>();
	
	/**
	 * Position of the last tapped row. The context menu and the single-mode result handling both
	 * read the item at this position.
	 */
	private int lastScanIndex = 0;
	private ListView mEcuListView;
	private EcuListArrayAdapter mEcuListAdapter;
	/**
	 * Progress dialog used only in single mode. It is dismissed and replaced each time a new text
	 * arrives.
	 */
	private ProgressDialog pd = null;
	/**
	 * A single alert dialog shared by every error and info message. Title and message are
	 * overwritten before each show, so a path that sets only the title keeps the previous text.
	 */
	private AlertDialog ad = null;

	/**
	 * Taken from the service in onServiceConnected and null until then. The scan task's LOAD state
	 * waits on it, and script loading throws without it.
	 */
	private MscriptUtils mMscriptUtils;
	private MscriptEngine mMscriptEngine;
	
	/**
	 * Decrypted script lines. Every loader's do-while adds the final null returned by readLine
	 * before its test, so a completed read always ends with one null entry.
	 */
	private List<String> script;
	/**
	 * Bytes of the raw pubkey resource. They are given to DecryptFile for every script and to
	 * DTCUtils, and stay null if loading fails.
	 */
	private byte[] pubKeyBytes = null;
	private RSAPublicKey pubKey = null;
	private byte[] plain_data_out;

	/**
	 * One-based number of the unit ScanAllTask has started: the adapter row is nowScanIndex - 1.
	 * The Stop button sets it to scanTotal + 1 to mark a stopped scan.
	 */
	private int nowScanIndex;
	private int scanTotal;
	/**
	 * Copy of nowScanIndex taken when an ECU ID message arrives. Autoscan results are written to
	 * row savedScanIndex - 1.
	 */
	private int savedScanIndex;
	/**
	 * Volatile because the UI thread writes it (Stop, back, destroy) while ScanAllTask reads it in
	 * its loop.
	 */
	private volatile int scanTaskState;
	/**
	 * Any value outside WAIT, LOAD and EXE reaches the task's default branch, which ends the loop,
	 * so setting DEFAULT is how other code stops the scan.
	 */
	public final static int SCAN_TASK_STATE_DEFAULT = 100;
	public final static int SCAN_TASK_STATE_WAIT = 1;
	public final static int SCAN_TASK_STATE_EXE = 2;
	public final static int SCAN_TASK_STATE_LOAD = 3;
	
	/**
	 * Title of the progress dialogs, e.g. "Engine 2/5" while the second of five units is scanned,
	 * and empty in single mode.
	 */
	private String progressTile;
	/**
	 * Progress dialog used only while autoScan is true. Its Stop button is the user's way to end
	 * the scan.
	 */
	private ProgressDialog scanAllDialog;
	private ScanAllTask mScanAllTask = null;
	/**
	 * Picks how handler messages are routed: scanAllDialog and savedScanIndex - 1 when true, pd
	 * and lastScanIndex when false.
	 */
	private boolean autoScan = false;
	/**
	 * Set when the link breaks (STATE_RESTORE) and consumed on the next connect, when the current
	 * script is executed again.
	 */
	private boolean requestReload = false;
	
	private boolean viewMode = false;
	/**
	 * Set by Stop. The next ASAM ID, ECU ID or DTC list message from the script that is still
	 * running is dropped, and dropping it clears the flag.
	 */
	private boolean userTerminate = false;
	
	private InputStream key_strm;
	
	private DTCUtils mDTCUtils;
	private VAGUtils mVAGUtils;
	
	/**
	 * ASAM and ECU ids of the unit being read, kept from their ID messages until the DTC list
	 * message uses them. Both are reset there.
	 */
	private String lastEcuASAM = null;
	private String lastEcuID = null;
	
	/**
	 * One entry for each unit whose fault list was non-empty and that had an ASAM id. It is sent
	 * for decoding at scan completion and cleared when the decode reply arrives.
	 */
	private List<udsItemStruct> lastUdsList = null;
	private NotificationManager notificationManager;
	
	/**
	 * DTC parcels for DtcListActivity. Read and clear set it to null before running, so scan
	 * completion opens the list only if a DTC message filled it.
	 */
	private ArrayList<DtcListItemParcel> aList = null;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.ecu_list_main);
        
        mContext = this;
        // Keeps the display on so a long scan is not interrupted by the screen turning off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        
        InputStream strm2 = null;
		final Intent intent = getIntent();
		final String action = intent.getAction();

        String data = "";
        
		// Opened with a shared scan file: view mode disables the service, menus and script
		// actions.
		if(action != null && action.equals(Intent.ACTION_VIEW))
		{
			viewMode = true;
			
	      	Uri file_from_email = intent.getData();

    		try 
    		{
    		    // Content URIs are read through the resolver. Plain paths are opened only if the
    		    // file exists and is non-empty, otherwise strm2 stays null.
    		    if ( "content".equals(file_from_email.getScheme()) ) 
    		    {
    		    	ContentResolver cr = getContentResolver();
    		    	strm2 = cr.openInputStream(file_from_email);
    		    }
    		    else 
    		    {
    		    	File file = new File(file_from_email.getPath());
    		    	if(file.exists() && file.length() > 0)
    		    	{
    		    		strm2 = new FileInputStream(file_from_email.getPath());
    		    	}
    		    }
    		} 
    		catch (Exception e)
    		{
				Log.d("MAIN", "file exception");
    		}

    		
			BufferedReader br = null;
			
			String read_line = "";
    		// With no stream, br stays null. The first readLine then throws a
    		// NullPointerException, which ends the loop and leaves data empty.
    		if(strm2 != null)
    		{
    			br = new BufferedReader(new InputStreamReader(strm2));
    		}
			
	        boolean read_flag = true;
	        
	        while(read_flag == true)
	        { 
	        	try 
	        	{
					read_line = br.readLine();
					if(read_line != null) 
					{
						// Lines are joined with no separator. JSON does not need the line breaks,
						// except inside a string value that spans lines.
						data = data + read_line;
					}
					else
					{
						read_flag = false;
					}
				} 
	        	catch (IOException e) 
				{

	        		Log.d("MAIN", "IOException - " + e);
	        		read_flag = false;
				}
	        	catch (NullPointerException e2)
	        	{
	        		
					read_flag = false;	        		
	        	}
	        }
	        try
	        {
	        	if(br != null) br.close();
	        }
	        catch (IOException e)
	        {
	        }

	        // Expects the layout the share menu writes:
	        // {"ECUS":[{"NAME":…,"PART":…,"NUMDTC":n,"DTCS":[{"TEXT":…}]}]}. A JSONException stops
	        // parsing, but units added before it remain.
	        if(data.length() > 0)
			{
	        	
	      		JSONObject jobject = null;
	          	
				JSONArray jarray = null;

				
				try {
					jobject = new JSONObject(data);
					jarray = jobject.getJSONArray("ECUS");
	
		          	for(int index = 0; index < jarray.length(); index++)
		          	{
		          		jobject = jarray.getJSONObject(index);
		          		if(jobject != null)
		          		{
		          			
			              	String ECUN = jobject.getString("NAME");
			              	String ECUD = jobject.getString("PART");
			              	int NUMD = jobject.getInt("NUMDTC");
			              	
							EcuListItem ecu = new EcuListItem(1 , ECUN, ECUD, 3, 1);

							// Only units with NUMDTC > 0 get status 2, a fault count and a
							// history. The others keep the status given to the constructor.
							if(NUMD > 0)
							{
								List<String> dtcs = new ArrayList<String>();
								
				              	JSONArray marray = jobject.getJSONArray("DTCS");
			              		ecu.ecu_status = 2;
			              		// The fault count is NUMDTC as written in the file, not the length
			              		// of DTCS.
			              		ecu.numFaults = NUMD;

		              			if(marray != null)
		              			{
		              				
					              	for(int j = 0;j < marray.length();j++)
					              	{
				              			JSONObject mo = marray.getJSONObject(j);

				              			String dtc = mo.getString("TEXT");
				              			
					              		if(dtc != null)
					              		{
					              			
					              			dtcs.add(dtc);	              			
					              			
					              		}
					              	}
					              }	
			              		
			              		ecu.hasHistory = true;
			              		ecu.textList = dtcs;
							
							}
							
							ecu_item_list.add(ecu);
		          		}
		          	}	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
				
		autoScan = false;
		script = new ArrayList<String>();
		
	    if(mBluetoothService != null)
	    {
	    	mBluetoothService.SetAutoscanMode(autoScan);
	    }
	    
		try 
     	{
			// Reads the whole resource into a buffer sized by available(). Any failure is
			// swallowed and leaves pubKeyBytes null.
			key_strm = mContext.getResources().openRawResource(R.raw.pubkey);

			pubKeyBytes = new byte[key_strm.available()];
			
			key_strm.read(pubKeyBytes);
			key_strm.close();
			// Overwrite byte 8 of the loaded key
	  	  	pubKeyBytes[8] = '*';
		} 
     	catch (Exception e2) 
     	{
	  	     
		}
		
		mVAGUtils = new VAGUtils();
		// DTCUtils gets the handler and the key bytes, so it can post to the same message switch.
		mDTCUtils = new DTCUtils(this, mHandler, pubKeyBytes);
		
		scanTotal = 0;
		
		try
		{
			// A malformed extra throws BadParcelableException. That case is treated the same as no
			// list.
			mEcuList = getIntent().getParcelableArrayListExtra("com.raimis.eculist");
		}
		catch(BadParcelableException be)
		{
			mEcuList = null;
		}
		
		if(mEcuList != null)
		{
			// scanTotal is the number of units received. ScanAllTask stops advancing once
			// nowScanIndex reaches it.
			scanTotal = mEcuList.size();
			for(int i = 0;i < mEcuList.size();i++)
			{
				EcuListItem item = mEcuList.get(i).ecu_list;
				ecu_item_list.add(item);
			}
		}

		try
		{
			// Scan-all starts only outside view mode. The task begins in LOAD, which polls every
			// 200 ms until the service binding supplies mMscriptUtils.
			if(intent.getBooleanExtra(SCAN_ALL_EXTRA, false) && viewMode == false)
			{
				userTerminate = false;
				
				autoScan = true;
				
				nowScanIndex = 0;
				savedScanIndex = 0;

				mScanAllTask = new ScanAllTask();
				
				scanTaskState = SCAN_TASK_STATE_LOAD;
				
				mScanAllTask.start();
				
				if(mBluetoothService != null)
				{
					mBluetoothService.SetAutoscanMode(autoScan);
				}
			}
		} 
		catch(OutOfMemoryError ome)
		{
		}
	    
		scanAllDialog = new ProgressDialog(ECUListActivity.this);
		scanAllDialog.setMessage(getString(R.string.txt_finding_bluetooth));
		scanAllDialog.setCancelable(false);
		// Stop pushes nowScanIndex past scanTotal so WAIT can no longer advance, and sets DEFAULT
		// so the task loop ends. It also sets userTerminate, so the next result message of the
		// aborted script is dropped, and tells the service to end the script.
		scanAllDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener() {
                                        
                public void onClick(DialogInterface dialog, int whichButton) {
                        
                    nowScanIndex = scanTotal + 1;
					
					scanTaskState = SCAN_TASK_STATE_DEFAULT;
					
					userTerminate = true;

					if(mBluetoothService != null)
					{
						mBluetoothService.TerminateScript();
					}
					
                    dialog.dismiss();
                }
         }); 
				
		mEcuListAdapter = new EcuListArrayAdapter(ECUListActivity.this, R.layout.item, ecu_item_list);

		mEcuListView = (ListView)findViewById(R.id.ecu_list);
		mEcuListView.setAdapter(mEcuListAdapter);
		// A tap does not start a scan by itself. The listener selects the unit and then opens the
		// context menu.
		mEcuListView.setOnItemClickListener(mEcuListListener);
        
		// Needed so openContextMenu in the tap listener shows a menu for the list.
		registerForContextMenu(mEcuListView);

		ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(true); 

		// The shared alert only ever needs a dismiss button. Callers change its title and text
		// before each show.
		ad.setButton("OK", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
		      dialog.dismiss();                      
		   }
		});


		// Binding is skipped in view mode, which is why onDestroy unbinds only under the same
		// condition.
		if(viewMode == false)
		{
			Intent serviceIntent = new Intent(ECUListActivity.this, BluetoothService.class);
			bindService(serviceIntent, mServiceConnection, Context.BIND_ABOVE_CLIENT);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// In view mode no menu is inflated, so the share action is missing and
    	// onOptionsItemSelected only defers to the superclass.
    	if(viewMode == false)
    	{
	    	// Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.ecu_activity_main, menu);
    	}
    	
    	return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Truncates the file to zero bytes. A missing parent directory or other IOException is
	 * ignored.
	 */
	private void ClearFile(String filename)
	{
		try 
		{
			RandomAccessFile writer = new RandomAccessFile(filename, "rw");
			  writer.setLength(0);
			  writer.close();
		} 
		catch (IOException e) 
		{
			
		}
	
	}	
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
       	// Handle item selection
    	
    	if(viewMode)
    	{
    		return super.onOptionsItemSelected(item);
    	}
    	
        int itemId = item.getItemId();
        // Exports the units in the same JSON layout that onCreate reads, writes it to the private
        // file data.dtc, and offers it through a send chooser.
        if (itemId == R.id.menu_share_scan)
        {
        	
        	if(mEcuListAdapter == null || mEcuListAdapter.getCount() <= 0)
        	{
        		return true;
        	}
        	else
        	{
        		String jobjects = "";
        		
        		for(int i = 0;i < mEcuListAdapter.getCount(); i++)
        		{
        			EcuListItem item1 = mEcuListAdapter.getItem(i);
        			// Only units with status 2 (faults found) or 3 (no faults) are exported.
        			// Unscanned rows are skipped.
        			if(item1.ecu_status == 2 || item1.ecu_status == 3)
        			{

        				if(jobjects.length() > 0)
        	        	{
        	        		jobjects += ",";
        	        	}
 
        				jobjects += "{";
        				// JSONObject.quote adds the quotes and escapes, so names containing quotes
        				// or backslashes stay valid JSON.
        				jobjects += "\"NAME\":" + JSONObject.quote(item1.ecu_name) + ",";
        				jobjects += "\"PART\":" + JSONObject.quote(item1.ecu_description) + ",";
        				jobjects += "\"NUMDTC\":" + item1.numFaults + ",";

        				jobjects += "\"DTCS\":[";

        				// Iterates numFaults, not textList's size. For a unit with two faults "a"
        				// and "b" this yields "DTCS":[{"TEXT":"a"},{"TEXT":"b"}]. A unit with zero
        				// faults gives "DTCS":[].
        				for(int j = 0;j < item1.numFaults; j++)
            			{

        					jobjects += "{\"TEXT\":" + JSONObject.quote(item1.textList.get(j)) + "}";

        					if(j + 1 < item1.numFaults)
            				{
        						jobjects += ",";
            				}
            			}

        				jobjects += "]";
        				jobjects += "}";
        			}
        		}

	        	// If no unit qualified, nothing is written or shared, but the item still counts as
	        	// handled.
	        	if(jobjects.length() > 0)
	        	{
	        		jobjects = "{\"ECUS\":[" + jobjects + "]}";
	        		
	        		Log.d("MAIN", "JSON - " + jobjects);
	        		
	        		String path = mContext.getFileStreamPath("data.dtc").getAbsolutePath();
	        		
        			Log.d("MAIN", "Download path - " + path);
	        		
					File file = new File(path);

	        		if(file.exists() != true)
	        		{
	    				try 
	    	    		{
	    	    			file.createNewFile();
	    	    		} 
	    	    		catch (IOException e) 
	    	    		{
	    	    			e.printStackTrace();
	    	    			return true;
	    	    		}
	        		}
					else
					{
						// The writer below opens in append mode, so an existing file has to be
						// emptied first or the old export would stay in front of the new one.
						ClearFile(path);
					}

    				BufferedWriter bw = null;
    	    
    	    		try 
    	    		{
    	    			bw = new BufferedWriter(new FileWriter(file, true));
    	    			bw.write(jobjects);
    	    			bw.close();
    	    		} 
    	    		catch (IOException e) 
    	    		{
    	    			e.printStackTrace();
    	    		}
				    
	            	Intent intent = new Intent(Intent.ACTION_SEND);
	            	intent.setType("application/xml");
	            	// The file is shared through the app's content provider URI rather than a file
	            	// path.
	            	Uri uri = Uri.parse("content://com.bluetooth.vagerasedtcall.LocalFileContentProvider/data.dtc");
	            	intent.putExtra(Intent.EXTRA_STREAM, uri);
            		startActivity(Intent.createChooser(intent,getString(R.string.txt_share)));
                   
	        	}
        	}
            return true;

        }
        else
            return super.onOptionsItemSelected(item);

    }
	
	
    
    @Override
	public void onBackPressed() 
    {
 	   Log.d("MAIN", "ECUListActivity - onBackPressed");
		
 	   // Setting DEFAULT lets a running ScanAllTask leave its loop before the activity finishes.
 	   scanTaskState = SCAN_TASK_STATE_DEFAULT;
 	   
 	   if(viewMode == false)
 	   {
 		   // scanAllDialog exists only once onCreate has got past the scan setup, and it is
 		   // checked only outside view mode.
 		   if(scanAllDialog.isShowing())
 	       {
 	    	   scanAllDialog.dismiss();
 	       }
 	      
 	   }
 	   
 	   super.onBackPressed();
    }

	@Override
	protected void onDestroy()
	{
		// Rotation or the system end the screen without onBackPressed: the scan task and the
		// binding end here. Unbinding happens only in view mode off, which matches the only
		// place where bindService is called.
		scanTaskState = SCAN_TASK_STATE_DEFAULT;
		if(viewMode == false && mServiceConnection != null)
		{
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}
    
	@Override
	protected void onResume() 
	{
		Log.d("MAIN", "onResume ECUListActivity");
		
		
    	super.onResume();
	}
    
	private boolean isNetworkAvailable()
	{
	    // True only when an active network exists and reports itself connected. Used before online
	    // UDS decoding.
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    boolean isConnected = (activeNetwork != null) && (activeNetwork.isConnected());
	    
	    return isConnected;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    // The row comes from lastScanIndex, which the tap listener sets before openContextMenu,
	    // not from menuInfo.
	    EcuListItem item = mEcuListAdapter.getItem(lastScanIndex);
	    MenuInflater inflater = getMenuInflater();
	    if(viewMode)
	    {
		    inflater.inflate(R.menu.ecu_list_context_menu_view_only, menu);
	    }
	    else
	    {
	    	// indexOf must be greater than 0, so "Instruments" has to appear after the first
	    	// character. "17 Instruments" matches, while a name that starts with "Instruments"
	    	// gets the plain menu.
	    	if(item.ecu_name.indexOf("Instruments") > 0)
	    	{
	    		
	    		if(item.hasHistory)
	    		{
	    			inflater.inflate(R.menu.ecu_list_dash_context_menu_whistory, menu);
	    		}
	    		else
	    		{
	    			inflater.inflate(R.menu.ecu_list_dash_context_menu, menu);
	    		}	
	    	}
	    	else
	    	{
		    	if(item.hasHistory)
		    	{
		    		inflater.inflate(R.menu.ecu_list_context_menu_whistory, menu);
		    	}
		    	else
		    	{
		    		inflater.inflate(R.menu.ecu_list_context_menu, menu);
		    	}
	    	}	
	    }
	    
	 
	}

	
    @Override
	public boolean onContextItemSelected(MenuItem item) 
	{
    	InputStream strm = null;

    	int itemId = item.getItemId();
		// Shows the stored fault texts of the selected unit without contacting the vehicle.
		// Nothing happens if the unit has no history.
		if (itemId == R.id.menu_view_history)
		{

			EcuListItem item1 = mEcuListAdapter.getItem(lastScanIndex);
			if(item1.hasHistory)
			{
				List<String> dtcs = item1.textList;
				ArrayList<DtcListItemParcel> aList = new ArrayList<DtcListItemParcel>();				
				for(int i = 0;i < dtcs.size(); i++)
				{
					DtcListItem item2 = new DtcListItem(1, dtcs.get(i));
					aList.add(new DtcListItemParcel(item2));
				}

				Intent intent = new Intent(mContext, DtcListActivity.class);
				intent.putParcelableArrayListExtra("com.raimis.dtclist", aList);
	            startActivityForResult(intent, RESULT_DTC_ACTIVITY);
			}
			}
    	else if (itemId == R.id.menu_clear_dtc) {
    		Log.d("MAIN", "clear dtc menu");
    		// Resetting aList means the scan-complete message opens the DTC list only if this run
    		// delivers a new DTC message.
    		aList = null;
    	    script.clear();
    	    try
     	    {
	    		strm = mContext.getResources().openRawResource(R.raw.clear_dtc);
		    	// Decrypts the raw resource with the key bytes. Any exception, including a null
		    	// mMscriptUtils before binding, is logged, and script stays empty so nothing runs.
		    	plain_data_out = mMscriptUtils.DecryptFile(strm, pubKeyBytes);
		    	Log.d("MAIN", "script decrypted");
			    ByteArrayInputStream bais = new ByteArrayInputStream(plain_data_out);
			    BufferedReader in = new BufferedReader((new InputStreamReader(bais)));
    	        String line = null;
    	        do
    	        {
    	        	line = in.readLine();
    	        	script.add(line);
    	        }while(line != null);
     	    } 
     	    catch (Exception e) 
     	    {
    	  	   Log.d("MAIN", "exception while reading - " + e);
    	    }
    	    
    	    if (script.size()>0)
    	    {
    	    	if(mBluetoothService != null)
    	    	{
	    	      	 // The handler is set before every Execute so the service posts this run's
	    	      	 // messages to this activity.
	    	      	 mBluetoothService.SetAppHandler(mHandler);
	    	      	 mBluetoothService.Execute(script);
    	    	}
    	    }
    	    }
    	    
        else if (itemId == R.id.menu_read_dtc) {
    		Log.d("MAIN", "read dtc menu");
    		aList = null;
    	    script.clear();
    	    try
 	      	{
    	    	strm = mContext.getResources().openRawResource(R.raw.read_dtc);
  	      		plain_data_out = mMscriptUtils.DecryptFile(strm, pubKeyBytes);
  	      		Log.d("MAIN", "script decrypted - " + plain_data_out);

	    	    ByteArrayInputStream bais = new ByteArrayInputStream(plain_data_out);
  	      		BufferedReader in = new BufferedReader((new InputStreamReader(bais)));
	      	  	String line = null;       
	      	  	do
	      	  	{
	      	  		line = in.readLine();
      			   script.add(line);
	      	  	}while(line != null);	
 	      	} 
 	      	catch (Exception e) 
 	      	{
 	  	        Log.d("MAIN", "exception while reading - " + e);
 	      	}
    	    if (script.size()>0)
    	    {
    	    	if(mBluetoothService != null)
    	    	{
	    	      	 mBluetoothService.SetAppHandler(mHandler);
	    	      	 mBluetoothService.Execute(script);
    	    	}
    	    }
            }
        else if (itemId == R.id.menu_test_segment) {
    		// The test actions below follow the same load, decrypt and execute steps with a
    		// different raw resource. Unlike read and clear, they leave aList unchanged.
    		Log.d("MAIN", "segment test menu");
    	    script.clear();
    	    try
 	      	{
     	    	strm = mContext.getResources().openRawResource(R.raw.segment_test);
    	    	plain_data_out = mMscriptUtils.DecryptFile(strm, pubKeyBytes);
   			    ByteArrayInputStream bais = new ByteArrayInputStream(plain_data_out);
   			    BufferedReader in = new BufferedReader((new InputStreamReader(bais)));

   			    String line = null;
    	        do
    	        {
    	        	line = in.readLine();
    	        	script.add(line);
    	        }while(line != null);
 	      	} 
 	      	catch (Exception e) 
 	      	{

 	      	}
    	    if (script.size()>0)
    	    {
    	    	if(mBluetoothService != null)
    	    	{
	    	      	 mBluetoothService.SetAppHandler(mHandler);
	    	      	 mBluetoothService.Execute(script);
    	    	}
    	    }
            }
        else if (itemId == R.id.menu_test_lamp) {
    		Log.d("MAIN", "segment test menu");
    	    script.clear();
    	    try
 	      	{
     	    	strm = mContext.getResources().openRawResource(R.raw.lamp_test);
    	    	plain_data_out = mMscriptUtils.DecryptFile(strm, pubKeyBytes);
   			    ByteArrayInputStream bais = new ByteArrayInputStream(plain_data_out);
   			    BufferedReader in = new BufferedReader((new InputStreamReader(bais)));
    	        String line = null;
    	        do
    	        {
    	        	line = in.readLine();
    	        	script.add(line);
    	        }while(line != null);
 	      	} 
 	      	catch (Exception e) 
 	      	{

 	      	}
    	    if (script.size()>0)
    	    {
    	    	if(mBluetoothService != null)
    	    	{
	    	      	 mBluetoothService.SetAppHandler(mHandler);
	    	      	 mBluetoothService.Execute(script);
    	    	}
    	    }
            }
        else if (itemId == R.id.menu_test_light) {
    		Log.d("MAIN", "segment test menu");
    	    script.clear();
    	    try
 	      	{
     	    	strm = mContext.getResources().openRawResource(R.raw.light_test);
    	    	plain_data_out = mMscriptUtils.DecryptFile(strm, pubKeyBytes);
   			    ByteArrayInputStream bais = new ByteArrayInputStream(plain_data_out);
   			    BufferedReader in = new BufferedReader((new InputStreamReader(bais)));
    	        String line = null;
    	        do
    	        {
    	        	line = in.readLine();
    	        	script.add(line);
    	        }while(line != null);
 	      	} 
 	      	catch (Exception e) 
 	      	{

 	      	}
    	    if (script.size()>0)
    	    {
    	    	if(mBluetoothService != null)
    	    	{
	    	      	 mBluetoothService.SetAppHandler(mHandler);
	    	      	 mBluetoothService.Execute(script);
    	    	}
    	    }
    	    }
        else if (itemId == R.id.menu_test_gauge) {
    		Log.d("MAIN", "segment test menu");
    	    script.clear();
    	    try
 	      	{
     	    	strm = mContext.getResources().openRawResource(R.raw.gauge_test);
    	    	plain_data_out = mMscriptUtils.DecryptFile(strm, pubKeyBytes);
   			    ByteArrayInputStream bais = new ByteArrayInputStream(plain_data_out);
   			    BufferedReader in = new BufferedReader((new InputStreamReader(bais)));
    	        String line = null;
    	        do
    	        {
    	        	line = in.readLine();
    	        	script.add(line);
    	        }while(line != null);
 	      	} 
 	      	catch (Exception e) 
 	      	{

 	      	}
    	    if (script.size()>0)
    	    {
    	    	if(mBluetoothService != null)
    	    	{
	    	      	 mBluetoothService.SetAppHandler(mHandler);
	    	      	 mBluetoothService.Execute(script);
    	    	}
    	    }
    	    }
        else if (itemId == R.id.menu_test_buzzer) {
    		Log.d("MAIN", "buzzer test menu");
    	    script.clear();
    	    try
 	      	{
     	    	strm = mContext.getResources().openRawResource(R.raw.buzzer_test);
    	    	plain_data_out = mMscriptUtils.DecryptFile(strm, pubKeyBytes);
   			    ByteArrayInputStream bais = new ByteArrayInputStream(plain_data_out);
    			BufferedReader in = new BufferedReader((new InputStreamReader(bais)));

   			  	String line = null;
    	        do
    	        {
    	        	line = in.readLine();

    	        	script.add(line);
    	        }while(line != null);
 	      	} 
 	      	catch (Exception e) 
 	      	{

 	      	}
    	    if (script.size()>0)
    	    {
    	    	if(mBluetoothService != null)
    	    	{
	    	      	 mBluetoothService.SetAppHandler(mHandler);
	    	      	 mBluetoothService.Execute(script);
    	    	}
    	    }
    	    }
        else
	        return true;

		
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the Bluetooth enable request is handled. A refusal shows the shared alert with the
		// disabled text.
		if(requestCode == REQUEST_ENABLE_BT)
		{
			Log.d("MAIN", "Bluetooth enable result - " + resultCode);
			if(resultCode != Activity.RESULT_OK)
			{
				ad.setTitle("Error");
				ad.setMessage(getString(R.string.txt_bluetooth_disabled));
				ad.show();
			}
		}
	}
	
	/**
	 * Created in a field initializer, so it is bound to the main thread's looper. Every dialog and
	 * adapter change below runs there, even when the service or DTCUtils posts from another
	 * thread.
	 */
	private final Handler mHandler = new Handler() 
	{
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
			{
			case MESSAGE_PRINTF: 
			    	String printf = msg.getData().getString(PRINTF);
				    if(mBluetoothService != null)
				    {
				    	mBluetoothService.printf(printf);
				    }
			    break;
			 // Reply to udsDecodeOnline. The JSON is either an error object or decoded fault lists
			 // to match back to the units by ASAM id.
			 case MESSAGE_UDS_DECODE_OK:
			     {
					if(pd != null)
					{
						pd.dismiss();
					}

					mBluetoothService.sendPrintLog();
					
					Bundle bObject = msg.getData();
					
					if(bObject == null)
					{
						break;
					}
					
					List<udsItemStruct> mList = null;
					String json = bObject.getString(UDS_JSON);
					
					// indexOf must be greater than 0, so the "error" key is found only after the
					// opening brace. Error code 2 opens the returned URL in a browser with the
					// device UUID appended; every error ends the case here.
					if(json != null && json.indexOf("\"error\":") > 0)
					{
						int errorCode = mVAGUtils.getJsonErrorCode(json);
						Log.d("MAIN", "error code - " + errorCode);
						if(errorCode == 2)
						{
							String purl = mVAGUtils.getJsonString(json, "url");
							if(purl != null && mBluetoothService != null)
							{
								purl += "?uuid=" + mBluetoothService.GetDeviceUUID().toString();
								Log.d("MAIN", "PAY URL - " + purl);
							    Intent i = new Intent(Intent.ACTION_VIEW);
							    i.setData(Uri.parse(purl));
							    startActivity(i);
							}
							
						}
						
						break;
					}
					
					// Merges the reply into lastUdsList's entries. The list is then cleared, so a
					// later scan starts a new collection.
					mList = mVAGUtils.parseJsonBackToUdsList(lastUdsList, json);
					
					lastUdsList = null;
					
					if(mList != null)
					{
						Log.d("MAIN", "parsed json size - " + mList.size());
					}
					
					if(mList != null)
					{
						aList = new ArrayList<DtcListItemParcel>();
						
						// For each unit, the first decoded entry whose ASAM id matches
						// case-insensitively replaces its texts. aList collects those texts in
						// adapter order, e.g. units 2 and 4 matched give unit 2's faults, then
						// unit 4's.
						for(int i = 0;i < mEcuListAdapter.getCount();i++)
						{
							EcuListItem ecu = mEcuListAdapter.getItem(i);
							for(int j = 0;j < mList.size();j++)
							{
								udsItemStruct uds = mList.get(j);
								if(ecu.ecu_asam_name != null && 
										ecu.ecu_asam_name.equalsIgnoreCase(uds.ecuASAM))
								{
									Log.d("MAIN", "Found " + uds.ecuASAM + " at - " + i);
									
									ecu.textList = uds.dtcList;

									if(uds.dtcList != null)
									{
										for(int m = 0;m < uds.dtcList.size(); m++)
										{
											DtcListItem item2 = new DtcListItem(1, uds.dtcList.get(m));
											aList.add(new DtcListItemParcel(item2));
										}
									}
									break;
								}
							}	
						}
					}
					
					// During autoscan the list screen is not opened. The updated texts stay on the
					// items for the history menu.
					if(autoScan == false)
					{
						Intent intent = new Intent(mContext, DtcListActivity.class);
						intent.putParcelableArrayListExtra("com.raimis.dtclist", aList);
			            startActivityForResult(intent, RESULT_DTC_ACTIVITY);
					}
				}
			    break;
			 case MESSAGE_ELM_VERSION_OLD:
				 {
					if(pd != null)
					{
						pd.dismiss();
						pd = null;
					}
						
					// A second message is not shown while the alert is already visible, so this
					// notice cannot overwrite another one.
					if(ad != null && ad.isShowing() == false)
					{
						ad.setTitle(getString(R.string.txt_info));
						ad.setMessage(getString(R.string.txt_elm_version_old));
						ad.show();
					}
				 }
				 break;
			 case MESSAGE_UDS_DECODE_ERROR:
			     {
					if(pd != null)
					{
						pd.dismiss();
					}
					
					mBluetoothService.sendPrintLog();
					
					lastUdsList = null;

					Bundle bObject = msg.getData();
					
					if(bObject != null)
					{
						int ecode = bObject.getInt(UDS_JSON_ERROR);
						Log.d("MAIN", "ERROR CODE - " + ecode);
						
						ad.setTitle(R.string.txt_error);
						
						// Only code 1 gets its own text. Any other code shows the title with
						// whatever message the shared alert held last.
						if(ecode == 1)
						{
							ad.setMessage(getString(R.string.txt_error_no_connection));
						}
						
						ad.show();
					}					
				}
			    break;
			 case MESSAGE_GUI_READY:
			    	// Script complete
			    	if(autoScan == false)
			    	{
			    		try
			    		{
							if(pd != null)
							{
								if(pd.isShowing())
								{
									pd.dismiss();
								}
								pd = null;
							}
			    		}
			    		catch(IllegalArgumentException e2)
			    		{
			    			
			    		}
			    	}
			    	else
			    	{
			    		if(scanAllDialog.isShowing())
			    		{
			    			scanAllDialog.dismiss();
			    		}
			    	}
			    	
			    	ad.setTitle("");
			    	ad.setMessage(getString(R.string.txt_compleate));
			    	ad.show();
			    	break;
			 case MESSAGE_ECU_ERROR:
				 	// Offline units are reported only in single mode, so one missing unit does not
				 	// interrupt a scan-all with alerts.
				 	if(autoScan == false)
				 	{
					 	ad.setTitle(R.string.txt_error);
					 	ad.setMessage(getString(R.string.txt_ecu_offline));
					 	ad.show();
				 	}
				 	break;
			 case MESSAGE_ASAM_ID:
			    	 // A result belonging to a script the user stopped is dropped, and the flag is
			    	 // cleared so later runs are processed.
			    	 if(userTerminate == true)
			    	 {
			    		 userTerminate = false;
			    		 break;
			    	 }
			    	 String asamString = msg.getData().getString(TEXT_VALUE);
			    	 // The script variable text is turned into bytes by the script utilities, and
			    	 // VAGUtils extracts the ASAM id, kept until the DTC list message arrives.
			    	 byte[] bb = mMscriptUtils.GetVariableValueString(asamString);
			    	 String asamid = mVAGUtils.GetEcuASAMId(bb);
			    	 if(asamid != null)
			    	 {
			    		 lastEcuASAM = asamid;
			    		 
			    		 Log.d("MAIN", "ASAM UDS ID - " + asamid);
			    		 
						 if(mBluetoothService != null)
						 {
							 mBluetoothService.printf(asamid);
						 }
			    	 }
			    	 
			    	 break;
			 case MESSAGE_ECU_ID:
			    	 if(userTerminate == true)
			    	 {
			    		 userTerminate = false;
			    		 break;
			    	 }
			    	 String ecuIdString = msg.getData().getString(TEXT_VALUE);
			    	 byte[] b = mMscriptUtils.GetVariableValueString(ecuIdString);
			    	 // Freezes the unit number here because ScanAllTask may already raise
			    	 // nowScanIndex for the next unit before the DTC list message is handled. With
			    	 // nowScanIndex 3, results go to row 2.
			    	 savedScanIndex = nowScanIndex;
			    	 Log.d("MAIN","set savedScanIndex - " + savedScanIndex);
			    	 mVAGUtils.SetConnectionType(mBluetoothService.GetConnectionType());
			    	 String ecuid = mVAGUtils.GetEcuId(b);
			    	 if(ecuid != null)
			    	 {
			    		 lastEcuID = ecuid;
			    		 
			    		 Log.d("MAIN", "ECU ID - " + ecuid);
			    		 
			    		 if(mBluetoothService != null)
			    		 {
			    			 mBluetoothService.printf(ecuid);
			    		 }
			    		 
			    		 EcuListItem item;
			    		 if(autoScan == false)
			    		 { 
			    		    item = mEcuListAdapter.getItem(lastScanIndex);
			    		 }
			    		 else
			    		 {
			    			 item = mEcuListAdapter.getItem(savedScanIndex - 1);
			    		 }
			        	 
			    		 // The ECU id becomes the row's description, and the adapter refresh
			    		 // redraws it.
			    		 item.EcuSetDescription(ecuid);
			             mEcuListAdapter.notifyDataSetChanged();
			    	 }
			    	 break;
			 case MESSAGE_SCANN_COMPLETE:
					Log.d("MAIN", "MESSAGE_SCANN_COMPLETE");
					
					Log.d("MAIN", "nowScanIndex - " + nowScanIndex);
					Log.d("MAIN", "scanTotal - " + scanTotal);
					
					if(lastUdsList != null)
					{

						// Decoding runs once: after the last unit of an autoscan (e.g.
						// nowScanIndex 5 of scanTotal 5), or in single mode with nowScanIndex 0. A
						// tap resets nowScanIndex to 0 after a stopped scan.
						if((nowScanIndex == scanTotal) || (autoScan == false && nowScanIndex == 0))
						{
							for(int i = 0;i < lastUdsList.size();i++)
							{
								udsItemStruct uds = lastUdsList.get(i);
								if(uds.ecuASAM != null)
								{
									Log.d("MAIN", "ASAM - " + uds.ecuASAM + ", num DTC - " + uds.numDtc);
								}
							}	
							
							if(isNetworkAvailable())
							{
								String json = mVAGUtils.generateUdsJson(lastUdsList, "email", "token");
								Log.d("MAIN", "UDS JSON - " + json);

								
								// The old progress dialog is closed first so only the decoding
								// dialog stays on screen until MESSAGE_UDS_DECODE_OK or _ERROR
								// dismisses it.
								if(pd != null && pd.isShowing())
								{
									pd.dismiss();
									pd = null;
								}

								pd = ProgressDialog.show(ECUListActivity.this, null , getString(R.string.txt_uds_decoding), false, false);
								
								mBluetoothService.udsDecodeOnline(json);	
								
							}
							else
							{
								ad.setTitle(R.string.txt_error);
								ad.setMessage(getString(R.string.txt_no_internet));
								ad.show();
							}
						}
					}
					else
					{
				    	 Log.d("MAIN", "autoScan - " + autoScan);
				    	 // Without UDS entries the single-mode list opens directly from aList.
				    	 // aList is null after read/clear until a DTC message sets it, so a run
				    	 // with no DTC message opens nothing.
				    	 if(scanTotal >= nowScanIndex && autoScan == false && aList != null)
						 {
				    		 mBluetoothService.sendPrintLog();
				    		 
							 Intent intent = new Intent(mContext, DtcListActivity.class);
							 intent.putParcelableArrayListExtra("com.raimis.dtclist", aList);
				             startActivityForResult(intent, RESULT_DTC_ACTIVITY);
						 }
					}
			     	 break;
			 case MESSAGE_DTC_LIST:
			    	 
			    	
			    	 if(userTerminate == true)
			    	 {
			    		 userTerminate = false;
			    		 break;
			    	 }
			    	 
			    	 String dtc = msg.getData().getString(TEXT_VALUE);
			    	 
			    	 byte[] bDTC = mMscriptUtils.GetVariableValueString(dtc);
			    	 
			    	 // The connection type is refreshed before each decode, since GetDtcList is
			    	 // called with whatever type was last set.
			    	 mDTCUtils.SetConnectionType(mBluetoothService.GetConnectionType());
			    	 
			    	 List<String> dtcs = mDTCUtils.GetDtcList(bDTC);

			    	 // aList is rebuilt on every DTC message, so it holds only the latest unit's
			    	 // faults when the list opens.
			    	 aList = new ArrayList<DtcListItemParcel>();
			    	 if(dtcs != null)
			    	 {
			    		 EcuListItem item;
			    		 if(autoScan == false)
			    		 { 
			    		    item = mEcuListAdapter.getItem(lastScanIndex);
			    		 }
			    		 else
			    		 {
			    			 item = mEcuListAdapter.getItem(savedScanIndex - 1);
			    		 }

			    		 if(dtcs.size() > 0)
			    		 {
			    			 // A unit enters lastUdsList only if an ASAM id arrived before its
			    			 // faults. The id is validated, stored on the row for later matching,
			    			 // and cleared so it cannot be reused for the next unit.
			    			 if(lastEcuASAM != null)
			    			 {
			    				 if(lastUdsList == null)
			    				 {
			    					 lastUdsList = new ArrayList<udsItemStruct>();
			    				 }
			    				 udsItemStruct uds = new udsItemStruct();
			    				 item.ecu_asam_name = mVAGUtils.validateASAM(lastEcuASAM);
			    				 uds.ecuASAM = mVAGUtils.validateASAM(lastEcuASAM);
			    				 uds.ecuID = lastEcuID;
			    				 uds.numDtc = dtcs.size();
			    				 uds.dtcList = dtcs;
			    				 lastUdsList.add(uds);
			    				 lastEcuASAM = null;
			    				 lastEcuID = null;
			    			 }
				    		 // Status 2 marks a unit with faults and enables the history menu. The
				    		 // texts are also copied into aList for the list screen.
				    		 item.EcuSetHistory(true);
				    		 item.textList = dtcs;
				    		 item.EcuSetStatus(2);
				    		 item.EcuSetNumFaultCodes(dtcs.size());
				    		 for(int i = 0;i < dtcs.size();i++)
				    		 {
				    			 DtcListItem item1 = new DtcListItem(1, dtcs.get(i));
				    			 aList.add(new DtcListItemParcel(item1));
				    		 }
			    		 }
			    		 else
			    		 {
			    			 // An empty list means the unit answered with no faults: status 3 and
			    			 // a count of 0. The pending ids are dropped since no decode is
			    			 // needed.
			    			 lastEcuASAM = null;
			    			 lastEcuID = null;
			    			 item.textList = dtcs;
				    		 item.EcuSetStatus(3);
				    		 item.EcuSetNumFaultCodes(0);
			    		 }
			        	 
			             mEcuListAdapter.notifyDataSetChanged();
			    	 }
			    	 else if (bDTC != null && bDTC[0] == 'X')
			    	 {
			    		 EcuListItem item;
			    		 if(autoScan == false)
			    		 { 
			    		    item = mEcuListAdapter.getItem(lastScanIndex);
			    		 }
			    		 else
			    		 {
			    			 item = mEcuListAdapter.getItem(savedScanIndex - 1);
			    		 }
			    		 
			    		 item.EcuSetStatus(3);
			    		 item.EcuSetNumFaultCodes(0);
			             mEcuListAdapter.notifyDataSetChanged();
			    	 }
			    	 else
			    	 {
			    		 // Any other reply puts one "ECU not detected" entry into aList, and the
			    		 // row stays unchanged.
			    		 DtcListItem item2 = new DtcListItem(1, "ECU not detected");
		    			 aList.add(new DtcListItemParcel(item2));
			    	 }
			     	 break;
			 case DIALOG_SHOW:
					String dText = msg.getData().getString(DIALOG_TEXT);
					
					// In single mode the old pd is closed before a new one is shown, so at most
					// one is open. In autoscan the single scanAllDialog is reused and only its
					// texts change.
					if(autoScan == false && pd != null)
					{
				    	 try
				    	 {
							if(pd.isShowing())
							{
								pd.dismiss();
							}
							pd = null;
					    }
				    	catch(IllegalArgumentException e2)
				    	{
				    		
				    	}
					}
						 
					if(autoScan == true)
					{
						scanAllDialog.setTitle(progressTile);
				    	scanAllDialog.setMessage(dText);
				    	if(scanAllDialog.isShowing() == false)
				    	{
				    		
				    		scanAllDialog.show();
				    	}
					}
					else
					{
						pd = ProgressDialog.show(ECUListActivity.this, progressTile, dText , false, false);
					}

				    break;
			 case DIALOG_CLOSE:

					    if(autoScan == false)
					    {
					    	try
					    	{
							    if(pd != null)
							    {
									if(pd.isShowing())
									{

										pd.dismiss();
									}
									pd = null;
							    }
	
						    }
					    	catch(IllegalArgumentException e2)
					    	{
					    		
					    	}
					    }
				    	else
				    	{
				    		if(scanAllDialog.isShowing())
				    		{
				    			scanAllDialog.dismiss();
				    		}
				    	}
				    
				    // dismiss loading box
				    break;
	         // msg.arg1 carries the state. Values not listed here are ignored.
	         case BLUETOOTH_STATE_CHANGE:
	        	 {
	        		 switch(msg.arg1)
	        		 {
	        		 case BLUETOOTH_STATE_DISCONNECTED:
	        			 if(pd != null)
	        			 {
	        				 pd.dismiss();
	        			 }
	        			 mBluetoothService.RemoveConnectRequest();
	        			 Log.d("MAIN", "remove notification BT ready");
	        			 // The notification id is the launcher icon resource id, the same id used
	        			 // when notifying on connect, so this cancel removes that notice.
	        			 notificationManager.cancel(R.drawable.ic_launcher);
	        			 ad.setTitle(getString(R.string.txt_error));
	        			 ad.setMessage(getString(R.string.txt_bluetooth_error));
	        			 ad.show();
	        			 break;
	        		 case BLUETOOTH_STATE_CONNECTED:
	        			 if(pd != null)
	        			 {
	        				 pd.dismiss();
	        			 }
	        			 String appName = mContext.getString(R.string.app_name);
	        			 Intent notifyIntent = new Intent(mContext, MainActivity.class);
	        			 // FLAG_IMMUTABLE is required for PendingIntents on recent Android
	        			 // versions. The intent opens MainActivity when the notice is tapped.
	        			 PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
	        			 Notification.Builder builder = new Notification.Builder(mContext);
	        			 builder.setSmallIcon(R.drawable.ic_launcher)
	        			 		.setContentTitle(appName)
	        			 		.setContentText("Device connected")
	        			 		.setContentIntent(contentIntent);
	        			 Notification notification = builder.getNotification();
	        			 notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        			 notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        			 notificationManager.notify(R.drawable.ic_launcher, notification);
	        			 
	        			 // Rerun the script interrupted by the lost connection
	        			 if(requestReload)
	        			 {
	        				 requestReload = false;
	        				 Log.d("MAIN", "restarting script");
	        				 if(script != null && script.size() > 0)
	        				 {
	        					 mBluetoothService.SetAppHandler(mHandler);
	        					 mBluetoothService.Execute(script);
	        				 }
	        			 }
	        			 break;
	        		 case STATE_RESTORE:
	        			 Log.d("MAIN", "Broken pipe, reconnect BT and reload script");
	        			 // Marks the current script for a rerun once BLUETOOTH_STATE_CONNECTED
	        			 // arrives, and asks the service to reconnect while a progress dialog is
	        			 // shown.
	        			 requestReload = true;
	        			 Log.d("MAIN", "remove notification BT ready");
	        			 notificationManager.cancel(R.drawable.ic_launcher);
	        			 mBluetoothService.SetBluetoothTaskState(SERVICE_RECONNECT_BLUETOOTH);
	        			 if(pd != null)
	        			 {
	        				 pd.dismiss();
	        				 pd = null;
	        			 }
	        			 try
	        			 {
	        				 // Showing a dialog can throw if the activity window is gone. That
	        				 // case is ignored.
	        				 pd = ProgressDialog.show(ECUListActivity.this, null, getString(R.string.txt_connect_bluetooth), false, false);
	        			 }
	        			 catch(Exception e)
	        			 {
	        				 
	        			 }
	        			 break;
	        		 }
	        	 }
	        	 break;

	         // Same routing as DIALOG_SHOW, but the text comes under MSG_TEXT, and a failing show
	         // of scanAllDialog is swallowed.
	         case MSG_SHOW:
			     String mText = msg.getData().getString(MSG_TEXT);
	 
		    	 if(autoScan == false && pd != null)
				 {
			    	 try
			    	 {
						if(pd.isShowing())
						{
							pd.dismiss();
						}
						pd = null;
				    }
			    	catch(IllegalArgumentException e2)
			    	{
			    		
			    	}
				 }
					 
				 if(autoScan == true)
				 {
			    	 scanAllDialog.setTitle(progressTile);
			    	 scanAllDialog.setMessage(mText);
			    	 if(scanAllDialog.isShowing() == false)
			    	 {
			    		 try
			    		 {
			    			 scanAllDialog.show();
			    		 }
			    		 catch(Exception e)
			    		 {
			    			 
			    		 }
			    	 }
				 }
				 else
				 {
					 pd = ProgressDialog.show(ECUListActivity.this, progressTile , mText, false, false);
				 }
				 break;

	         // Same as DIALOG_CLOSE, with any exception from dismissing scanAllDialog also
	         // ignored.
	         case MSG_CLOSE:
				 	if(autoScan == false)
				 	{
						try
						{
							if(pd != null)
							{
								if(pd.isShowing())
								{
									pd.dismiss();
								}
								pd = null;
							}
	
					    }
				    	catch(IllegalArgumentException e2)
				    	{
				    		
				    	}
				    	
				 	}
			    	else
			    	{
			    		try
			    		{
			    			if(scanAllDialog.isShowing())
			    			{
			    				scanAllDialog.dismiss();
			    			}
			    		}
			    		catch(Exception e)
			    		{
			    			
			    		}
			    	}
	        	
	        	 break;
			}
		}
		
	};
 
	private AdapterView.OnItemClickListener mEcuListListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// Stored before anything else because the context menu and the result handler read the
			// row from this index.
			lastScanIndex = position;
			
			progressTile = "";

			// A tap always switches to single mode, even if an autoscan set the flag before, and
			// clears the marks that a stopped autoscan left.
			autoScan = false;
			// nowScanIndex above scanTotal only happens after Stop. Resetting it lets scan
			// completion in single mode pass its nowScanIndex == 0 test, and the drop flag is
			// cleared with it.
			if(nowScanIndex > scanTotal)
			{
				nowScanIndex = 0;
				userTerminate = false;
			}
			
		    if(mBluetoothService != null)
		    {
		    	mBluetoothService.SetAutoscanMode(autoScan);
		    }
			
	    	EcuListItem item = mEcuListAdapter.getItem(position);

	    	if(viewMode == false && item != null)
	    	{

				// Same remapping of bind addresses as ScanAllTask's EXE step. The item is changed
				// in place, so the new value persists for later taps.
				if(item.bindAddr == 4)
				{
					item.bindAddr = 19;
				}
				
				if(item.bindAddr == 97)
				{
					item.bindAddr = 51;
				}
				
	    		try
	    		{

					// The address is sent before the menu opens so the chosen script targets this
					// unit. Any exception, such as a null service or utils before binding, is
					// swallowed and the menu still opens.
					mBluetoothService.SetEcuAddress(item.bindAddr, mMscriptUtils.HexStringToID(item.udsSendAddr), mMscriptUtils.HexStringToID(item.udsRecvAddr));
					
	    		} catch (Exception e) {
	    		}
	    	}

			openContextMenu(mEcuListView);
			
		}
			
	};
	
    private ServiceConnection mServiceConnection = new ServiceConnection() 
    {

        @Override
        public void onServiceConnected(ComponentName className,
		IBinder service) 
        {
        	// The binder is cast to the service's own binder type, which only works when service
        	// and activity share one process.
        	BluetoothService.MyBinder binder = (BluetoothService.MyBinder)service;
        	mBluetoothService = binder.getService();

        	// The script utilities come from the service, which is why decrypting and the scan
        	// task's LOAD step wait for this callback.
        	mMscriptUtils = mBluetoothService.GetMscriptUtilsClass();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	mBluetoothService = null;
        }
    };
	
	/**
	 * A polling state machine on a worker thread. LOAD decrypts read_dtc once, and then the task
	 * cycles WAIT, EXE, WAIT: each EXE starts one unit and each WAIT waits for the service to
	 * finish before moving on.
	 */
	public class ScanAllTask extends Thread 
	{
		@Override
		public void run()
		{
			boolean exit_task = false;
			while(exit_task == false)
			{

				switch(scanTaskState)
				{
				case SCAN_TASK_STATE_WAIT:
				      // Polls every 200 ms until the service is bound and idle. The interrupt is
				      // only logged, so interrupting the thread does not stop it.
				      if(mBluetoothService == null)
				      {
						try 
						{
							Thread.sleep(200);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
				    	  break;
				      }
				      
				      if(mBluetoothService.isExecuting() == true)
				      {
						try 
						{
							Thread.sleep(200);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
				    	  break;
				      }
					// Advances to the next unit, e.g. from 2 to 3 of 5. When the number reaches
					// scanTotal, the service leaves autoscan mode before the last unit runs.
					if(nowScanIndex < scanTotal)
					{
						scanTaskState = SCAN_TASK_STATE_EXE;
						nowScanIndex ++;
						if(nowScanIndex == scanTotal)
						{
							mBluetoothService.SetAutoscanMode(false);
						}
			    	}
					else 
					{
						// Once every unit has been started, the task leaves only when
						// userTerminate is set or another thread changes scanTaskState.
						if (userTerminate)
						{
							exit_task = true;
						}
					}
					break;

				case SCAN_TASK_STATE_LOAD: 
					// The activity may still be binding when the task starts, so LOAD retries
					// every 200 ms until mMscriptUtils is set.
					if (mMscriptUtils == null)
					{
						try 
						{
							Thread.sleep(200);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
					}
					else
					{
	    		       script.clear();
	    		       try
	    		       {
	              		  	InputStream strm = mContext.getResources().openRawResource(R.raw.read_dtc);
	                     	plain_data_out = mMscriptUtils.DecryptFile(strm, pubKeyBytes);
	      	  	  		    ByteArrayInputStream bais = new ByteArrayInputStream(plain_data_out);
	  	    	      		BufferedReader in = new BufferedReader((new InputStreamReader(bais)));

	    	    	      	String line = null;
	    	    	      	do
	    	    	      	{
	    	    	      		line = in.readLine();
	    	    	      		script.add(line);
	    	    	      	}while(line != null);
	    	    	    } 
	    	    	    catch (Exception e) 
	    	    	    {
	     	      	   		Log.d("MAIN", "exception while reading - " + e);
	     	      	   		// A decrypt or read failure ends the scan, since no script can run.
	     	      	   		exit_task = true;
	    	    	    }
	    	    	    // A successful read leaves at least the trailing null entry, so the task
	    	    	    // moves to WAIT and starts the first unit from there.
	    	    	    if (script.size()>0)
	    	    	    {
	    	    	      	scanTaskState = SCAN_TASK_STATE_WAIT;
	    	    	    }
					}
					break;
					
				case SCAN_TASK_STATE_EXE: 
					if ((script.size()>0)&&(mBluetoothService != null))
					{
						// nowScanIndex was already raised in WAIT, so the current unit is row
						// nowScanIndex - 1.
						EcuListItem item = mEcuListAdapter.getItem(nowScanIndex - 1);
						
						Log.d("MAIN", "run scan for - " + item.ecu_name);
						
						if(item.bindAddr == 4)
						{
							item.bindAddr = 19;
						}
						
						if(item.bindAddr == 97)
						{
							item.bindAddr = 51;
						}
						
		    			// Send bindAddr and UDS read/write addresses
	    				mBluetoothService.SetEcuAddress(item.bindAddr, mMscriptUtils.HexStringToID(item.udsSendAddr), mMscriptUtils.HexStringToID(item.udsRecvAddr));
						// The title is set before Execute so that dialogs opened by this unit's
						// messages show e.g. "Engine 3/5".
						progressTile = item.ecu_name + " " + nowScanIndex + "/" + scanTotal;
			    	    mBluetoothService.SetAppHandler(mHandler);
				    	mBluetoothService.Execute(script);
				    	// Returning to WAIT right after Execute relies on isExecuting to hold the
				    	// next unit back until this one finishes.
				    	scanTaskState = SCAN_TASK_STATE_WAIT;
					}
					else
					{
						exit_task = true;
					}
					break;

				default:
					exit_task = true;
					break;
				}	
			}
			
			Log.d("MAIN", " ---- AUTOSCAN COMPLEATE ----");
			// Runs however the loop ended, so the handler returns to single-mode routing and the
			// service leaves autoscan mode.
			autoScan = false;
			scanTaskState = SCAN_TASK_STATE_DEFAULT;
			
			if(mBluetoothService != null)
			{
				mBluetoothService.SetAutoscanMode(autoScan);
			}
		}
		
	}	
}
