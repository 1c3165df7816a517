/*
 * Builds a settings screen in code. A debug category holds an upload-log checkbox, and a Bluetooth
 * service category holds an auto-connect checkbox and a device list. Device names and MACs come
 * from the launching Intent's extras, so the caller must supply them. Each widget's key matches a
 * key that PreferenceUtils reads, so the framework saves choices to the default SharedPreferences.
 * onPause then reads the three values back through PreferenceUtils and commits them again before
 * the activity is paused.
 */
package com.bluetooth.vagerasedtcall;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class PreferencesActivity extends PreferenceActivity {

    private PreferenceScreen preferenceScreen;

    private PreferenceUtils mPreferenceUtils;
    private boolean doUploadLog;
    private boolean serviceAuto;
    private String macSelected;

    private ListPreference lp;

    private PreferenceCategory pref_bt_service_group;
    private ListPreference prefBluetoothDeviceList;
    private CheckBoxPreference prefServiceAuto;



    private PreferenceCategory pref_debug_group;
    private CheckBoxPreference prefUploadLog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This root screen collects both categories and is shown only when setPreferenceScreen is
        // called at the end of onCreate.
        preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
        mPreferenceUtils = new PreferenceUtils(PreferencesActivity.this);
        // These fields are snapshots of the stored values taken before the widgets are built;
        // onPause refreshes them.
        doUploadLog = mPreferenceUtils.UploadLog();
        serviceAuto = mPreferenceUtils.AutoconnectBluetooth();
        macSelected = mPreferenceUtils.GetBluetoothDeviceMac();
        //DEBUG GROUP
        pref_debug_group = new PreferenceCategory(this);
        pref_debug_group.setTitle(R.string.pref_debug_tile);
        // A category must be attached to the screen before children are added to it, because
        // adding a child needs the group's PreferenceManager.
        preferenceScreen.addPreference(pref_debug_group);

        prefUploadLog = new CheckBoxPreference(this);
        prefUploadLog.setKey("prefUploadLog");
        prefUploadLog.setTitle(R.string.pref_upload_log);
        // This is only the state before attachment. Once the checkbox joins the hierarchy, a value
        // already stored under its key replaces it.
        prefUploadLog.setChecked(true);
        pref_debug_group.addPreference(prefUploadLog);

        //BT SERVICE GROUP
        pref_bt_service_group = new PreferenceCategory(this);
        pref_bt_service_group.setTitle(R.string.pref_bt_service_tile);
        preferenceScreen.addPreference(pref_bt_service_group);


        prefServiceAuto = new CheckBoxPreference(this);
        prefServiceAuto.setKey("prefServiceAuto");
        prefServiceAuto.setTitle(R.string.pref_bt_service_autoconnect);
        prefServiceAuto.setChecked(false);
        pref_bt_service_group.addPreference(prefServiceAuto);

        // getExtras() returns null for an Intent without extras, so this screen must be started
        // with both arrays supplied.
        CharSequence btDevNameList[] = getIntent().getExtras().getCharSequenceArray("btDevNameList");
        CharSequence btDevMacList[] = getIntent().getExtras().getCharSequenceArray("btDevMacList");



        prefBluetoothDeviceList = new ListPreference(this);
        prefBluetoothDeviceList.setKey("prefBluetoothDeviceList");
        prefBluetoothDeviceList.setTitle(R.string.pref_bluetooth_device_list_tile);
        // A null or empty name array gives the placeholder entry. Names and MACs are paired by
        // index, so both arrays need the same length.
        if(btDevNameList != null && btDevNameList.length > 0) {
            prefBluetoothDeviceList.setEntries(btDevNameList);
            prefBluetoothDeviceList.setEntryValues(btDevMacList);
        }else {
            prefBluetoothDeviceList.setEntries(R.array.prefBluetoothDeviceListArray);
            prefBluetoothDeviceList.setEntryValues(R.array.prefBluetoothDeviceListArrayValues);
        }
        // Returning true accepts the choice so the framework stores it; returning false would keep
        // the old value.
        prefBluetoothDeviceList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d("MAIN", "bluetooth device changed");

                return true;
            }
        });
        pref_bt_service_group.addPreference(prefBluetoothDeviceList);


        setPreferenceScreen(preferenceScreen);

    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        // The widgets have already stored these values, so this step re-reads them and writes them
        // back.
        doUploadLog = mPreferenceUtils.UploadLog();
        serviceAuto = mPreferenceUtils.AutoconnectBluetooth();
        macSelected = mPreferenceUtils.GetBluetoothDeviceMac();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                PreferencesActivity.this)
                .edit();
        editor.putBoolean("prefUploadLog", doUploadLog);
        editor.putBoolean("prefServiceAuto", serviceAuto);
        editor.putString("prefBluetoothDeviceList", macSelected);
        // commit() writes synchronously, so the values are on disk before super.onPause runs and
        // before another screen reads them.
        editor.commit();
        super.onPause();

    }



}
