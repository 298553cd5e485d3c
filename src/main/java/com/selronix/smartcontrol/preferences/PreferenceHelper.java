/*
 * Constants naming the shared-preferences file, its keys and the mode used to open it. Fields of
 * an interface are implicitly public static final.
 */
package com.selronix.smartcontrol.preferences;

public interface PreferenceHelper {
    // Shared pref file name
    String PREFERENCE_NAME = "HAG_Preference";
    // All Shared Preferences Keys

    String KEY_IS_LOGGEDIN            = "islogin";
    String KEY_AUTH_TOKEN             = "token";
    String KEY_LOCAL_AUTH_TOKEN       = "local_token";
    String KEY_DEVICE_TOKEN           = "device_token";
    String KEY_USER_NAME              = "name";
    String KEY_USER_EMAIL             = "email";
    String KEY_USER_ID                = "user_id";
    String KEY_FLOOR_ADDR             = "Floor_addr";
    String KEY_LOCAL_IP_ADDR          = "local_ip";
    String KEY_HOSTNAME               = "hostname";
    /**
     * Passed as the mode argument of getSharedPreferences. The value 0 equals
     * Context.MODE_PRIVATE, so only this app can read the file.
     */
    int PRIVATE_MODE = 0;
}
