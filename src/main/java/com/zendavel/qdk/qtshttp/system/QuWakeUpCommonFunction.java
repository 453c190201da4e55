/*
 * Static helpers for a device-control HTTP client: two methods turn JSON arrays from a server
 * reply into lists of device and group entries, one recognizes a server by its model name, and two
 * build request headers that carry the session's SID as a bearer token. The parsing and header
 * methods catch and log any exception and return what they built before it, so callers never get
 * null. The only shared state is the model constant.
 */
package com.zendavel.qdk.qtshttp.system;

import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuWakeUpCommonFunction {
    /**
     * Matched by exact, case-sensitive equals against the server's model name.
     */
    public static final String TYPE_QUWAKEUP = "QWU-100";

    /**
     * Each array element becomes one entry, but only keys present in the object are copied, so
     * absent keys leave that field as the new entry had it.
     */
    public static ArrayList<QuwakeupDeviceEntry> jsonArrayToDeviceEntryList(JSONArray jsonArray){
         ArrayList<QuwakeupDeviceEntry> deviceEntryArrayList =  new ArrayList<QuwakeupDeviceEntry>();
        try{
            for(int i=0; i<jsonArray.length(); i++){
                QuwakeupDeviceEntry deviceEntry = new QuwakeupDeviceEntry();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if( jsonObject.has("misstime") ){
                    deviceEntry.setMisstime(jsonObject.getString("misstime"));
                }
                if( jsonObject.has("group") ){
                    deviceEntry.setGroup(jsonObject.getString("group"));
                }
                if( jsonObject.has("monitor" ) ){
                    deviceEntry.setMonitor(jsonObject.getString("monitor"));
                }
                if( jsonObject.has("schedule") ){
                    deviceEntry.setSchedule(jsonObject.getString("schedule"));
                }
                if( jsonObject.has("ip")){
                    deviceEntry.setIp(jsonObject.getString("ip"));
                }
                if( jsonObject.has("wol_mac") ){
                    deviceEntry.setWol_mac(jsonObject.getString("wol_mac"));
                }
                if( jsonObject.has("mac") ){
                    deviceEntry.setMac(jsonObject.getString("mac"));
                }
                if( jsonObject.has("devtype") ){
                    deviceEntry.setDevtype(jsonObject.getString("devtype"));
                }
                if( jsonObject.has("online") ){
                    deviceEntry.setOnline(jsonObject.getString("online"));
                }
                if( jsonObject.has("model") ){
                    deviceEntry.setModel(jsonObject.getString("model"));
                }
                if( jsonObject.has("id") ){
                    deviceEntry.setId(jsonObject.getString("id"));
                }
                if( jsonObject.has("name")){
                    deviceEntry.setName(jsonObject.getString("name"));
                }
                // Entries without a non-empty id are dropped, so {"name":"pc"} yields nothing
                // while {"id":"5"} is kept.
                if( deviceEntry != null && deviceEntry.getId() != null && deviceEntry.getId().length()>0)
                    deviceEntryArrayList.add(deviceEntry);
            }
        }catch( Exception e){
            // An exception ends the loop: if element 3 is not an object, entries from elements 0
            // to 2 are still returned and later ones are lost.
            DebugLog.log(e);
        }
        return deviceEntryArrayList;
    }

    /**
     * Unlike the device parser, every group is kept, even one with neither id nor name.
     */
    public static ArrayList<QuwakeupGroupEntry> jsonArrayToGroupEntryList(JSONArray jsonArray){
        ArrayList<QuwakeupGroupEntry> groupEntryArrayList =  new ArrayList<QuwakeupGroupEntry>();
        try{
            for(int i=0; i<jsonArray.length(); i++){
                QuwakeupGroupEntry groupEntry = new QuwakeupGroupEntry();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if( jsonObject.has("id") ){
                    groupEntry.setId(jsonObject.getString("id"));
                }
                if( jsonObject.has("name") ){
                    groupEntry.setName(jsonObject.getString("name"));
                }
                groupEntryArrayList.add(groupEntry);
            }
        }catch( Exception e){
            DebugLog.log(e);
        }
        return groupEntryArrayList;
    }

    /**
     * A null server or null model name gives false rather than throwing.
     */
    public static boolean isQuWakeUpDevice(QCL_Server server) {
        boolean result = false;
        if( server!= null && server.getModelName()!=null ){
            if (server.getModelName().equals(TYPE_QUWAKEUP))
                return true;
        }
        return result;
    }

    /**
     * Leaves out Content-Type, for requests that send no JSON body.
     */
    public static HashMap<String, String> generateRequestProperty(QtsHttpSession qtsHttpSession){
        return generateRequestProperty(qtsHttpSession, false);
    }

    public static HashMap<String, String> generateRequestProperty(QtsHttpSession qtsHttpSession, boolean createTypeJson){
        HashMap<String, String> HEADER = new HashMap<>();
        try {
            // A null session throws here, and the catch returns an empty header map instead of
            // failing the call.
            HEADER.put("Authorization", "Bearer " + qtsHttpSession.getSID());
            if (createTypeJson) {
                // Added only when the caller says the body is JSON.
                HEADER.put("Content-Type","application/json");
            }
        } catch (Exception e){
            DebugLog.log(e);
        }
        return HEADER;
    }
}
