/*
 * Fixed settings held as implicit public static final fields: the app version, the Cognito region
 * and pool, a scheme prefix with a default host and port, relative paths with query strings, and
 * outside links.
 */
package com.selronix.smartcontrol.iclasses;

import com.amazonaws.regions.Regions;

public interface GlobalVariables {
    String APP_VERSION = "1.0";
    Regions COGNITO_REGION = Regions.US_EAST_1;
    String COGNITO_POOL_ID = "COGNITO_POOL_ID_PLACEHOLDER";

    String HTTP = "http://";
    String KNOWLEDGE_LIBRARY = "https://www.company.example/index";
    String CHAT_URL = "https://t.me/ExampleSupportBot";
    String DEFAULT_LOCAL_IP_ADDR = "192.168.1.214:2000";
    /**
     * Ends in "type=", so the caller appends the type value directly after it.
     */
    String AUTOMATION_URL = "/event?type=";
    String FLOOR_PLAN = "/floorplan?nonav=6";
    String Login = "/login?min=1";
    String Settings = "/settings?min=1";
    String Feedback = "https://www.company.example/about-us/#help";
}
