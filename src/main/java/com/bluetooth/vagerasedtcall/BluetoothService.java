/*
 * Keeps a Bluetooth serial link to an adapter that takes AT commands, and runs diagnostic scripts
 * over it from inside an Android service. Clients bind through MyBinder, then pass in a handler, a
 * context and settings. Most request methods only change stateBluetoothTask. One BluetoothTask
 * thread polls that state and does the work: connect, reconnect, disconnect, run a script, read
 * the adapter version or flash firmware. When a link comes up, its socket and streams are handed
 * to BluetoothFuncs, and results go back as Handler messages. onCreate builds BluetoothFuncs, so
 * SetAppHandler and SetAppContext only work after it.
 */
package com.bluetooth.vagerasedtcall;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothService extends Service implements LocationListener {

    /**
     * Well-known Serial Port Profile UUID. ConnectBluetooth and ReconnectBluetooth use it for the
     * service-record socket.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Handler mHandler;
    private Context mContext;
    private BluetoothService serviceRef;
    /**
     * The worker thread reads this while ServiceStop may set it to null, so readers copy it into a
     * local before using it.
     */
    private volatile MscriptEngine mMscriptEngine;
    private BluetoothFuncs mBluetoothFuncs;
    /**
     * Created once, on the first SetAppContext call. Every forwarding method skips it while it is
     * still null.
     */
    private OnlineTask mOnlineTask = null;

    private final IBinder binder = new MyBinder();
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Guards onCreate so that BluetoothFuncs, the engine and the worker thread are set up only
     * once per instance.
     */
    private boolean serviceRunning = false;
    /**
     * Counts 100 ms ticks in the KEEP state. At 100 ticks, about 10 s plus the time the commands
     * take, the adapter is pinged and the count restarts.
     */
    private int keep_timer;

    private BluetoothTask mBluetoothTask = null;
    private CheckElmTask mCheckElmTask = null;
    /**
     * Drives the worker loop through the SERVICE_* values, and 0 ends the thread. Both the worker
     * and the public request methods write it, which is why it is volatile.
     */
    private volatile int stateBluetoothTask = 0;
    private BluetoothSocket btSocket = null;
    private BluetoothDevice _lastBluetoothDevice;
    /**
     * 2 means the service-record socket connected, 3 means the channel-1 socket did, and 0 means
     * neither. ReconnectBluetooth uses it to rebuild the same kind of socket.
     */
    private int btSocketType = 0;

    private OutputStream outStream = null;
    private InputStream inStream = null;
    private String defDeviceMac = null;

    private volatile boolean bluetoothConnected = false;
    /**
     * Set whenever the worker enters CONNECT. While it stays true and the link is down, SLEEP
     * retries the connect about every 2 s.
     */
    private volatile boolean bluetoothConnectRequest = false;
    /**
     * Once set it is never cleared, so the worker ends on its next SLEEP or CONNECT turn.
     */
    private volatile boolean serviceStopRequest = false;
    /**
     * Stored by Execute, then passed to the engine in PREEXECUTE.
     */
    private List<String> currentScript;
    private boolean adapterCarProg = false;

    private String sFirmwareUpdate = null;
    private LocationManager locationManager = null;
    private double lastLatitude = 0;
    private double lastLongitude = 0;

    private boolean wifiState = false;
    private boolean autoScan = false;
    private boolean doUploadLog = false;
    /**
     * Script log lines, plus lines added through printf. sendPrintLog uploads it, and the next
     * Execute empties it.
     */
    public List<String> printLog;
    /**
     * When true, the next Execute clears printLog first. sendPrintLog sets it again, so each
     * upload starts a fresh log.
     */
    private boolean clearLog = true;

    /**
     * Passed to OnlineTask only when SetAppContext creates it. Later calls to SetLocationData do
     * not reach an OnlineTask that already exists.
     */
    private byte[] bufLatitude = null;
    private byte[] bufLongitude = null;
    private UUID deviceUuid = null;

    /**
     * Replaced with a new empty map by each checkElmAdapter call, then filled by CheckElmTask with
     * AT command text mapped to the raw reply.
     */
    private HashMap<String, String> elmCmdMap = null;

    /**
     * Worker states. A value is chosen by a public method or by the worker itself, and each case
     * below ends by choosing the next one.
     */
    private static final int SERVICE_STATE_SLEEP = 1;
    private static final int SERVICE_CONNECT_BLUETOOTH = 2;
    private static final int SERVICE_DISCONNECT_BLUETOOTH = 3;
    private static final int SERVICE_STATE_CONNECTED = 4;
    private static final int SERVICE_STATE_KEEP = 5;
    private static final int SERVICE_STATE_PING = 6;
    private static final int SERVICE_RECONNECT_BLUETOOTH = 7;
    private static final int SERVICE_STATE_EXECUTING = 8;
    private static final int SERVICE_STATE_ELM_VERSION = 9;
    private static final int SERVICE_STATE_ELM_UPDATE = 10;
    private static final int SERVICE_STATE_PREEXECUTE = 18;

    /**
     * Returned from onBind, so a bound client can call the service's public methods directly.
     */
    public class MyBinder extends Binder {
        BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * The single worker thread behind the state machine. It runs until stateBluetoothTask is 0,
     * then terminates the engine and closes the socket.
     */
    public class BluetoothTask extends Thread {

        public void run(){
            Log.d("MAIN", "--- Service BluetoothTask start ---");

            while(stateBluetoothTask != 0){
                switch(stateBluetoothTask){
                    // The idle state. isExecuting reports false only here, and Execute,
                    // GetElmAPPVersion and UpdateElmAPPFirmware accept work only here.
                    case SERVICE_STATE_SLEEP:
                        if(serviceStopRequest){
                            stateBluetoothTask = 0;
                        }
                        else{
                            try {
                                Thread.sleep(2000);

                                // A connect is attempted only when a request is pending and no
                                // link is up. Any stale socket is closed first so ConnectBluetooth
                                // starts from a clean state. A state that another thread set
                                // during the sleep is kept: it runs first.
                                synchronized (BluetoothService.this) {
                                    if(stateBluetoothTask == SERVICE_STATE_SLEEP && bluetoothConnected == false && bluetoothConnectRequest == true){
                                        stateBluetoothTask = SERVICE_CONNECT_BLUETOOTH;

                                        if(btSocket != null) {
                                            CloseBluetoothSocket(btSocket);
                                            btSocket = null;
                                        }
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case SERVICE_CONNECT_BLUETOOTH:
                        // Setting the request here makes a failed attempt retry. The failure path
                        // goes to SLEEP, and SLEEP comes back here while no link is up.
                        bluetoothConnectRequest = true;

                        if(serviceStopRequest){
                            stateBluetoothTask = 0;
                        }
                        else if(defDeviceMac != null){

                            BluetoothDevice btDevice = null;
                            try {
                                // getRemoteDevice throws IllegalArgumentException for a malformed
                                // address. That goes back to SLEEP with the request still set, so
                                // the attempt repeats.
                                btDevice = mBluetoothAdapter.getRemoteDevice(defDeviceMac);
                                btSocket = ConnectBluetooth(btDevice);
                            }
                            catch(IllegalArgumentException ex){
                                btSocket = null;
                                stateBluetoothTask = SERVICE_STATE_SLEEP;
                                break;
                            }

                            // Neither socket connected. The UI is told the link is down, and SLEEP
                            // retries later.
                            if(btSocket == null) {
                                stateBluetoothTask = SERVICE_STATE_SLEEP;

                                if (mHandler != null)
                                    mHandler.obtainMessage(MainActivity.BLUETOOTH_STATE_CHANGE, MainActivity.BLUETOOTH_STATE_DISCONNECTED, -1).sendToTarget();
                            }
                            else {
                                try {
                                    // A failure to get either stream closes the socket and returns
                                    // to SLEEP without a message to the handler.
                                    inStream = btSocket.getInputStream();

                                } catch (IOException e) {
                                    CloseBluetoothSocket(btSocket);
                                    btSocket = null;
                                    stateBluetoothTask = SERVICE_STATE_SLEEP;
                                    break;
                                }

                                try {
                                    outStream = btSocket.getOutputStream();
                                } catch (IOException e) {
                                    CloseBluetoothSocket(btSocket);
                                    btSocket = null;
                                    stateBluetoothTask = SERVICE_STATE_SLEEP;
                                    break;
                                }

                                Log.d("MAIN", "BT device connected - OK");

                                bluetoothConnected = true;

                                // The streams are not used yet. The CONNECTED state hands them to
                                // BluetoothFuncs on the next turn.
                                stateBluetoothTask = SERVICE_STATE_CONNECTED;

                                if (mHandler != null)
                                    mHandler.obtainMessage(MainActivity.BLUETOOTH_STATE_CHANGE, MainActivity.BLUETOOTH_STATE_CONNECTED, -1).sendToTarget();
                            }
                        }
                        else{
                            // With no device set, the request is dropped, so SLEEP does not keep
                            // coming back here.
                            Log.d("MAIN", "Bluetooth device not set");
                            stateBluetoothTask = SERVICE_STATE_SLEEP;
                            bluetoothConnectRequest = false;
                        }
                        break;

                    // Closes the old link and goes straight to CONNECT, without a disconnect
                    // message in between.
                    case SERVICE_RECONNECT_BLUETOOTH:
                        if(btSocket != null){
                            CloseBluetoothSocket(btSocket);
                            btSocket = null;
                        }
                        bluetoothConnected = false;
                        stateBluetoothTask = SERVICE_CONNECT_BLUETOOTH;
                        break;

                    // bluetoothConnectRequest is left as it is. If it is still set, SLEEP
                    // reconnects about 2 s later.
                    case SERVICE_DISCONNECT_BLUETOOTH:
                        if(btSocket != null) {
                            CloseBluetoothSocket(btSocket);
                            btSocket = null;
                        }
                        if(mHandler != null)
                            mHandler.obtainMessage(MainActivity.BLUETOOTH_STATE_CHANGE, MainActivity.BLUETOOTH_STATE_DISCONNECTED, -1).sendToTarget();

                        bluetoothConnected = false;
                        stateBluetoothTask = SERVICE_STATE_SLEEP;
                        break;

                    // A version query is sent before any script starts. last_bluetooth_error of 1
                    // after it is taken to mean the link is lost.
                    case SERVICE_STATE_PREEXECUTE:
                        int elm_version = mBluetoothFuncs.GetElmVersion();
                        if(mBluetoothFuncs.last_bluetooth_error == 1){
                            Log.d("MAIN", "ELM connection lost");
                            bluetoothConnected = false;
                            stateBluetoothTask = SERVICE_STATE_SLEEP;
                            if(mHandler != null)
                                mHandler.obtainMessage(MainActivity.BLUETOOTH_STATE_CHANGE, MainActivity.STATE_NOT_CONNECTED, -1).sendToTarget();
                            break;
                        }
                        Log.d("MAIN", "ELM ver - "+elm_version);

                        printLog.add("ELM ver - " + elm_version);
                        printLog.add("UUID - " + deviceUuid);

                        // The state is set to EXECUTING before Execute is called, so isExecuting
                        // already reports true while the engine starts. An engine that ServiceStop
                        // took away meanwhile runs nothing.
                        MscriptEngine engine = mMscriptEngine;
                        if(engine == null){
                            stateBluetoothTask = SERVICE_STATE_SLEEP;
                            break;
                        }
                        stateBluetoothTask = SERVICE_STATE_EXECUTING;
                        engine.autoScan = autoScan;
                        engine.Execute(currentScript, mBluetoothFuncs, adapterCarProg);
                        break;

                    case SERVICE_STATE_EXECUTING:
                        // Termination is polled about once per second through two 500 ms sleeps.
                        // The engine is read once per turn because ServiceStop may clear the
                        // reference meanwhile; once it is gone the worker returns to SLEEP, where
                        // the stop request is seen.
                        try {
                            Thread.sleep(500);

                            MscriptEngine running = mMscriptEngine;
                            if(running != null) {
                                Thread.sleep(500);
                                if (running.isScriptTerminate()) {
                                    if (mHandler != null)
                                        mHandler.obtainMessage(MainActivity.MESSAGE_SCANN_COMPLETE, 1, -1).sendToTarget();

                                    stateBluetoothTask = SERVICE_STATE_SLEEP;
                                }
                            }
                            else
                                stateBluetoothTask = SERVICE_STATE_SLEEP;

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;

                    // Resets the CAN timing fields and points BluetoothFuncs at the new socket and
                    // streams. Every later command uses these.
                    case SERVICE_STATE_CONNECTED:
                        mBluetoothFuncs.LastCanTime = 0;
                        mBluetoothFuncs.BluetoothCanTimeout = 500;

                        mBluetoothFuncs.btSocket = btSocket;
                        mBluetoothFuncs.inStream = inStream;
                        mBluetoothFuncs.outStream = outStream;

                        stateBluetoothTask = SERVICE_STATE_SLEEP;
                        break;

                    // Nothing in this loop enters KEEP. Only SetBluetoothTaskState can. Another
                    // thread may change the state during the sleep, so it is checked again
                    // afterwards.
                    case SERVICE_STATE_KEEP:
                        try {
                            Thread.sleep(100);
                            keep_timer++;

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if(stateBluetoothTask != SERVICE_STATE_KEEP){
                            keep_timer = 0;
                            break;
                        }

                        if(keep_timer == 100){
                            keep_timer = 0;

                            // Stale bytes are flushed first, so the ATI reply is not mixed with
                            // earlier output.
                            mBluetoothFuncs.ElmFlushBuffer(100);

                            String btResponse = mBluetoothFuncs.ElmBluetoothCommand("ATI", 500);
                            Log.d("MAIN", "BT response "+btResponse);

                            if(mBluetoothFuncs.last_bluetooth_error == 1){
                                Log.d("MAIN", "BT connection lost, roconnect...");
                                // A failed ping goes through DISCONNECT. If a connect request is
                                // still set, SLEEP then reconnects.
                                stateBluetoothTask = SERVICE_DISCONNECT_BLUETOOTH;
                            }
                        }
                        break;

                    // The version is read only over a live link. Either way the UI gets exactly
                    // one message, and the worker returns to SLEEP.
                    case SERVICE_STATE_ELM_VERSION:
                        if(bluetoothConnected){
                            int ver = mBluetoothFuncs.GetElmAPPVersion();

                            Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_ELM_APP_VER, 1, -1);
                            Bundle bundle = new Bundle();
                            bundle.putInt(MainActivity.TREE_VERSION, ver);
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        }
                        else{
                            Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_ELM_APP_UPDATE_ERROR, 1, -1);
                            msg.setData(new Bundle());
                            mHandler.sendMessage(msg);
                        }

                        stateBluetoothTask = SERVICE_STATE_SLEEP;
                        break;

                    // After a flash the path is cleared and the OK message is posted. If the link
                    // is down or no path is set, the worker returns to SLEEP without any message.
                    case SERVICE_STATE_ELM_UPDATE:
                        if(bluetoothConnected && sFirmwareUpdate != null) {
                            mBluetoothFuncs.FlashProgram(sFirmwareUpdate);
                            sFirmwareUpdate = null;

                            Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_ELM_APP_UPDATE_OK, 1, -1);
                            msg.setData(new Bundle());
                            mHandler.sendMessage(msg);
                        }

                        stateBluetoothTask = SERVICE_STATE_SLEEP;
                        break;
                }
            }

            // Reached only after the state becomes 0. A still-running script is stopped and the
            // link flags are cleared.
            if(mMscriptEngine != null) {
                mMscriptEngine.Terminate();
                mMscriptEngine = null;
            }

            if(btSocket != null){
                CloseBluetoothSocket(btSocket);
            }

            bluetoothConnectRequest = false;
            bluetoothConnected = false;
            Log.d("MAIN", "--- Service BluetoothTask stop ---");
        }
    }

    /**
     * One-shot probe of the adapter. It sends a fixed sequence of AT commands and stores each raw
     * reply in elmCmdMap under the command text. It always posts MESSAGE_TEST_COMPLETE when done.
     */
    public class CheckElmTask extends Thread {

        public void run() {
            Log.d("MAIN", "--- CheckElmTask start ---");

            // Discards anything the adapter sent earlier, so ATE0's reply is read clean.
            mBluetoothFuncs.ElmFlushBuffer(100);

            // Only this first reply decides whether the adapter answers at all. A null or empty
            // reply (nothing before the timeout) marks the link as down and skips every other
            // command.
            String res = mBluetoothFuncs.ElmBluetoothCommand("ATE0", 500);
            if(res != null && res.length() > 0) {
                res = mBluetoothFuncs.ElmBluetoothCommand("ATI", 500);
                Log.d("MAIN", "ATI - " + res);
                elmCmdMap.put("ATI", res);

                res = mBluetoothFuncs.ElmBluetoothCommand("ATSP6", 500);
                Log.d("MAIN", "ATSP6 - " + res);
                elmCmdMap.put("ATSP6", res);

                res = mBluetoothFuncs.ElmBluetoothCommand("ATAL", 500);
                Log.d("MAIN", "ATAL - " + res);
                elmCmdMap.put("ATAL", res);

                res = mBluetoothFuncs.ElmBluetoothCommand("ATCFC0", 500);
                Log.d("MAIN", "ATCFC0 - " + res);
                elmCmdMap.put("ATCFC0", res);

                res = mBluetoothFuncs.ElmBluetoothCommand("ATCF 200", 500);
                Log.d("MAIN", "ATCF 200 - " + res);
                elmCmdMap.put("ATCF 200", res);

                res = mBluetoothFuncs.ElmBluetoothCommand("ATFCSD 30 00 20", 500);
                Log.d("MAIN", "ATFCSD 30 00 20 - " + res);
                elmCmdMap.put("ATFCSD 30 00 20", res);

                res = mBluetoothFuncs.ElmBluetoothCommand("ATFCSH 710", 500);
                Log.d("MAIN", "ATFCSH 710 - " + res);
                elmCmdMap.put("ATFCSH 710", res);

                res = mBluetoothFuncs.ElmBluetoothCommand("ATV1", 500);
                Log.d("MAIN", "ATV1 - " + res);
                elmCmdMap.put("ATV1", res);

                // Its reply is not stored and not checked.
                mBluetoothFuncs.ElmBluetoothCommand("ATZ", 500);
            }
            else
                bluetoothConnected = false;

            // Exceptions are swallowed, so with no handler set, the NullPointerException from
            // mHandler is ignored and the task still ends.
            try {
                Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_TEST_COMPLETE);
                mHandler.sendMessage(msg);
            }
            catch (Exception e){}

            Log.d("MAIN", "--- CheckElmTask stop ---");
        }
    }

    public BluetoothService() {}

    @Override
    public void onCreate() {
        Log.d("MAIN", "BluetoothService onCreate - "+serviceRunning);

        // clearLog = true makes the first Execute start with an empty log.
        printLog = new ArrayList<>();
        // deviceUuid starts as null. Until SetDeviceUUID runs, log lines and OnlineTask see it as
        // the string "null".
        clearLog = true;

        deviceUuid = null;

        try{
            // Can return null on a device without Bluetooth. isBluetoothAvailable then returns
            // false, and the adapter-based getters return null or false.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        catch (Exception e){
            Log.d("MAIN", "BLUETOOTH permission not activated");
        }

        if(serviceRunning == false) {
            keep_timer = 0;

            mBluetoothFuncs = new BluetoothFuncs();
            mMscriptEngine = new MscriptEngine();

            serviceRunning = true;
            mBluetoothTask = new BluetoothTask();
            // The state must be non-zero before start(), or the worker's loop would exit at once.
            stateBluetoothTask = SERVICE_STATE_SLEEP;

            mBluetoothTask.start();

            // Only the last known fix is read here, and GPS is preferred over the network
            // provider. A missing permission leaves the coordinates at 0.
            locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = false;
            boolean networkEnabled = false;

            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            Location location = null;
            if(locationManager != null && gpsEnabled) {
                try {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            else if(locationManager != null && networkEnabled) {
                try {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            if(location != null){
                lastLatitude = location.getLatitude();
                lastLongitude = location.getLongitude();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,  int flags, int startId) {
        Log.d("MAIN", "BluetoothService onStartCommand - "+intent);

        Log.d("MAIN", "serviceRunning - "+serviceRunning);

        // Asks the system to recreate the service if it is killed. The intent itself is only
        // logged.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MAIN", "BluetoothService onBind");

        return binder;
    }

    /**
     * Each call clears the previous results and starts a new probe thread, even if one is still
     * running.
     */
    public void checkElmAdapter(){
        elmCmdMap = new HashMap<>();
        mCheckElmTask = new CheckElmTask();
        mCheckElmTask.start();
    }

    /**
     * Returns null when the link is down, including when CheckElmTask found no reply to ATE0.
     * Otherwise it returns the live map the probe is filling.
     */
    public HashMap<String, String> getTestResult(){
        if(bluetoothConnected == false)
            return null;
        else{
            return elmCmdMap;
        }
    }

    public String getAddress(){
        try {
            if (mBluetoothAdapter != null)
                return mBluetoothAdapter.getAddress();
        }
        catch (Exception e){}

        return null;
    }

    /**
     * The flag is kept for sendPrintLog, and the state is forwarded to OnlineTask if it exists.
     */
    public void SetWiFiState(boolean state){
        wifiState = state;
        if(mOnlineTask != null)
            mOnlineTask.SetInternetState(state);
    }

    public void SetLocationData(byte[] _bufLatitude, byte[] _bufLongitude){
        bufLatitude = _bufLatitude;
        bufLongitude = _bufLongitude;
    }

    public void SetUploadMode(boolean state){
        doUploadLog = state;
    }

    public void SetAutoscanMode(boolean state){
        autoScan = state;
    }

    /**
     * Needs BluetoothFuncs from onCreate. The handler is passed to every helper that exists now.
     * OnlineTask created later gets whatever handler is current at that point.
     */
    public void SetAppHandler(Handler _handler){
        mHandler = _handler;

        mBluetoothFuncs.SetHandler(mHandler);
        if(mOnlineTask != null)
            mOnlineTask.SetHandler(mHandler);

        if(mMscriptEngine != null)
            mMscriptEngine.SetHandler(mHandler);
    }

    public void SetBluetoothFuncs(BluetoothFuncs _mBluetoothFuncs){
    }

    /**
     * The first call creates and starts OnlineTask with the current handler, location buffers and
     * UUID. Later calls only update the context in BluetoothFuncs.
     */
    public void SetAppContext(Context _context){
        mContext = _context;

        mBluetoothFuncs.SetContext(mContext);

        if(mOnlineTask == null) {
            mOnlineTask = new OnlineTask(mContext, mHandler);
            mOnlineTask.start();
            mOnlineTask.SetLocationData(bufLatitude, bufLongitude);
            mOnlineTask.setDeviceUUID(deviceUuid + "");
        }
    }

    public void sendPrintLog(){
        // Set even when the upload is skipped, so the next Execute still starts a new log.
        clearLog = true;

        if(wifiState == false && doUploadLog == false)
            return;

        if(mOnlineTask != null && printLog != null)
            mOnlineTask.sendPrintLog(printLog);
    }

    public void udsDecodeOnline(String response){
        if(mOnlineTask != null)
            mOnlineTask.udsDecodeOnline(response);
    }

    /**
     * This only requests a stop. The worker thread ends on its next SLEEP or CONNECT turn.
     * EXECUTING returns to SLEEP once the engine is gone; a long KEEP loop never checks the flag.
     */
    public void ServiceStop(){
        if(mOnlineTask != null)
            mOnlineTask.cancel();

        if(mMscriptEngine != null)
            mMscriptEngine.Terminate();
        mMscriptEngine = null;

        serviceStopRequest = true;
    }

    /**
     * Returns null after ServiceStop, because the engine reference is then gone.
     */
    public MscriptUtils GetMscriptUtilsClass(){
        if(mMscriptEngine != null)
            return mMscriptEngine.mMscriptUtils;
        else
            return null;
    }

    /**
     * Stores the addresses in BluetoothFuncs and marks them as set. Commands sent from then on use
     * them.
     */
    public void SetEcuAddress(int bindAddr, int uds_send_addr, int uds_recv_addr){
        mBluetoothFuncs.vag_bind_addr = bindAddr;
        mBluetoothFuncs.udsSendAddr = uds_send_addr;
        mBluetoothFuncs.udsRecvAddr = uds_recv_addr;

        mBluetoothFuncs.vag_bind_addr_set = true;
    }

    /**
     * Stops SLEEP from starting new connect attempts. An existing link stays up.
     */
    public void RemoveConnectRequest(){
        bluetoothConnectRequest = false;
    }

    public int GetConnectionType(){
        // Reads the engine without a null check, so it needs a call order that does not follow
        // ServiceStop.
        return mMscriptEngine.GetConnectionType();
    }

    public boolean isBluetoothConnected(){
        return bluetoothConnected;
    }

    public boolean isBluetoothAvailable(){
        return mBluetoothAdapter != null;
    }

    /**
     * A null string is not added to the log, but it is still passed to WriteLog.
     */
    public void printf(String str){
        if(str != null)
            printLog.add(str);

        if(mBluetoothFuncs != null && mBluetoothFuncs.logFuncs != null)
            mBluetoothFuncs.logFuncs.WriteLog(str);
    }

    public boolean isBluetoothEnabled(){
        try {
            if (mBluetoothAdapter != null)
                return mBluetoothAdapter.isEnabled();
        }
        catch (Exception e){}

        return false;
    }

    /**
     * Read on each CONNECT turn. A change takes effect at the next connect attempt.
     */
    public void SetDefaultDevice(String mac){
        defDeviceMac = mac;
    }

    public void SetDeviceUUID(UUID uuid){
        deviceUuid = uuid;

        if(mOnlineTask != null)
            mOnlineTask.setDeviceUUID(deviceUuid + "");
    }

    public UUID GetDeviceUUID(){
        return deviceUuid;
    }

    public Set<BluetoothDevice> GetPairedDevices(){
        if(mBluetoothAdapter != null) {
            // Older platform levels have no connect permission and report it as not granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }

            return mBluetoothAdapter.getBondedDevices();
        }
        else
            return null;
    }

    /**
     * Writes any value without checks or locking. 0 ends the worker, and the connect state starts
     * a connect with retries.
     */
    public void SetBluetoothTaskState(int newState){
        stateBluetoothTask = newState;
    }

    public boolean isExecuting(){
        // Every non-SLEEP state counts as busy, including connecting, keep-alive and the ended
        // state 0.
        return stateBluetoothTask != SERVICE_STATE_SLEEP;
    }

    public void TerminateScript(){
        // Only signals the engine. The EXECUTING state sees isScriptTerminate, posts
        // MESSAGE_SCANN_COMPLETE and returns to SLEEP.
        if(mMscriptEngine != null)
            mMscriptEngine.Terminate();
    }

    /**
     * Synchronized with the SLEEP block, so it cannot race the switch to CONNECT. A null script or
     * a busy worker is ignored silently, after the log may already have been cleared.
     */
    public synchronized void Execute(List<String> script) {
        if(clearLog){
            clearLog = false;
            printLog.clear();
        }

        if(script == null)
            return;

        if(stateBluetoothTask != SERVICE_STATE_SLEEP)
            return;

        currentScript = script;

        // After ServiceStop the engine is null, so the script is stored but never run.
        if(mMscriptEngine != null) {
            adapterCarProg = false;

            stateBluetoothTask = SERVICE_STATE_PREEXECUTE;
        }
    }

    /**
     * The reply always arrives through the handler: MESSAGE_ELM_APP_VER with the version or
     * MESSAGE_ELM_APP_UPDATE_ERROR when the link is down, or straight away when the worker is busy.
     */
    public synchronized void GetElmAPPVersion(){
        // Synchronized like Execute. The request is queued only when the worker is idle, and the
        // worker then replies.
        if(stateBluetoothTask == SERVICE_STATE_SLEEP)
            stateBluetoothTask = SERVICE_STATE_ELM_VERSION;
        else{
            Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_ELM_APP_UPDATE_ERROR, 1, -1);
            msg.setData(new Bundle());
            mHandler.sendMessage(msg);
        }
    }

    /**
     * The path is stored only when the worker is idle. Otherwise MESSAGE_ELM_APP_UPDATE_ERROR is
     * posted at once and the path is discarded.
     */
    public synchronized void UpdateElmAPPFirmware(String path){
        if(stateBluetoothTask == SERVICE_STATE_SLEEP) {
            sFirmwareUpdate = path;
            stateBluetoothTask = SERVICE_STATE_ELM_UPDATE;
        }
        else{
            Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_ELM_APP_UPDATE_ERROR, 1, -1);
            msg.setData(new Bundle());
            mHandler.sendMessage(msg);
        }
    }

    /**
     * The shared stream fields are closed and cleared whatever socket is passed in. The socket's
     * own close error is only printed.
     */
    private void CloseBluetoothSocket(BluetoothSocket socket){
        if(inStream != null){
            try {
                inStream.close();
            } catch (Exception e) {
            }
            inStream = null;
        }

        if(outStream != null){
            try {
                outStream.close();
            } catch (Exception e) {
            }
            outStream = null;
        }

        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The new socket is built but not connected, and the caller must connect it. Types 1 and 2
     * both build the service-record socket.
     */
    public BluetoothSocket ReconnectBluetooth(){
        if(_lastBluetoothDevice != null) {
            if (btSocket != null)
                CloseBluetoothSocket(btSocket);

            try {
                if(btSocketType == 3){
                    Method m = _lastBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                    btSocket = (BluetoothSocket) m.invoke(_lastBluetoothDevice, 1);
                }
                else if(btSocketType == 2){
                    Method m = _lastBluetoothDevice.getClass().getMethod("createRfcommSocketToServiceRecord", new Class[] {UUID.class});
                    btSocket = (BluetoothSocket) m.invoke(_lastBluetoothDevice, MY_UUID);
                }
                else if(btSocketType == 1){
                    Method m = _lastBluetoothDevice.getClass().getMethod("createRfcommSocketToServiceRecord", new Class[] {UUID.class});
                    btSocket = (BluetoothSocket) m.invoke(_lastBluetoothDevice, MY_UUID);
                }

            }
            catch (Exception e) {
                Log.d("MAIN", "Exception while reconnect bluetooth - " + e);
                return null;
            }

            return btSocket;
        }

        return null;
    }

    /**
     * Records the device for ReconnectBluetooth and resets btSocketType. It returns a connected
     * socket or null, and the type is set only on success.
     */
    private BluetoothSocket ConnectBluetooth(BluetoothDevice device){
        btSocketType = 0;
        _lastBluetoothDevice = device;

        BluetoothSocket mmSocket_new = null;
        BluetoothSocket mmSocket_def = null;

        // Without the channel-based socket no service-record socket is tried either
        try{
            Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
            // Uses reflection to open an RFCOMM socket on channel 1, without a service lookup.
            mmSocket_new = (BluetoothSocket) m.invoke(device, 1);
        }
        catch (Exception e) {
            return null;
        }

        try{
            Method m = device.getClass().getMethod("createRfcommSocketToServiceRecord", new Class[] {UUID.class});
            mmSocket_def = (BluetoothSocket) m.invoke(device, MY_UUID);
            Log.d("MAIN", "mmSocket_new - " + mmSocket_def);
        }
        catch (Exception e) {}

        if(mmSocket_new == null && mmSocket_def == null)
            return null;

        // The service-record socket is tried first. The channel-1 socket is only a fallback when
        // that connect throws. The socket that is not returned is closed.
        if(mmSocket_def != null) {
            try {
                // The result of this permission check is ignored. connect may still throw
                // SecurityException, which counts as a failed connect like IOException.
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
                mmSocket_def.connect();
                // Marks a service-record connect, so ReconnectBluetooth later rebuilds the same
                // kind of socket.
                btSocketType = 2;
                try { mmSocket_new.close(); } catch (IOException e) {}
                return mmSocket_def;
            } catch (IOException | SecurityException connectException) {
                try { mmSocket_def.close(); } catch (IOException e) {}
                if(mmSocket_new == null)
                    return null;
            }
        }
        if(mmSocket_new != null){
            try {
                mmSocket_new.connect();
                // Marks a channel-1 connect. Reached only after the service-record socket failed
                // or could not be built.
                btSocketType = 3;
                return mmSocket_new;
            }
            catch (IOException | SecurityException connectException) {
                try { mmSocket_new.close(); } catch (IOException e) {}
                return null;
            }
        }

        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("MAIN", "NEW LOCATION - "+location.getLatitude()+" "+location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
