/*
 * Edits the query part of the saved floor-plan path, which PreferenceManager stores as /floorplan?
 * followed by the parameters. onCreate shows only the text after the first question mark, and
 * saving adds the prefix back. A stored /floorplan?a=1 is shown as a=1 and, if left untouched,
 * saved again as the same path. The toolbar's right text, the up arrow and the back key all save
 * through updateFloorParam.
 */
package com.selronix.smartcontrol.view;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;

public class FloorPlanIpAddress extends AppCompatActivity {

    private static final String TAG = "FloorPlanIpAddress";
    private Toolbar toolbar;
    private CustomTextView toolbar_title;
    private CustomTextView right_tv;
    private EditText ip_addr_et;
    private CustomTextView error_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_ipaddress);
        toolbar = findViewById(R.id.toolbar);
        toolbar_title = 
        toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        //get supported action bar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // set values to views
        toolbar_title.setText(R.string.ip_floor_addr);
        ip_addr_et = findViewById(R.id.ip_addr_et);
        error_tv = findViewById(R.id.error_tv);
        right_tv = toolbar.findViewById(R.id.right_tv);
        right_tv.setVisibility(View.VISIBLE);
        String floorAddr = PreferenceManager.getInstance(FloorPlanIpAddress.this).getFloorAddress();
        // indexOf returns -1 when there is no question mark, so the +1 makes substring start at 0
        // and the whole stored value is shown.
        floorAddr = floorAddr.substring(floorAddr.indexOf("?")+1);
        ip_addr_et.setText(floorAddr);

        right_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFloorParam();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        updateFloorParam();
    }

    /**
     * An empty entry only shows a toast and keeps the screen open. Otherwise the stored path is
     * replaced with the prefix plus the entry, and the activity finishes.
     */
    private void updateFloorParam(){
        String new_param = ip_addr_et.getText().toString().trim();
        if(new_param.isEmpty()){
            AndroidAppUtils.showToast(FloorPlanIpAddress.this,"IP Address can't be empty");
        } else {
            PreferenceManager.getInstance(this).setFloorAddresss("/floorplan?" + new_param);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Up saves through updateFloorParam, so with an empty entry the toast is shown and
                // the screen stays open.
                updateFloorParam();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
