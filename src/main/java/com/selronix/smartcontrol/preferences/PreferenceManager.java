/*
 * Process-wide wrapper over one SharedPreferences file that stores login state, tokens, user
 * details, a hostname and address strings under the keys from PreferenceHelper. getInstance
 * creates the only instance, which opens the file and one editor once. Every setter puts a single
 * value through that editor and commits it at once. Every getter reads straight from the
 * preferences with a fallback default.
 */
package com.selronix.smartcontrol.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    private SharedPreferences pref;

    /**
     * One editor is reused for all writes, and each setter commits right after its single put.
     */
    private SharedPreferences.Editor editor;

    private Context mContext;

    private static PreferenceManager preferenceManager;

    /**
     * Creates the instance lazily on the first call. The application context of that call's context
     * is kept for the life of the process, and contexts passed later are ignored.
     */
    public static PreferenceManager getInstance(Context context) {
        if (preferenceManager == null) {
            preferenceManager = new PreferenceManager(context);
        }

        return preferenceManager;
    }

    private PreferenceManager(Context context) {
        // Keeping the application context rather than the caller's context stops the singleton
        // from holding on to an activity for the life of the process.
        this.mContext = context.getApplicationContext();
        pref = mContext.getSharedPreferences(PreferenceHelper.PREFERENCE_NAME, PreferenceHelper.PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setAmazonLoginStatus(boolean status) {
        editor.putBoolean(PreferenceHelper.KEY_IS_LOGGEDIN, status);
        // commit writes the value before returning, so a later getter, even in a new process,
        // reads the stored value.
        editor.commit();
    }

    public boolean getAmazonLoginStatus() {
        // Returns false until setAmazonLoginStatus has stored a value.
        return pref.getBoolean(PreferenceHelper.KEY_IS_LOGGEDIN, false);
    }

    public void setPublicHostname(String hostname){
        editor.putString(PreferenceHelper.KEY_HOSTNAME, hostname);
        editor.commit();
    }

    public String getPublicHostname() {
        // String getters return an empty string when the key is absent, so callers cannot tell an
        // unset value from a stored empty one.
        return pref.getString(PreferenceHelper.KEY_HOSTNAME, "");
    }

    public void setAuthToken(String token) {
        editor.putString(PreferenceHelper.KEY_AUTH_TOKEN, token);
        editor.commit();
    }

    public String getAuthToken() {
        return pref.getString(PreferenceHelper.KEY_AUTH_TOKEN, "");
    }

    public void setLocalAuthToken(String token) {
        editor.putString(PreferenceHelper.KEY_LOCAL_AUTH_TOKEN, token);
        editor.commit();
    }

    public String getLocalAuthToken() {
        return pref.getString(PreferenceHelper.KEY_LOCAL_AUTH_TOKEN, "");
    }

    public void setUserName(String name) {
        editor.putString(PreferenceHelper.KEY_USER_NAME, name);
        editor.commit();
    }


    public String getUserName() {
        return pref.getString(PreferenceHelper.KEY_USER_NAME, "");
    }

    public void setUserEmail(String email) {
        editor.putString(PreferenceHelper.KEY_USER_EMAIL, email);
        editor.commit();
    }


    public String getUserEmail() {
        return pref.getString(PreferenceHelper.KEY_USER_EMAIL, "");
    }

    public void setLocalIPAddresss(String address) {
        editor.putString(PreferenceHelper.KEY_LOCAL_IP_ADDR, address);
        editor.commit();
    }

    public String getLocalIPAddress() {
        // Unlike the other getters, this one falls back to a built-in host-and-port string instead
        // of an empty string when nothing is stored.
        return pref.getString(PreferenceHelper.KEY_LOCAL_IP_ADDR, "192.168.1.214:2000");
    }

    public void setFloorAddresss(String address) {
        editor.putString(PreferenceHelper.KEY_FLOOR_ADDR, address);
        editor.commit();
    }

    public String getFloorAddress() {
        // This getter also has a non-empty default, a path with a query string, which it returns
        // until setFloorAddresss stores a value.
        return pref.getString(PreferenceHelper.KEY_FLOOR_ADDR, "/floorplan?nonav=6");
    }

    public void setUserID(String userID) {
        editor.putString(PreferenceHelper.KEY_USER_ID, userID);
        editor.commit();
    }

    public String getUserID() {
        return pref.getString(PreferenceHelper.KEY_USER_ID, "");
    }

    public void setDevicePushToken(String token) {
        editor.putString(PreferenceHelper.KEY_DEVICE_TOKEN, token);
        editor.commit();
    }

    public String getDevicePushToken() {
        return pref.getString(PreferenceHelper.KEY_DEVICE_TOKEN, "");
    }
}
