package com.selronix.smartcontrol.utils;

import com.here.oksse.ServerSentEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide connection state. None of these is final: LaunchScreen, DatabaseAccess and the
 * screens assign them as the local hub, the sign-in and the remote hostname change.
 */
public class AppConstants {

    /**
     * HOST_NAME is the remote base URL with its scheme, e.g. "https://hub.example". KEY_AUTH_KEY is
     * the name of the header that carries AUTH_TOKEN: "hag-auth", or "Cookie" for the local hub's
     * login cookie.
     */
    public static String HOST_NAME = "", AUTH_TOKEN = "", AUTH_TOKEN_LOCAL = "", KEY_AUTH_KEY = "hag-auth", LOCAL_IP = "", USER_ID = "", AMAZON_USERNAME = "", AMAZON_EMAIL = "";

    public static boolean IS_LOCAL_SERVER_ALIVE, IS_CAM_OPEN, IS_CAM_VIDEO_ACTIVE;

    /**
     * In seconds; callers multiply by 1000L.
     */
    public static long CONNECTION_TIMEOUT = 10, READ_TIMEOUT = 30;

    public static List<ServerSentEvent> serverSentEvents = new ArrayList<>();
}
