package com.miladex.friamatapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import com.telit.terminalio.TIOManager;
import com.telit.terminalio.TIOPeripheral;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host's part, as a Cordova app would play it: Cordova's own PluginManager loads the plugins that
 * plugin.xml registers and is called as the JavaScript bridge calls it. The WebView only prints each
 * result as the JavaScript callback would receive it, and keeps it.
 */
final class CordovaHost {
    private static final int QUIET_MS = 300;
    /**
     * Upper bound on one settle, so an action that never answers ends the wait instead of hanging
     * the run.
     */
    private static final int SETTLE_MS = 5000;

    private final PluginManager pluginManager;
    private final List<String> results = new ArrayList<>();
    private final List<TIOPeripheral> inRange = new ArrayList<>();
    private int nextCallbackId;

    CordovaHost() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory, so the run must start in the folder that
        // holds plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(xml);
        pluginManager = new PluginManager(new PrintingWebView(), new Host(RuntimeEnvironment.getApplication()),
                config.getPluginEntries());
        // Bluetooth starts enabled, so every action passes the plugin's enabled check unless a
        // test turns it off.
        bluetooth(true);
    }

    /** Calls the action as the JavaScript bridge does and waits until its results settle. */
    String exec(String action, String jsonArgs) throws InterruptedException {
        // Each call gets a fresh id, ELXPlugin1 first, so answers of earlier calls never mix with
        // this one.
        String callbackId = "ELXPlugin" + ++nextCallbackId;
        System.out.println("> " + action + " " + jsonArgs);
        pluginManager.exec("ELXPlugin", action, callbackId, jsonArgs);
        settle(callbackId);
        return callbackId;
    }

    /** What a callback has received so far, as "STATUS message", with " (kept)" where it stays open. */
    synchronized List<String> answers(String callbackId) {
        List<String> answers = new ArrayList<>();
        for (String result : results) {
            // The trailing space keeps ELXPlugin1 from also matching the results of ELXPlugin10.
            if (result.startsWith(callbackId + " ")) answers.add(result.substring(callbackId.length() + 1));
        }
        return answers;
    }

    void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    void device(String address, String name) {
        inRange.add(TIOManager.getInstance().putInRange(address, name));
    }

    /** The connected peripheral sends an event frame with this text. */
    void event(String text) throws InterruptedException {
        for (TIOPeripheral peripheral : inRange) peripheral.sendEvent(text);
        // There is no callback to wait for here, only for the results the event causes to stop
        // coming.
        settle(null);
    }

    private synchronized void record(String result) {
        System.out.println("  " + result);
        results.add(result);
        // Wakes settle early, so it counts the new result and starts another quiet period.
        notifyAll();
    }

    /** Waits until the callback has an answer and nothing more has come for a moment, a few seconds at most. */
    private synchronized void settle(String callbackId) throws InterruptedException {
        long end = System.currentTimeMillis() + SETTLE_MS;
        // Starting at -1 makes the loop wait at least one quiet period, even when nothing is
        // expected.
        int seen = -1;
        while ((seen != results.size() || (callbackId != null && answers(callbackId).isEmpty()))
                && System.currentTimeMillis() < end) {
            seen = results.size();
            // wait releases the lock, so record can add results meanwhile; answers re-takes the
            // same lock, which Java allows.
            wait(QUIET_MS);
        }
    }

    private final class PrintingWebView extends CordovaWebViewImpl {
        private final CordovaPreferences preferences = new CordovaPreferences();

        PrintingWebView() {
            super(null);
        }

        @Override
        public CordovaPreferences getPreferences() {
            return preferences;
        }

        @Override
        public void sendPluginResult(PluginResult result, String callbackId) {
            // The status comes as an int index into PluginResult.Status; values() turns it back
            // into a name such as NO_RESULT.
            String status = PluginResult.Status.values()[result.getStatus()].name();
            // Recorded as "callbackId STATUS message", which answers splits on the first space
            // after the id.
            record(callbackId + " " + status + " " + result.getMessage() + (result.getKeepCallback() ? " (kept)" : ""));
        }
    }

    /** The app's side of Cordova: its context and a thread pool. */
    private static final class Host implements CordovaInterface {
        private final Context context;
        private final ExecutorService threadPool = Executors.newCachedThreadPool();

        Host(Context context) {
            this.context = context;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public ExecutorService getThreadPool() {
            return threadPool;
        }

        @Override
        public AppCompatActivity getActivity() {
            // There is no activity here: plugin code that asks for one gets null.
            return null;
        }

        @Override
        public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        }

        @Override
        public void setActivityResultCallback(CordovaPlugin plugin) {
        }

        @Override
        public Object onMessage(String id, Object data) {
            return null;
        }

        @Override
        public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        }

        @Override
        public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission counts as granted, so the plugin never reaches its request path,
            // whose methods above do nothing.
            return true;
        }
    }
}
