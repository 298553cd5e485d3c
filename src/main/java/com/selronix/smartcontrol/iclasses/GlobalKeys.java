/*
 * Holds string constants shared across the app: keys for Intent extras, request parameter names,
 * server paths, field names read from responses, and a file name. Fields of an interface are
 * implicitly public, static and final, so any class can use them as GlobalKeys.NAME. Several
 * constants in different groups share a value, so a constant's group shows how it is used, not
 * what its value is.
 */
package com.selronix.smartcontrol.iclasses;

public interface GlobalKeys {
    /**
     * Keys for Intent extras. A value put under one of these must be read back with the same
     * constant, because a different key gives null or the default value.
     */
    String INTENT_CLASS = "class";
    String INTENT_KEY_ROOM_ID = "room_id";
    String INTENT_ROOMACTIVITY = "room_activity";
    String INTENT_NOTIFICATION = "doorbell_noti";
    String INTENT_KEY_TITLE = "title";
    String INTENT_KEY_COLOR = "color_code";
    String INTENT_KEY_BRIGHTNESS = "brightness";
    String INTENT_KEY_ID = "id";
    /**
     * INTENT_KEY_DIDX and PARAM_DIDX both hold "didx", and INTENT_KEY_ID, PARAM_ID and
     * KEY_RESPONSE_ID all hold "id". Changing one of them leaves the others as they are.
     */
    String INTENT_KEY_DIDX = "didx";
    String INTENT_KEY_HTML_TEXT = "html_text";
    String INTENT_KEY_ROOM_HUE = "hue";
    String INTENT_KEY_ROOM_SAT = "sat";
    String INTENT_KEY_DOORBELL = "doorbell";
    String INTENT_KEY_ROOM_BRI = "bri";
    String INTENT_KEY_AUTO_ID = "auto_id";
    String INTENT_KEY_AUTO_NAME = "auto_name";
    String INTENT_CAM_ID = "cam_id";
    String INTENT_CAM_DIDX = "cam_didx";
    String INTENT_CAM_NAME = "came_name";
    String INTENT_KEY_URL = "url";
    String INTENT_KEY_DEVICETYPE17 = "isdevicetype17";
    String INTENT_FILENAME = "filename";

    /**
     * Request parameter names. PARAM_STATE and PARAM_ENABLED have the same values as
     * KEY_RESPONSE_STATE and KEY_RESPONSE_ENABLED, so the same word names a field that is both
     * sent and read.
     */
    String PARAM_FCM = "fcm";
    String PARAM_MOBILE = "mobile";
    String PARAM_DEVICETOKEN = "devicetoken";
    String PARAM_DIDX = "didx";
    String PARAM_VOLUME = "vol";
    String PARAM_VALUE = "value";
    String PARAM_SPEED = "speed";
    String PARAM_STATE = "state";
    String PARAM_COMMAND = "command";
    String PARAM_DIR = "dir";
    String PARAM_ROOMID = "roomid";
    String PARAM_DID = "did";
    String PARAM_DATE = "date";
    String PARAM_ENABLED = "enabled";
    String PARAM_ROOM = "room";

    String PARAM_ID = "id";
    /**
     * Server paths. Each begins with a slash, the same form as the paths in GlobalVariables, so it
     * can follow a host and port string that has no trailing slash.
     */
    String KEY_GETAPPLIST = "/gettvappslist";
    String KEY_TRIGGERTVREMOTE = "/triggertvrc";
    String KEY_TRIGGERSPEED = "/triggerspeed";
    String KEY_TRIGGERSTEP = "/triggerstep";
    String KEY_TRIGGERDIMCONTROL = "/triggerdimcontrol";
    String KEY_TRIGGERCOLORCONTROL = "/triggercolorcontrol";
    String KEY_TRIGGERBINARYSWITCH = "/triggerbinaryswitch";
    String KEY_OVERVIEW_ROOMSTREAM = "/getroomsstream";
    String KEY_DELETEROOM = "/deleteRoom";
    String KEY_ENABLEROOM = "/enableRoom";
    String KEY_ADJUSTVOLUME = "/adjustvolume";
    String KEY_GETSETTINGS = "/getsettings";
    String KEY_GETVOICECOMMANDS = "/getvoicecommands";
    String KEY_GETRECENTACTIVITIES = "/getrecentactivities";
    String KEY_GETROOMDETAILSSTREAM = "/getroomdetailsstream";
    String KEY_SAVEAPNDEVICETOKEN = "/saveapndevicetoken";
    String KEY_GETAUTOMATIONS = "/getautomations";
    String KEY_GETROOMAUTOMATION = "/getroomautomation";
    String KEY_GETIPCAMSTREAM = "/getipcamstream";
    String KEY_GETIPCAMVIDEO = "/getipcamvideo";
    String KEY_GETIPCAMHISTORY = "/getipcamhistory";
    String KEY_GETROOMANALYTICS = "/getroomanalytics";
    String KEY_GETHISTORYDATES = "/gethistorydates";
    String KEY_GETRTSPCAMSTREAM = "/getcamrstpstream";
    String KEY_MOVEIPCAM = "/moveipcam";
    String KEY_STOPIPCAM = "/stopmoveipcam";
    String KEY_DELETEAPNDEVICETOKEN = "/deleteapndevicetoken";
    String KEY_SERVER_ALIVE = "/getserveralive";
    String KEY_TIGGER_QUICK_BTTN = "/triggerquickbutton";
    String KEY_SENDCAMAUDIO = "/sendcamaudio";
    String KEY_IGLOOLOCK = "/createigloohomelockcode";

    /**
     * Field names looked up in responses. Matching is by exact string, so "ID" and "id", "Name"
     * and "name", and "Type" and "type" are separate keys.
     */
    String KEY_RESPONSE_MEMBERID = "memberid";
    String KEY_RESPONSE_SECTIONS = "sections";
    String KEY_RESPONSE_HUE_MOTION_SENSOR = "hue_motion_sensor";
    String KEY_RESPONSE_DOOR_SENSOR = "door_sensor";
    String KEY_SMOKE_SENSOR = "smoke_sensor";
    String KEY_TEMPERATURE_SENSOR = "temperature_sensor";
    String KEY_RESPONSE_QUICK_BUTTON = "quick_button";
    String KEY_RESPONSE_IP_CAMERA = "ip_camera";
    String KEY_RESPONSE_TITLES = "titles";
    String KEY_RESPONSE_HAGACTION = "hagroomaction";
    String KEY_RESPONSE_ACCOUNT_URL = "account_url";
    String KEY_RESPONSE_PLAN_URL = "plan_url";
    String KEY_AUTH_KEY = "hag-auth";
    String KEY_RESPONSE_DATE_STR = "date_str";
    String KEY_RESPONSE_REPEAT_STR = "repeat_str";
    String KEY_RESPONSE_PERIOD_STR = "period_str";
    String KEY_RESPONSE_STARTTIME = "starttime";
    String KEY_RESPONSE_ENDTIME = "endtime";
    String KEY_RESPONSE_DAYOFWEEK = "dayofweek";
    String KEY_RESPONSE_ENABLED = "enabled";
    String KEY_RESPONSE_LASTACTIVEEPOCH = "LastActiveEpoch";

    String KEY_RESPONSE_ROUTINES = "routines";
    String KEY_RESPONSE_HUMAN_TIME = "human_time";
    String KEY_RESPONSE_RAW_MSG = "raw_msg";
    String KEY_RESPONSE_ID = "id";
    String KEY_RESPONSE_IMAGEDATA = "imagedata";
    String KEY_RESPONSE_FILTERDATETITLES = "filterdatetitles";
    String KEY_RESPONSE_FILTERDATES = "filterdates";
    String KEY_RESPONSE_FILENAME = "filename";
    String KEY_RESPONSE_LOCAL_URL = "local_url";
    String KEY_RESPONSE_STATE = "state";
    String KEY_RESPONSE_VOLUME = "volume";
    String KEY_RESPONSE_WHOISIN = "whoisin";
    String KEY_RESPONSE_GREETING = "greeting";
    String KEY_RESPONSE_GREETINGNAME = "greetingname";
    String KEY_RESPONSE_DESCR = "descr";
    String KEY_RESPONSE_NAME = "name";
    String KEY_RESPONSE_DATA = "Data";
    String KEY_RESPONSE_HAGBINARY = "HagBinary";
    String KEY_RESPONSE_SPEAKER = "speaker";
    String KEY_GHSPEAKER = "ghspeaker";
    String KEY_RESPONSE_APN_DEVICETOKENS = "fcm_devicetokens";
    String KEY_RESPONSE_CAPS_ID = "ID";
    String KEY_RESPONSE_CAPS_NAME = "Name";
    String KEY_RESPONSE_ROOMS = "rooms";
    String KEY_RESPONSE_ROUTINE = "routine";
    String KEY_RESPONSE_ROOM = "room";
    String KEY_RESPONSE_DEVICES = "devices";
    /**
     * KEY_RESPONSE_DEVICEVALUES and KEY_RESPONSE_DEVICESVALUES hold the same string, so either one
     * reads the same field.
     */
    String KEY_RESPONSE_DEVICEVALUES = "DeviceValues";
    String KEY_RESPONSE_PLAN = "plan";
    String KEY_RESPONSE_CURR_STATE = "curr_state";
    String KEY_RESPONSE_ROOMSTATS = "roomstats";
    String KEY_RESPONSE_ACTIVITIES = "activities";
    String KEY_RESPONSE_DEVICESVALUES = "DeviceValues";
    String KEY_RESPONSE_TRIGGERS = "triggers";
    String KEY_RESPONSE_SCENES = "scenes";
    String KEY_RESPONSE_STATE2 = "state2";
    String KEY_RESPONSE_STATE3 = "state3";
    String KEY_RESPONSE_VALUE = "value";
    String KEY_RESPONSE_VERSION = "version";
    String KEY_RESPONSE_TIME = "time";
    String KEY_RESPONSE_TYPENAME = "typename";
    String KEY_RESPONSE_LASTUPDATED = "lastupdated";
    /**
     * Differs from KEY_RESPONSE_LASTUPDATED only by its suffix, so each names its own response
     * field.
     */
    String KEY_RESPONSE_LASTUPDATED_HUMAN = "lastupdated_human";
    String KEY_RESPONSE_MAIL_BODY = "mail_body";
    String KEY_RESPONSE_MAIL_EMAIL = "mail_email";
    String KEY_RESPONSE_MAIL_SUBJECT = "mail_subject";
    String KEY_RESPONSE_DURATION = "duration";
    String KEY_RESPONSE_TYPE = "type";
    String KEY_RESPONSE_ON = "on";
    String KEY_RESPONSE_FIRSTNAME = "firstname";
    String KEY_RESPONSE_LASTNAME = "lastname";
    String KEY_RESPONSE_TYPELOCK = "Type";
    String KEY_RESPONSE_REMOTETYPE = "RemoteType";
    String KEY_RESPONSE_ = "";
    /**
     * PDF_NAME is a file name rather than a key. KEYS_PARAMS_CAT and KEYS_PARAMS_HISTORYDATE use a
     * KEYS_PARAMS_ prefix instead of PARAM_.
     */
    String PDF_NAME = "VoiceCommands.pdf";
    String KEY_LOCK = "lock";
    String KEYS_PARAMS_CAT = "cat";
    String KEY_RESPONSE_ROOMSTATE = "roomstate";
    String KEY_RESPONSE_ROOMBRI = "roombri";
    String KEY_RESPONSE_ROOMHUE = "roomhue";
    String KEY_RESPONSE_ROOMSAT = "roomsat";
    String KEY_RESPONSE_PRESENCE = "presence";

    String KEYS_PARAMS_HISTORYDATE = "historydate";
}
