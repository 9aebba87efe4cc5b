// Stand-in for Telit's TerminalIO library (not served), and for the Bluetooth radio it drives; see README.
// Callbacks come on the stand-in radio thread, never inside the call that caused them.
package com.telit.terminalio;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TIOManager {
    /** The stand-in radio: one thread, so callbacks keep the order of the events behind them. */
    static final ScheduledExecutorService RADIO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "TIO stand-in radio");
        thread.setDaemon(true);
        return thread;
    });

    private static final TIOManager INSTANCE = new TIOManager();

    private final Map<String, TIOPeripheral> inRange = new LinkedHashMap<>();
    private final Map<String, TIOPeripheral> known = new LinkedHashMap<>();
    private boolean scanning;

    public static void initialize(Context context) {
        // The stand-in radio needs no Android context.
    }

    public static TIOManager getInstance() {
        return INSTANCE;
    }

    /** Plays the world: a peripheral that the next scan will find. */
    public synchronized TIOPeripheral putInRange(String address, String name) {
        TIOPeripheral peripheral = new TIOPeripheral(address, name);
        inRange.put(address, peripheral);
        return peripheral;
    }

    public synchronized void startScan(TIOManagerCallback callback) {
        scanning = true;
        for (TIOPeripheral peripheral : inRange.values()) {
            // An advertisement is heard a moment after the scan starts, as over a real radio.
            RADIO.schedule(() -> found(peripheral, callback), TIOPeripheral.AIR_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void found(TIOPeripheral peripheral, TIOManagerCallback callback) {
        if (scanning) {
            known.put(peripheral.getAddress(), peripheral);
            callback.onPeripheralFound(peripheral);
        }
    }

    public synchronized void stopScan() {
        scanning = false;
    }

    public synchronized void removeAllPeripherals() {
        known.clear();
    }

    public synchronized TIOPeripheral findPeripheral(String address) {
        return known.get(address);
    }

    public synchronized TIOPeripheral[] getPeripherals() {
        return known.values().toArray(new TIOPeripheral[0]);
    }
}
