/*
 * Reads and writes a few settings in the app's default SharedPreferences: a device UUID, an
 * upload-log flag, a Bluetooth auto-connect flag and a chosen Bluetooth device MAC. The getters
 * use the Context given to the constructor, while the UUID writer uses the Context passed to it.
 * The keys read here are the same keys the settings screen gives its widgets, so choices made
 * there are what these getters return.
 */
package com.bluetooth.vagerasedtcall;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {


    public static final String KEY_DEVICE_UUID = "DEVICE_UUID";

    private Context context;





    public PreferenceUtils(Context context) {
        this.context = context;
    }
    public boolean UpdateDeviceUUID(Context context, String uuid) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(KEY_DEVICE_UUID, uuid);
        // apply() queues the write in the background, so true is returned before the value reaches
        // disk, and the result is true in every case.
        editor.apply();

        return true;
    }

    public String GetDeviceUUID(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null until a UUID has been stored.
        return preferences.getString(KEY_DEVICE_UUID, null);
    }
    public boolean UploadLog(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing is stored, this defaults to true, which matches the checkbox's initial
        // state on the settings screen.
        return preferences.getBoolean("prefUploadLog", true);
    }

    public boolean StopServiceonClose() {
        return true;
    }

    public boolean AutoconnectBluetooth() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("prefServiceAuto", false);
    }

    public String GetBluetoothDeviceMac(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is the entry value picked in the settings list: a MAC from the caller's
        // list, or a value from the placeholder array. It is null until a device is picked.
        return preferences.getString("prefBluetoothDeviceList", null);
    }

}
