/*
 * Shows a net status dialog: the WiFi address, mask and gateway (or the phone's non-loopback
 * address when WiFi is off), plus a ping tool. onCreateView inflates the layout, fills the fields
 * through load_screen_info and wires the ping button. The button starts pingHostname on a worker
 * thread, and that thread reports back through MyHandlerPing, which updates the result text on the
 * UI thread. A WiFi lock is held while the dialog is visible on WiFi: it is taken in onCreateView
 * or onStart and released in onStop.
 */
package dk.zalnonia.tn3270lite;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class netstatusfragment extends DialogFragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    private static final boolean DEBUG = false;

    /**
     * Set in onCreateView, and every later view lookup goes through it, including those from the
     * handler and the ping thread.
     */
    private View rootView;
    /**
     * Last ping output or error text, kept in the fragment so that a newly inflated view can show
     * it again in onCreateView.
     */
    private String echoresult = "";
    /**
     * Created in onCreateView and acquired only when the active network is WiFi. onStop releases
     * it and onStart takes it again.
     */
    private WifiManager.WifiLock wififorever;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_val = false;
        // Handles only help_item and passes every other id to the superclass. This class's
        // onCreateOptionsMenu adds no items of its own.
        switch (item.getItemId()) {
            case R.id.help_item:
                do_help();
                ret_val = true;
                break;
            default:
                ret_val = super.onOptionsItemSelected(item);
        }
        return ret_val;
    }

    /**
     * Opens a cancelable dialog whose WebView loads the bundled helpmain.htm asset.
     */
    void do_help() {
        Dialog popdialog = new Dialog(getActivity());
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.helpdialog, null);
        popdialog.setContentView(v);
        popdialog.setTitle("Help");
        popdialog.setCancelable(true);
        WebView ww = (WebView) v.findViewById(R.id.myweb);
        ww.loadUrl("file:///android_asset/helpmain.htm");
        popdialog.show();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */

    public netstatusfragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.netstatus_fragment, container, false);
        WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        wififorever = wm.createWifiLock("vnc99aa");

        final ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the lock is then
        // skipped.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                wififorever.acquire();
            }
        }
        TextView tv3 = (TextView) rootView.findViewById(R.id.pingres);
        // Shows the previous result, or nothing on first creation, because echoresult starts as an
        // empty string.
        tv3.setText(echoresult);
        ((EditText) rootView.findViewById(R.id.pingip)).setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // A Handler built with no Looper argument binds to the current thread. Creating it here,
        // on the UI thread, lets the worker thread's messages touch views safely.
        final MyHandlerPing hp = new MyHandlerPing();

        final Button bping = (Button) rootView.findViewById(R.id.bping);
        bping.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The button stays disabled until MyHandlerPing gets a result (what 1) or a
                // missing-address report (what 2) and enables it again.
                bping.setEnabled(false);
                close_keyboard();
                TextView tv = (TextView) rootView.findViewById(R.id.pingres);
                // A result field that already reads "wait" means a ping is running, so the click
                // is ignored and a second thread is not started.
                if (tv.getText().toString().startsWith("wait")) {
                    //ignore
                } else {
                    tv.setText("wait");
                    pingHostname(hp);
                }

            }
        });
        load_screen_info();

        return rootView;
    }

    public void close_keyboard() {
        // Sets the window to keep the keyboard hidden and also hides it explicitly through the
        // focused view's token. If nothing has focus, only the mode change applies.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // when killing a keyboard, it is a must to do this
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View cur_focus = getActivity().getCurrentFocus();
        if (cur_focus != null) {
            inputMethodManager.hideSoftInputFromWindow(cur_focus.getWindowToken(), 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance as myconfig.fragment. setHasOptionsMenu makes
        // onOptionsItemSelected receive menu clicks.
        myconfig.fragment = this;
        setHasOptionsMenu(true);
    }

    /**
     * Runs on the UI thread. Message what 1 carries the ping text under "message", what 2 means
     * the address was too short, and both re-enable the ping button.
     */
    class MyHandlerPing extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    TextView tv2 = (TextView) rootView.findViewById(R.id.pingres);
                    Bundle b = msg.getData();
                    echoresult = b.getString("message");
                    tv2.setText(echoresult);
                    final Button bping = (Button) rootView.findViewById(R.id.bping);
                    bping.setEnabled(true);
                    break;
                case 2:
                    TextView tv3 = (TextView) rootView.findViewById(R.id.pingres);
                    echoresult = "Missing an IP address to ping";
                    tv3.setText(echoresult);
                    final Button bping2 = (Button) rootView.findViewById(R.id.bping);
                    bping2.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * Reads the address field, runs the system ping on a new thread and sends exactly one message
     * to the handler per call.
     */
    private void pingHostname(MyHandlerPing handler) {
        final MyHandlerPing hp = handler;
        Thread thrd = new Thread() {
            public void run() {
                EditText ip = (EditText) rootView.findViewById(R.id.pingip);
                String address = ip.getText().toString();
                // Blank or one-character input never reaches ping. For example "8" gives length 1
                // and sends what 2.
                if (address.length() < 2) {
                    Message msg = new Message();
                    msg.what = 2;
                    hp.sendMessage(msg);
                } else {
                    Process process = null;
                    try {
                        String echo = "";
                        Runtime runtime = Runtime.getRuntime();
                        // Sends four echo requests. The whole address text becomes part of the
                        // command line.
                        process = runtime.exec("ping -c 4 " + address);
                        InputStreamReader reader = new InputStreamReader(process.getInputStream());
                        BufferedReader bufferedReader = new BufferedReader(reader);
                        String line1;
                        // Collects standard output until the process closes it. waitFor then only
                        // collects the exit status, which is not used.
                        while ((line1 = bufferedReader.readLine()) != null) {
                            echo += line1 + "\n";
                        }
                        process.waitFor();
                        echo += "\n";
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle bb = new Bundle();
                        // The newline added above makes even empty output length 1, so any output
                        // under 4 characters, such as "\n", is reported as "failed".
                        if (echo.length() < 4) {
                            echo = "failed";
                        }
                        bb.putString("message", echo);
                        msg.setData(bb);
                        hp.sendMessage(msg);
                    } catch (Exception e) {
                        // Any exception, for example from exec or from reading the stream, still
                        // sends a what 1 "failed" message, so the button is re-enabled.
                        Log.e("pingHostname", " bug " + e.toString());
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle bb = new Bundle();
                        bb.putString("message", "failed");
                        msg.setData(bb);
                        hp.sendMessage(msg);
                    } finally {
                        // Closes the process's streams, the reader's among them.
                        if (process != null) {
                            process.destroy();
                        }
                    }
                }
            }
        };
        thrd.start();
    }

    /**
     * Fills the status text views once per view creation and prefills the ping field. Any
     * exception is swallowed, which leaves the affected fields as the layout set them.
     */
    private void load_screen_info() {
        try {
            WifiManager mWifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            if (mWifi != null && mWifi.isWifiEnabled()) {
                DhcpInfo dhcpInfo = mWifi.getDhcpInfo();
                if (dhcpInfo != null) {
                    // IP Address
                    byte[] quads = new byte[4];
                    // DhcpInfo packs the address low byte first. For example 0x0100A8C0 yields
                    // bytes C0, A8, 00, 01, which gives 192.168.0.1.
                    for (int k = 0; k < 4; k++) {
                        quads[k] = (byte) ((dhcpInfo.ipAddress >> k * 8) & 0xFF);
                    }
                    TextView tv = (TextView) rootView.findViewById(R.id.wifiip);
                    String t = InetAddress.getByAddress(quads).toString();
                    if (t.length() > 1) tv.setText("WiFi IP Address : " + t.substring(1));
                    for (int k = 0; k < 4; k++) {
                        quads[k] = (byte) ((dhcpInfo.netmask >> k * 8) & 0xFF);
                    }
                    TextView tv1 = (TextView) rootView.findViewById(R.id.wifimask);
                    t = InetAddress.getByAddress(quads).toString();
                    if (t.length() > 1) tv1.setText("WiFi net mask : " + t.substring(1));
                    for (int k = 0; k < 4; k++) {
                        quads[k] = (byte) ((dhcpInfo.gateway >> k * 8) & 0xFF);
                    }
                    TextView tv2 = (TextView) rootView.findViewById(R.id.wifigateway);
                    t = InetAddress.getByAddress(quads).toString();
                    if (t.length() > 1) tv2.setText("WiFi gateway : " + t.substring(1));
                    EditText ip = (EditText) rootView.findViewById(R.id.pingip);
                    // Prefills the ping target with the first stored host unless its ip is null or
                    // starts with "New...". Otherwise it uses t, which at this point holds the
                    // gateway string.
                    if (myconfig.hostary[0].ip != null && !myconfig.hostary[0].ip.startsWith("New...")) {
                        ip.setText(myconfig.hostary[0].ip);
                    } else {
                        ip.setText(t.substring(1));
                    }
                }
            }
            else
            {
                try {
                    Enumeration<NetworkInterface> en;
                    en = NetworkInterface.getNetworkInterfaces();
                    // Each non-loopback address found overwrites the phone IP text, so the last
                    // address in the enumeration is the one shown.
                    while (en.hasMoreElements()) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                TextView tv = (TextView) rootView.findViewById(R.id.phoneip);
                                tv.setText("Phone IP Address : " + inetAddress.getHostAddress());
                            }
                        }
                    }
                } catch (SocketException ex) {
                }

            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Takes the lock again that onStop released, when the dialog comes back on WiFi.
        NetworkInfo info = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The isHeld check matters because the first onStart follows onCreateView, which may
        // already hold the lock. WifiLock counts references by default, so a second acquire would
        // need two releases.
        if (wififorever != null && !wififorever.isHeld() && info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            wififorever.acquire();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the lock only if it is held, which keeps the count balanced with the single
        // acquire in onCreateView or onStart.
        if (wififorever != null) {
            if (wififorever.isHeld()) {
                wififorever.release();
            }
        }
        // Hides any keyboard still open from the ping address field when the dialog leaves the
        // screen.
        close_keyboard();
}

}
