/*
 * Bridges Cordova JavaScript actions to a TerminalIO Bluetooth peripheral manager and a
 * BTTransportImpl text transport. The first execute call sets up the manager and transport, and
 * each action then runs on the Cordova thread pool. Scan, connect, listen and raw-send calls leave
 * their CallbackContext open in a field, and later library callbacks push results through it. The
 * fields connection, cancelConnect and the callback contexts are shared between execute, pool
 * threads and library callbacks. A peripheral must be found by a scan before connect can reach it,
 * and a connect must succeed before send or sendRaw can.
 */
package com.miladex.friamatapp;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.miladex.transport.BTTransportImpl;
import com.telit.terminalio.TIOConnection;
import com.telit.terminalio.TIOConnectionCallback;
import com.telit.terminalio.TIOManager;
import com.telit.terminalio.TIOManagerCallback;
import com.telit.terminalio.TIOPeripheral;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ELXPlugin extends CordovaPlugin implements TIOManagerCallback, TIOConnectionCallback, BTTransportImpl.EventConsumer{
    private final static String TAG = "ELXPlugin";

    /**
     * Set only by init; every action handler assumes it is non-null, which execute ensures by
     * running init first.
     */
    private TIOManager mTio;
    /**
     * Created in init with this plugin as event consumer, so its events reach onEvent and then
     * listenCallback.
     */
    private BTTransportImpl mBTTransportImpl;

    /**
     * Non-null while discovery results should be forwarded; onPeripheralFound and
     * onPeripheralUpdate drop results when it is null.
     */
    private CallbackContext scanCallback = null;
    /**
     * Kept open after a connect attempt so onConnected, onConnectFailed, onDisconnected or a
     * cancel can report on it later; the error paths close it and null it.
     */
    private CallbackContext connectCallback = null;
    /**
     * Target of onEvent; replaced by each startlisten call and never cleared in this class.
     */
    private CallbackContext listenCallback = null;
    /**
     * Once set by startlistenRaw, this is never cleared here, so every later onDataReceived goes
     * to it.
     */
    private CallbackContext listenRawCallback = null;
    /**
     * Reply channel for raw data when no raw listener is registered; set by sendRaw and cleared by
     * send and connect.
     */
    private CallbackContext sendRawCallback = null;

    /**
     * Set by a "connect" "cancel" request on the execute thread and read by connect() on a pool
     * thread.
     */
    private boolean cancelConnect = false;

    /**
     * Stays false until init succeeds, so a failed init is retried on the next execute call.
     */
    private boolean initialized = false;
    /**
     * The connection used by sendRaw; replaced by every connect() that finds its peripheral,
     * including with null.
     */
    private TIOConnection connection = null;

    @Override
    protected void pluginInitialize() {

    }
    /**
     * Returns true only when Bluetooth is on and setup did not throw; on any failure an error
     * result has already been sent on callbackContext.
     */
    private boolean init(CallbackContext callbackContext) {
        boolean rc = false;
        if (checkBluetoothEnabled(callbackContext)) {
            try {
                // The manager is a singleton initialized with the app context before getInstance
                // is used.
                TIOManager.initialize(cordova.getContext());
                mTio = TIOManager.getInstance();
                mBTTransportImpl = new BTTransportImpl();
                mBTTransportImpl.setEventConsumer(this);
                initialized = true;
                rc = true;
            } catch(Exception e) {
                e.printStackTrace();
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                callbackContext.sendPluginResult(result);
            }
        }
        return rc;
    }

    /**
     * Sends the error itself, so a caller getting false must not send another result on the same
     * callback.
     */
    private boolean checkBluetoothEnabled(CallbackContext callbackContext) {
        boolean rc = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "bluetooth not supported");
            callbackContext.sendPluginResult(result);
        } else if (!bluetoothAdapter.isEnabled()) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "bluetooth not enabled");
            callbackContext.sendPluginResult(result);
        }
        else rc = true;
        return rc;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean rc = true;
        // If init fails, its error is already delivered and rc stays true, so Cordova does not
        // also report an unknown action; the switch is skipped, even for an unsupported action.
        if (initialized || init(callbackContext)) {
            switch (action) {
                case "startscan":
                    // On the very first call, init has already checked the adapter, so this
                    // repeats the check; later calls need it because Bluetooth can be turned off
                    // after init.
                    if (checkBluetoothEnabled(callbackContext)) {
                        cordova.getThreadPool().execute(() -> startScan(callbackContext));
                    }
                    break;
                case "stopscan":
                    cordova.getThreadPool().execute(() -> stopScan(callbackContext));
                    break;
                case "startlisten":
                    cordova.getThreadPool().execute(() -> startlisten(callbackContext));
                    break;
                case "startlistenRaw":
                    cordova.getThreadPool().execute(() -> startlistenRaw(callbackContext));
                    break;
                case "connect": {
                    if (checkBluetoothEnabled(callbackContext)) {
                        // A missing argument makes getString throw JSONException, which leaves
                        // execute before anything is queued.
                        final String finalAddress = args.getString(0);
                        // "cancel" is a sentinel rather than an address: it closes a pending
                        // connect callback with an error and answers this call with OK. The flag
                        // also stops a connect that is still running in the pool.
                        if (finalAddress.equals("cancel")) {
                            cancelConnect = true;
                            if (connectCallback != null) {
                                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "connect canceled");
                                result.setKeepCallback(false);
                                connectCallback.sendPluginResult(result);
                                connectCallback = null;
                            }
                            PluginResult result = new PluginResult(PluginResult.Status.OK);
                            callbackContext.sendPluginResult(result);
                        } else {
                            // Reset before queuing so a cancel from an earlier attempt does not
                            // abort this one.
                            cancelConnect = false;
                            cordova.getThreadPool().execute(() -> connect(finalAddress, callbackContext));
                        }
                    }
                }
                    break;
                case "send": {
                    final String finalMessage = args.getString(0);
                    cordova
                            .getThreadPool()
                            .execute(
                                    () -> {
                                        send(finalMessage, callbackContext);
                                    });
                }
                break;
                case "sendRaw": {
                    final String finalMessage = args.getString(0);
                    // The argument is a JSON array text of integers. Each is cast to byte, keeping
                    // the low 8 bits, so 255 becomes -1 and 256 becomes 0. Parsing happens here on
                    // the calling thread, so malformed input throws JSONException from execute
                    // instead of reaching the callback.
                    JSONArray jsonArray = new JSONArray(finalMessage);
                    byte[] bytes = new byte[jsonArray.length()];
                    for (int i=0; i<jsonArray.length(); i++) {
                        bytes[i] = (byte) jsonArray.getInt(i);
                    }
                    Log.d(TAG, "sendRaw: "+finalMessage);
                    cordova
                            .getThreadPool()
                            .execute(
                                    () -> {
                                        sendRaw(bytes, callbackContext);
                                    });
                }
                break;
                case "disconnect": {
                    final String finalAddress = args.getString(0);
                    // An empty address means disconnect every peripheral the manager knows.
                    if (finalAddress.equals("")) {
                        cordova.getThreadPool().execute(() -> disconnectAll(callbackContext));
                    } else {
                        cordova.getThreadPool().execute(() -> disconnect(finalAddress, callbackContext));
                    }
                }
                break;
                default:
                    Log.w(TAG, "Unsupported action: " + action);
                    // Returning false lets Cordova report the action as invalid.
                    rc = false;
            }
        }
        return rc;
    }

    /**
     * Clearing known peripherals first means every device seen in this scan is reported again
     * through onPeripheralFound. The NO_RESULT with keepCallback leaves the JS callback open for
     * many results.
     */
    private void startScan(final CallbackContext callbackContext) {
        try {
            scanCallback = callbackContext;
            mTio.removeAllPeripherals();
            mTio.startScan(this);
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

        } catch(Exception e) {
            // Cleared so discovery events after a failed start are not sent to a callback that
            // already received an error.
            scanCallback = null;
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            callbackContext.sendPluginResult(result);
        }
    }

    private void stopScan(final CallbackContext callbackContext) {
        try {
            // Cleared before stopping so discovery events that arrive during or after stopScan are
            // dropped.
            scanCallback = null;
            mTio.stopScan();
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            callbackContext.sendPluginResult(result);

        } catch(Exception e) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Runs on a pool thread because the transport call returns the response string directly, which
     * becomes the OK result. Only IOException is caught here.
     */
    private void send(final String data, final CallbackContext callbackContext) {
        try {
            // A text send takes incoming data back from the last sendRaw for the transport.
            sendRawCallback = null;
            String response = mBTTransportImpl.send(data);
            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            callbackContext.sendPluginResult(result);
        } catch (IOException e) {
            e.printStackTrace();
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            callbackContext.sendPluginResult(result);
        }
    }

    private void sendRaw(final byte[] data, final CallbackContext callbackContext) {
        try {
            // The thrown message becomes the error result, so the JS side sees "not connected".
            if (connection == null) throw new Exception("not connected");
            connection.transmit(data);
            // Only the latest sendRaw caller receives replies, until the next send or connect. An
            // earlier caller's callback stays open but is no longer used.
            sendRawCallback = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * A second call replaces the listener; the earlier callback stays open but receives nothing
     * more.
     */
    private void startlisten(final CallbackContext callbackContext) {
        listenCallback = callbackContext;
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    private void startlistenRaw(final CallbackContext callbackContext) {
        listenRawCallback = callbackContext;
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Only peripherals known to the manager from a scan can be found. An unknown address, an
     * unconnected peripheral and a failed disconnect all answer "not connected". An open connect
     * callback is closed later by onDisconnected, not here.
     */
    private void disconnect(final String address, final CallbackContext callbackContext) {
        TIOPeripheral tioPeripheral = mTio.findPeripheral(address);
        TIOConnection tioConnection = null;
        if (tioPeripheral != null) tioConnection = tioPeripheral.getConnection();

        if (tioConnection == null) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "not connected");
            callbackContext.sendPluginResult(result);
        } else {
            try {
                tioConnection.disconnect();
                PluginResult result = new PluginResult(PluginResult.Status.OK);
                callbackContext.sendPluginResult(result);
            } catch (IOException e) {
                e.printStackTrace();
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "not connected");
                callbackContext.sendPluginResult(result);
            }
        }
    }

    /**
     * Disconnect failures are logged and skipped, so the result is always OK. For example, 3 known
     * peripherals with 1 connected give "Known devices: 3, disconnected: 1".
     */
    private void disconnectAll(final CallbackContext callbackContext) {
        TIOPeripheral[] tioPeripherals = mTio.getPeripherals();
        int count = 0;
        for (TIOPeripheral tioPeripheral : tioPeripherals) {
            TIOConnection tioConnection = null;
            if (tioPeripheral != null) tioConnection = tioPeripheral.getConnection();
            if (tioConnection != null) {
                try {
                    tioConnection.disconnect();
                    count++;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, "Known devices: " + tioPeripherals.length + ", disconnected: " + count);
        callbackContext.sendPluginResult(result);
    }

    private void connect(final String address, final CallbackContext callbackContext) {
        // The address must belong to a peripheral found by a scan; an unknown address leaves both
        // the transport and connection untouched.
        TIOPeripheral tioPeripheral = mTio.findPeripheral(address);
        TIOConnection tioConnection = null;
        if (tioPeripheral != null) {
            try {
                // The plugin is the connection callback, so the onConnected, onDisconnected and
                // onDataReceived methods below receive this connection's events.
                tioConnection = tioPeripheral.connect(this);
            } catch(Exception e) {
                e.printStackTrace();
            }
            // The transport and the raw path both take this connection, even when it is null after
            // a failed connect. A failed attempt therefore clears any earlier connection from
            // both. Replies to a sendRaw on an earlier connection are no longer awaited.
            mBTTransportImpl.setConnection(tioConnection);
            connection = tioConnection;
            sendRawCallback = null;
        }
        // cancelConnect may be set by a "connect" "cancel" arriving on another thread before or
        // while connect() runs. The flag is reset when the connect is queued and checked after the
        // attempt, so such a cancel tears down the fresh connection.
        if (cancelConnect) {
            if (tioConnection != null) {
                try {
                    tioConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cancelConnect = false;
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "connection canceled");
            callbackContext.sendPluginResult(result);
        } else {
            // Null covers both an address the manager does not know and a connect call that threw.
            if (tioConnection == null) {
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "not found");
                callbackContext.sendPluginResult(result);
            } else {
                // The NO_RESULT only keeps the callback open; the real outcome comes later from
                // onConnected or onConnectFailed.
                connectCallback = callbackContext;
                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // TIOManagerCallback Interface
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onPeripheralFound(TIOPeripheral tioPeripheral) {
        // Each device is sent as a JSON object with "address" and "name" keys, keeping the scan
        // callback open for further results.
        Log.d(TAG, "onPeripheralDiscovered " + tioPeripheral.toString());
        if (scanCallback != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("address", tioPeripheral.getAddress());
            map.put("name", tioPeripheral.getName());
            JSONObject obj = new JSONObject(map);
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            scanCallback.sendPluginResult(result);
        }
    }

    @Override
    public void onPeripheralUpdate(TIOPeripheral tioPeripheral) {
        // Uses the same payload as onPeripheralFound, so the JS side cannot tell an update from a
        // new discovery and may see a device more than once.
        Log.d(TAG, "onPeripheralUpdate " + tioPeripheral.toString());
        if (scanCallback != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("address", tioPeripheral.getAddress());
            map.put("name", tioPeripheral.getName());
            JSONObject obj = new JSONObject(map);
            PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
            result.setKeepCallback(true);
            scanCallback.sendPluginResult(result);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // TIOConnectionCallback Interface
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onConnected(TIOConnection tioConnection) {
        Log.d(TAG, "onConnected");
        if (connectCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, "OK");
            // Kept open so a later onDisconnected can still report a lost link on the same
            // callback.
            result.setKeepCallback(true);
            connectCallback.sendPluginResult(result);

        }
    }

    @Override
    public void onConnectFailed(TIOConnection tioConnection, String errorMessage) {
        Log.d(TAG, "onConnectFailed " + errorMessage);
        if (connectCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, errorMessage);
            // A failed connect is final: the JS callback is closed and the field is cleared so
            // later events are not sent to it.
            result.setKeepCallback(false);
            connectCallback.sendPluginResult(result);
            connectCallback = null;
        }
    }

    @Override
    public void onDisconnected(TIOConnection tioConnection, String errorMessage) {
        Log.d(TAG, "onDisconnected" + errorMessage);
        // The transport is told first, whether or not a connect callback is still open.
        mBTTransportImpl.onDisconnected(tioConnection, errorMessage);
        if (connectCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, errorMessage);
            result.setKeepCallback(false);
            connectCallback.sendPluginResult(result);
            connectCallback = null;
        }
    }

    @Override
    public void onDataReceived(TIOConnection tioConnection, byte[] data) {
        // A raw listener registered with startlistenRaw wins over the callback of the last
        // sendRaw. Received data goes to the transport only when neither is set: a startlistenRaw
        // listener keeps it from send() and onEvent for good, a sendRaw callback until the next
        // send or connect.
        CallbackContext raw = (listenRawCallback != null) ? listenRawCallback : sendRawCallback;
        if (raw != null) {
            JSONArray arr = new JSONArray();
            // Iterating a byte array as int sign-extends each byte, and the mask maps it back to
            // 0..255. For example, byte -1 becomes 255, which matches the integer format sendRaw
            // accepts.
            for (int i : data) {
                arr.put(i & 0xff);
            }
            String json = arr.toString();
            Log.d(TAG, "onDataReceived: "+json);
            // The array is sent as JSON text, not as a JSON value, so the JS side must parse the
            // string.
            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
            result.setKeepCallback(true);
            raw.sendPluginResult(result);
        } else {
            mBTTransportImpl.onDataReceived(tioConnection, data);
        }
    }

    /**
     * These callbacks only log; the data results were already reported by sendRaw and
     * onDataReceived.
     */
    @Override
    public void onDataTransmitted(TIOConnection tioConnection, int status, int bytesTransferred) {
        Log.d(TAG, "onDataTransmitted");
    }

    @Override
    public void onReadRemoteRssi(TIOConnection tioConnection, int status, int rssi) {
        Log.d(TAG, "onReadRemoteRssi");
    }

    @Override
    public void onLocalUARTMtuSizeUpdated(TIOConnection tioConnection, int mtuSize) {
    }

    @Override
    public void onRemoteUARTMtuSizeUpdated(TIOConnection tioConnection, int mtuSize) {

    }

    @Override
    public void onEvent(String event) {
        // Called by the transport as its event consumer; events that arrive before startlisten are
        // dropped.
        if (listenCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, event);
            result.setKeepCallback(true);
            listenCallback.sendPluginResult(result);
        }
    }
}
