/*
 * Finds controllers on the local Wi-Fi network and lets the user pick one as the local server.
 * onCreate builds the list and starts MulticastClientTask. Its background thread sends "discover"
 * as a UDP datagram to the subnet broadcast address on port 5555, then blocks on the shared
 * mSocket receiving replies. parseResponse reads each reply as JSON and appends it to mIpitems on
 * the UI thread. Closing mSocket from an item click, the Up button or onDestroy is what ends the
 * receive loop, and the chosen address is saved with ":2000" appended.
 */
package com.selronix.smartcontrol.view;

import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selronix.smartcontrol.R;
import com.selronix.smartcontrol.adapter.ChoosePlaceAdapter;
import com.selronix.smartcontrol.customviews.CustomTextView;
import com.selronix.smartcontrol.model.ChooseIpDetails;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MulticastBroadcast extends AppCompatActivity {

    private static final String TAG = "MulticastBroadcast";
    private String MULTICAST_ADDR = "224.0.0.1";
    private int port = 5555;

    private WifiManager mWifiMgr;
    private SwipeRefreshLayout refresh_layout;
    /**
     * Shared between the background receive loop and the UI thread; closing it from the UI thread
     * makes the blocked receive throw, which stops discovery.
     */
    DatagramSocket mSocket;
    private MulticastClientTask mTask;
    ChoosePlaceAdapter mAdapter;
    ListView mListView;
    /**
     * Backs the adapter; rows are only added on the UI thread, and both the receive loop and the
     * add lock on this list.
     */
    ArrayList<ChooseIpDetails> mIpitems;
    private Toolbar toolbar;
    private CustomTextView toolbar_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_date);

        mWifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        toolbar = findViewById(R.id.toolbar);
        toolbar_title = toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.cross);
        toolbar_title.setText(R.string.chose_place);

        refresh_layout = findViewById(R.id.refresh_layout);
        refresh_layout.setRefreshing(false);

        if (mWifiMgr != null) {
            mWifiMgr.createMulticastLock(TAG);
        }
        mListView = findViewById(R.id.date_lv);
        mIpitems = new ArrayList<>();
        mAdapter = new ChoosePlaceAdapter(getApplicationContext(), mIpitems);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AndroidAppUtils.showLog(TAG, mIpitems.get(i).getIpdetails());
                PreferenceManager.getInstance(LaunchScreen.mActivity).setLocalIPAddresss(mIpitems.get(i).getIpdetails() + ":2000");
                finish();
                // Closing the socket makes the blocked receive in sendBroadcastcheck throw, which
                // ends the background loop.
                if (mSocket != null && !mSocket.isClosed()) {
                    mSocket.close();
                }

            }
        });

        mTask = (MulticastClientTask) new MulticastClientTask().execute();

        // Pull-to-refresh is turned off, so discovery runs once each time the screen is created.
        refresh_layout.setRefreshing(false);
        refresh_layout.setEnabled(false);

    }


    public class MulticastClientTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            // Blocks while the socket stays open, so onPostExecute only runs after the loop has
            // ended through an exception.
            sendBroadcastcheck("discover");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            AndroidAppUtils.showLog(TAG, "onpostexecute");
        }
    }

    // Sends the discovery message and keeps collecting replies until the socket is closed
    void sendBroadcastcheck(String messageStr) {
        try {
            // An unbound socket gets an ephemeral local port; the discovery datagram leaves from
            // it and the same socket then receives.
            mSocket = new DatagramSocket();
            mSocket.setBroadcast(true);

            byte[] sendData = messageStr.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), port);
            mSocket.send(sendPacket);
            while (true) {
                // A fresh 15000-byte buffer is used per packet; the whole buffer is decoded later,
                // and trim removes the unused trailing zero chars because it drops every char up
                // to U+0020.
                byte[] recvBuf = new byte[15000];
                InetAddress address = InetAddress.getByName(getBroadcastAddress().getHostAddress());
                AndroidAppUtils.showLog(TAG, getBroadcastAddress().getHostAddress());
                // Only reached when the socket was closed or never made; the replacement is bound
                // to port 5555 on the broadcast address and sends nothing.
                if (mSocket == null || mSocket.isClosed()) {

                    mSocket = new DatagramSocket(port, address);
                    mSocket.setBroadcast(true);

                }
                DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                mSocket.receive(packet);
                AndroidAppUtils.showLog(TAG, "Packet received from: " + packet.getAddress().getHostAddress());
                synchronized (mIpitems){
                    parseResponse(new String(packet.getData()).trim(), packet.getAddress().getHostAddress());
                }
            }
        } catch (IOException ioe) {
            // A closed socket means the loop was stopped on purpose, so the toast is shown only
            // for other I/O failures.
            if (mSocket == null || !mSocket.isClosed()) {
                AndroidAppUtils.showToast(MulticastBroadcast.this, getString(R.string.try_again));
            }
        }
    }

    // Subnet broadcast address derived from the Wi-Fi DHCP info
    InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo dhcp = mWifiMgr.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // Writes the int's low byte first, matching DhcpInfo's layout where the low byte holds the
        // first octet.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    private void parseResponse(final String result, String ipaddress) {
        try {
            // A missing "id" or "name" key or non-JSON text throws JSONException, which is printed
            // and the reply skipped.
            JSONObject jobj = new JSONObject(result);
            String Id = jobj.getString("id");
            String name = jobj.getString("name");

            // The label is the name followed by the first six characters of the id in parentheses;
            // each valid reply adds a new row, so a device answering twice is listed twice.
            ChooseIpDetails details = new ChooseIpDetails(name+" ("+Id.substring(0,6)+")", ipaddress);


            // The adapter must be changed on the UI thread, so the add is posted there.
            MulticastBroadcast.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mIpitems){
                        mIpitems.add(details);
                        mAdapter.notifyDataSetChanged();
                    }

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidAppUtils.showLog(TAG, "onDestroy called");
        // Ends the background receive loop if the activity goes away without a selection.
        if (mSocket != null && !mSocket.isClosed()) {
            mSocket.close();
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent backIntent = new Intent();

                // Stops discovery before reporting cancellation with an empty intent.
                if (mSocket != null && !mSocket.isClosed()) {
                    mSocket.close();
                }

                setResult(RESULT_CANCELED, backIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
