/*
 * A thin screen around one WebView: onCreate configures it and loads the address given by the
 * intent, and the up button only finishes the activity. FloorPlanWebViewActivity subclasses it
 * without changes, so both behave the same.
 */
package com.selronix.smartcontrol.view;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.utils.AndroidAppUtils;

/**
 * Shows the page of the "url" extra, titled by the optional "title" extra. Links open inside the
 * screen.
 */
public class WebViewActivity extends AppCompatActivity {

    private static final String TAG = "WebViewActivity";
    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        toolbar = findViewById(R.id.toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        //get supported action bar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webview = findViewById(R.id.webview);
        // JavaScript is off by default in a WebView, so pages that rely on scripts need this.
        webview.getSettings().setJavaScriptEnabled(true);
        // keep links inside this screen
        webview.setWebViewClient(new WebViewClient());
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // Without a title the toolbar keeps whatever text the layout gives it.
            if (bundle.getString("title") != null) {
                toolbar_title.setText(bundle.getString("title"));
            }
            String url = bundle.getString("url");
            AndroidAppUtils.showLog(TAG, "url: " + url);
            // With no url extra the view stays blank instead of loading anything.
            if (url != null) {
                webview.loadUrl(url);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
