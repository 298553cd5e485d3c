package com.selronix.smartcontrol.view;

/**
 * The floor plan page opened from the Overview toolbar ("url" and "title" extras).
 */
public class FloorPlanWebViewActivity extends WebViewActivity {
}
