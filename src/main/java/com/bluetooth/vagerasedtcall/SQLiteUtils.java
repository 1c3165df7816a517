/*
 * Creates the app's SQLite schema through SQLiteOpenHelper. When the database named in the
 * constructor is first opened, onCreate makes one table of integer readings with date and time
 * columns. The database name and version come from the constructor arguments.
 */
package com.bluetooth.vagerasedtcall;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteUtils extends SQLiteOpenHelper {
    private static final String DB_NAME = "auto_obd.db";
    private static final String DB_TABLE = "scan_history";
    private static final int DB_VER = 1;

    public SQLiteUtils(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("MAIN", "creating SQL Database");
        // Each row gets an autoincrementing integer id.
        String CREATE_DATABASE = "CREATE TABLE " + "matavimai" + " (id integer primary key autoincrement, "
                +"in_temp int"+ ", in_hum int"+", out_temp int"+", out_hum int"+", presure int"+",wind_speed int"+", rain_total int"+", date DATE"+", time TIME);";
        db.execSQL(CREATE_DATABASE);

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // Only logs here, so opening with a higher version keeps the existing table as it is.
        Log.d("MAIN", "Upgrade SQL Database");


    }
}
