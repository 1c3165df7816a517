/*
 * Turns ECU reply byte arrays into ID strings, ASAM strings and sorted EcuListItem lists, naming
 * each address from the "ECUList" array in the raw ecu_list resource. It also builds and parses
 * JSON that pairs ECU ASAM names with DTC strings. GetEcuId and GetEcuASAMId read the
 * ConnectionType field set by SetConnectionType, while GetEcuList uses its own ConnectionType
 * parameter and refills the shared int_list on each call. parseJsonBackToUdsList looks arrays up
 * under each item's ecuASAM, which generateUdsJson has already replaced on the same items with its
 * validated form.
 */
package com.bluetooth.vagerasedtcall;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VAGUtils {

    private Context mContext;
    private Handler mHandler = null;
    private JSONArray ecuListJson = null;
    /**
     * A value of 1 lets GetEcuId and GetEcuASAMId accept replies whose 0x62 marker sits in byte 1
     * rather than byte 0.
     */
    private int ConnectionType= 0;
    /**
     * Addresses of matched ECUs, cleared at the start of each GetEcuList call and then sorted to
     * set the output order.
     */
    private List<Integer> int_list = new ArrayList<>();

    public MscriptUtils mMscriptUtils;

    /**
     * Leaves mContext and mMscriptUtils null, so GetEcuList, which dereferences both, needs one of
     * the other constructors.
     */
    public VAGUtils(){

    }

    public VAGUtils(Context context){
        this.mContext = context;
        mMscriptUtils = new MscriptUtils(context);
    }

    public VAGUtils(Context context , Handler handler){
        this.mHandler = handler;
        this.mContext = context;
        mMscriptUtils = new MscriptUtils(context);
    }

    public void SetConnectionType(int type){
        ConnectionType = type;
    }

    private static String charAllowed = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz*-__";

    //---------------------------------------------------------------------------
    private boolean symbolAllowed(char symbol){
        int i;

        // Linear scan of charAllowed that stops at the first match.
        for(i=0;i<charAllowed.length();i++){
            if(charAllowed.charAt(i) == symbol) return true;
        }
        return false;
    }

    //---------------------------------------------------------------------------
    public String GetJsonStr(JSONObject jobject ,String jname) {
        // Returns null in place of the JSONException thrown when the key is absent.
        String tmp_str;

        try {
            tmp_str = jobject.getString(jname);
        } catch (JSONException e) {
            tmp_str = null;
        }

        return tmp_str;
    }

    public int GetJsonInt( JSONObject jobject ,String jname) {
        // Yields 0 when the key is missing or unreadable as an int, so a stored 0 looks the same
        // as a failure.
        int tmp_int;

        try {
            tmp_int = jobject.getInt(jname);
        } catch (JSONException e) {
            tmp_int = 0;
        }

        return tmp_int;
    }

    //---------------------------------------------------------------------------
    public int getJsonInteger(String json_s, String name) {
        // A malformed JSON string is logged and reported as 0, like a missing key.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(json_s);
            return GetJsonInt(jsonObj, name);
        } catch (JSONException e2) {
            Log.d("MAIN","JSON error - " + e2);
        }
        return 0;
    }

    //---------------------------------------------------------------------------
    public String getJsonString(String json_s, String name) {
        // Returns null both for malformed JSON and for a missing key.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(json_s);
            return GetJsonStr(jsonObj, name);
        } catch (JSONException e2) {
            Log.d("MAIN","JSON error - " + e2);
        }
        return null;
    }

    //---------------------------------------------------------------------------
    public String validateASAM(String rawASAM){
        String correctASAM = "";
        String suffix;
        int idx;
        int i;

        // Null passes through, and strings shorter than 4 characters come back unfiltered.
        if(rawASAM == null) return null;
        if(rawASAM.length()<4) return rawASAM;

        // Drops every character outside charAllowed; for example "x EV_A_B" becomes "xEV_A_B".
        for(i=0;i<rawASAM.length();i++){
            if(symbolAllowed(rawASAM.charAt(i))) {
                correctASAM = correctASAM + rawASAM.charAt(i);
            }
        }

        idx = correctASAM.indexOf("EV_");

        // Without "EV_", the filtered string keeps its underscores; with it, any text before "EV_"
        // is dropped, so "xEV_A_B" ends as "EV_AB".
        if(idx<0)return correctASAM;

        suffix = correctASAM.substring(idx + 3);

        //remove all _
        while(suffix.indexOf("_")>=0){
            idx = suffix.indexOf("_");
            suffix = suffix.substring(0 ,idx ) + suffix.substring(idx+1);
        }

        return "EV_" + suffix;
    }

    //---------------------------------------------------------------------------
    public List<udsItemStruct> parseJsonBackToUdsList(List <udsItemStruct>udsList , String json){

        // Returns a new list holding only the items whose ASAM key maps to a readable array; those
        // same objects get their dtcList replaced in place.
        List <udsItemStruct> tudsList = new ArrayList<udsItemStruct>();
        JSONObject jobject;
        JSONArray jarray;
        JSONObject jobj;

        // Null, rather than an empty list, signals unusable input: null or too short JSON, or a
        // null or empty item list.
        if(json==null)return null;
        if(json.length()<4)return null;
        if(udsList == null)return null;
        if(udsList.size()==0)return null;

        try {
            jobject = new JSONObject(json);
        } catch (Exception e2) {
            return null;
        }

        for(int i=0;i<udsList.size();i++){
            udsItemStruct udsItem = udsList.get(i);

            try {
                // The lookup key is the item's current ecuASAM, so it must match the key written
                // by generateUdsJson.
                jarray = jobject.getJSONArray(udsItem.ecuASAM);

                List <String>dtcTmpList = new ArrayList<String>();

                for(int j=0;j<jarray.length();j++){
                    jobj = jarray.getJSONObject(j);
                    dtcTmpList.add(jobj.getString("dtc"));
                }

                // Assigned only after the whole array is read, so an item that fails partway keeps
                // its earlier dtcList.
                udsItem.dtcList = dtcTmpList;
                tudsList.add(udsItem);
            }catch (Exception e3){
                // items without a valid DTC array are skipped
            }
        }

        return tudsList;
    }

    //---------------------------------------------------------------------------
    public String generateUdsJson(List<udsItemStruct>udsList , String email , String token) {

        // Builds text such as
        // {"email":"e","token":"t","ecu":[{"asam":"A"},{"asam":"B"}],"A":[{"dtc":"X"}],"B":[]}.
        String json_req = null;

        if(udsList == null)return null;
        if(udsList.size()==0)return null;

        // Only email and token are escaped by JSONObject.quote; ASAM and DTC strings are inserted
        // raw, so they must contain no quote or backslash.
        json_req = "{\"email\":" + JSONObject.quote(email) + ",\"token\":" + JSONObject.quote(token) + ",\"ecu\":[";

        for(int i=0;i<udsList.size();i++){
            udsItemStruct udsItem = udsList.get(i);
            Log.d("MAIN",udsItem.ecuASAM + " -> " + validateASAM(udsItem.ecuASAM));
            // Overwrites the caller's item, so the per-ECU keys written below match the "asam"
            // entries and later lookups by parseJsonBackToUdsList.
            udsItem.ecuASAM = validateASAM(udsItem.ecuASAM);
            json_req = json_req + "{\"asam\":\"" + udsItem.ecuASAM + "\"}";
            if(i< (udsList.size()-1)){
                json_req = json_req + ",";
            }
        }

        json_req = json_req + "]";

        if(udsList.size()>0){
            json_req = json_req + ",";
        }


        // Every item's dtcList must be non-null here; an empty list is written as [].
        for(int i=0;i<udsList.size();i++){
            udsItemStruct udsItem = udsList.get(i);

            json_req = json_req + "\"" + udsItem.ecuASAM + "\":[";

            for(int j=0;j<udsItem.dtcList.size();j++) {
                json_req = json_req + "{\"dtc\":\"" + udsItem.dtcList.get(j) + "\"}";
                if(j<(udsItem.dtcList.size()-1)){
                    json_req = json_req + ",";
                }
            }
            json_req = json_req + "]";
            if(i<(udsList.size()-1)){
                json_req = json_req + ",";
            }
        }


        json_req = json_req + "}";

        return json_req;
    }

    //---------------------------------------------------------------------------
    public int getJsonErrorCode(String json) {
        int retCode = 0;
        int idx;
        String tmpstr;

        // 0 stands for both "no error key" and "unreadable code".
        if (json == null) return 0;

        idx = json.indexOf("\"error\":");
        // A key at index 0 is also ignored, since only idx > 0 passes.
        if (idx <= 0) return 0;

        try{
            // Skips the 8 characters of "error": plus one more, so {"error":"4"} gives idx 1, then
            // reads index 10, which is '4'; {"error":4} reads '}' and yields 0.
            tmpstr = json.substring(idx + 8 + 1);
            // Only a single digit is read, so a code of 12 returns 1.
            retCode = Integer.parseInt(tmpstr.substring(0 , 1));
        }catch (Exception e2){
            retCode = 0;
        }

        return retCode;
    }

    //---------------------------------------------------------------------------
    public String GetEcuId(byte [] reply_data){

        if(reply_data == null){
            return  null;
        }

        // 13 bytes is the minimum for the 0x62 layout, whose ID ends at byte 12.
        if(reply_data.length<13){
            return  null;
        }

        // In a 0x5A reply, the ID occupies bytes 2 to 11.
        if(reply_data[0] == 0x5A){

            // 0 - 5A
            // 2-11  ECUID

            char tmp_chars[] = new char[10];

            for(int i=0;i<10;i++){
                // Each byte becomes one char; bytes from 0x80 upward sign-extend to chars U+FF80
                // to U+FFFF.
                tmp_chars[i] = (char) reply_data[i + 2];
            }

            return String.copyValueOf(tmp_chars , 0 ,10);

        }

        // for UDS protocol
        if(reply_data[0] == 0x62){
            // In the UDS reply with 0x62 first, the ID occupies bytes 3 to 12.
            char tmp_chars[] = new char[10];

            for(int i=0;i<10;i++){
                tmp_chars[i] = (char) reply_data[i + 3];
            }

            return String.copyValueOf(tmp_chars , 0 ,10);
        }
        else if((reply_data[1] == 0x62)&&(ConnectionType == 1)&&(reply_data.length >= 14) ){
            char tmp_chars[] = new char[10];

            for(int i=0;i<10;i++){
                tmp_chars[i] = (char) reply_data[i + 4];
            }

            return String.copyValueOf(tmp_chars , 0 ,10);
        }

        Log.d("MAIN" , "unknow repply - " + reply_data[0]);

        return null;
    }

    //---------------------------------------------------------------------------
    public String GetEcuASAMId(byte [] reply_data){

        if(reply_data == null){
            return  null;
        }

        if(reply_data.length<13){
            return  null;
        }

        // Byte 0 is read as a count that includes 4 header bytes, and the ASAM text starts at byte
        // 4.
        if((reply_data[1] == 0x62)&&(ConnectionType == 1) ){
            int tmp_len = reply_data[0] - 4;
            // Example: byte 0 = 0x10 gives 12 chars from bytes 4 to 15, which needs at least 16
            // bytes; a byte 0 of 0x80 or above is negative and is rejected.
            if((tmp_len < 0)||(tmp_len > reply_data.length - 4)){
                Log.d("MAIN" , "wrong ASAM repply length - " + reply_data[0]);
                return null;
            }
            char tmp_chars[] = new char[tmp_len];

            for(int i=0;i<tmp_len;i++){
                tmp_chars[i] = (char) reply_data[i + 4];
            }

            return String.copyValueOf(tmp_chars , 0 ,tmp_len);
        }

        Log.d("MAIN" , "unknow ASAM repply - " + reply_data[0]);

        return null;
    }

    //---------------------------------------------------------------------------
    public List<EcuListItem> GetEcuList(byte [] reply_data ,int ConnectionType) {

        // The ConnectionType parameter hides the field, so SetConnectionType has no effect on this
        // method.
        int _ConnectionType = 0;

        int_list.clear();

        List<EcuListItem> tEcuList = new ArrayList<EcuListItem>();
        List<EcuListItem> fEcuList = new ArrayList<EcuListItem>();
        String asam;
        String udsAddr;
        String ecuName;

        int pos;

        if(reply_data.length<7) return null;

        // The resource is reopened and reparsed on every call.
        ecuListJson = LoadEcuListJson(mContext.getResources().openRawResource(R.raw.ecu_list));

        if(ecuListJson == null) return null;

        // The UDS record rule applies only when byte 0 is 0x62 and the caller passes 1.
        if((reply_data[0]==0x62)&&(ConnectionType == 1)){
            _ConnectionType = 1;
        }

        Log.d("MAIN","GetEcuList _ConnectionType - " + _ConnectionType);

        // Records are 4 bytes starting at offset 3: byte 0 is the address and byte 1 is the last
        // EcuListItem argument. The loop needs all 4 bytes present, so with 11 bytes it reads pos
        // 3 and 7 and ignores any trailing partial record.
        pos=3;
        while(pos+3 < reply_data.length) {

            int addr_int = 0;

////////////////////////////////////////////

            if(_ConnectionType == 0){ // no UDS

                // In the non-UDS rule, a record counts if byte 3 is nonzero or the address is
                // 0x01.
                if(reply_data[pos + 3] != 0x00)addr_int = 1;
                if(reply_data[pos ] == 0x01)addr_int = 1;

                if(addr_int!=0){
                    asam = mMscriptUtils.ByteToHexStr(reply_data[pos]);
                    Log.d("MAIN","Try Addr - " + mMscriptUtils.ByteToHexStr(reply_data[pos]));
                    ecuName = FindEcuNameByAddress(ecuListJson, asam);
                    udsAddr = FindUDSAddress(ecuListJson, asam);
                    // Addresses missing from the table are dropped; only matched ones enter
                    // int_list, so every sorted id has an item.
                    if(ecuName!=null){
                        int_list.add(reply_data[pos]&0xff);

                        Log.d("MAIN","Ok - " + ecuName);
                        EcuListItem tmpItem = new EcuListItem(reply_data[pos]&0xff , asam+" - " + ecuName , " " + mContext.getResources().getString(R.string.txt_unknow) , 1 ,reply_data[pos+1]&0xff);
                        tmpItem.EcuSetUDSAddress(udsAddr);
                        fEcuList.add(tmpItem);
                    }
                }
            }else{ // UDS
                // In the UDS rule, a record counts if byte 2 or byte 3 is nonzero.
                if(reply_data[pos + 3] != 0x00)addr_int = 1;
                if(reply_data[pos + 2] != 0x00)addr_int = 1;

                if(addr_int!=0){
                    asam = mMscriptUtils.ByteToHexStr(reply_data[pos]);
                    Log.d("MAIN","Try UDS Addr - " + mMscriptUtils.ByteToHexStr(reply_data[pos]));
                    ecuName = FindEcuNameByAddress(ecuListJson, asam);
                    udsAddr = FindUDSAddress(ecuListJson, asam);
                    if(ecuName!=null){
                        int_list.add(reply_data[pos]&0xff);
                        Log.d("MAIN","Ok - " + ecuName);
                        EcuListItem tmpItem = new EcuListItem(reply_data[pos]&0xff , asam+" - " + ecuName , " " + mContext.getResources().getString(R.string.txt_unknow) , 1 ,reply_data[pos+1]&0xff);
                        tmpItem.EcuSetUDSAddress(udsAddr);
                        fEcuList.add(tmpItem);
                    }
                }
            }

 //////////////////////////////////////////////

            pos += 4; // next 4-byte record
        }

        // The sort sets the final order, ascending by address; a duplicate address gives the first
        // matching item twice.
        int_list = SortList(int_list);

        for(int i=0;i<int_list.size();i++){
            Log.d("MAIN","i - " + String.valueOf(int_list.get(i)));
            tEcuList.add(FindItemById(fEcuList , int_list.get(i)));
        }

        return tEcuList;
    }

    public  EcuListItem FindItemById(List<EcuListItem> items, int val){
        // Returns the first item with a matching id, otherwise items.get(0), which throws on an
        // empty list.
        if(items == null) return null;
        for(int i=0;i<items.size();i++){
            if(items.get(i).id==val) return items.get(i);
        }
        return items.get(0);
    }

    public List<Integer> SortList(List <Integer>list){

        // Sorts the given list in place and returns that same object.
        Collections.sort(list ,new Comparator<Integer>() {
            @Override
            public int compare(Integer arg0 , Integer arg1) {
                return (arg0<=arg1) ? -1 : +1;
            }
        });
        return list;
    }

    //---------------------------------------------------------------------------
    public JSONArray LoadEcuListJson(InputStream inputStream){

        if(inputStream == null){
            return null;
        }

        JSONArray jarray = null;
        // Lines are joined with no separator; an IOException stops reading, and whatever was read
        // so far is parsed.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        String json_s="";
        int reading = 1;
        while(reading==1) {
            try {
                String mLine = reader.readLine();

                if(mLine!=null){
                    json_s = json_s + mLine;
                }else{
                    reading =0;
                }

            } catch (IOException e) {
                Log.d("MAIN","IOException - " + e);
                reading = 0;
            }
        }
        try {
            reader.close();
        } catch (IOException e) {
        }

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(json_s);
            // Expects a top-level object with an "ECUList" array; any JSON error leaves null,
            // which GetEcuList treats as failure.
            jarray = jsonObj.getJSONArray("ECUList");

        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        return jarray;
    }

    public String FindEcuNameByAddress(JSONArray jarray , String addr){

        if(jarray == null)return null;

        try {
            for(int i=0;i<jarray.length();i++) {
                JSONObject type = jarray.getJSONObject(i);
                // Matching is by suffix and the first entry in table order wins, so a short addr
                // can match a longer address.
                if(GetJsonString(type, "address").endsWith(addr)){
                    return GetJsonString(type, "name");
                }
            }

        } catch (JSONException e2) {
            return null;
        }

        return null;
    }

    public String FindUDSAddress(JSONArray jarray , String addr){

        if(jarray == null)return null;

        try {
            for(int i=0;i<jarray.length();i++) {
                JSONObject type = jarray.getJSONObject(i);
                // Uses the same suffix rule as FindEcuNameByAddress, so both return fields of the
                // same entry.
                if(GetJsonString(type, "address").endsWith(addr)){
                    return GetJsonString(type, "UDS");
                }
            }

        } catch (JSONException e2) {
            return null;
        }

        return null;
    }


    //---------------------------------------------------------------------------
    public String GetJsonString(JSONObject jobject ,String jname) {
        // Behaves the same as GetJsonStr: null when the key is absent.
        String tmp_str;

        try {
            tmp_str = jobject.getString(jname);
        } catch (JSONException e) {
            tmp_str = null;
        }

        return tmp_str;
    }
}
