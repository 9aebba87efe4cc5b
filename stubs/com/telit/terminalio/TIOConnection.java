// Stand-in for Telit's TerminalIO library (not served): a link to a stand-in peripheral; see README.
package com.telit.terminalio;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class TIOConnection {
    private final TIOPeripheral peripheral;
    private final TIOConnectionCallback callback;
    private boolean open = true;

    protected TIOConnection(TIOPeripheral peripheral, TIOConnectionCallback callback) {
        this.peripheral = peripheral;
        this.callback = callback;
    }

    public synchronized void transmit(byte[] data) throws IOException {
        if (!open) throw new IOException("not connected");
        receive(peripheral.answer(data));
    }

    /** Hands bytes from the peripheral to the caller, later, on the radio thread. */
    void receive(byte[] data) {
        TIOManager.RADIO.schedule(() -> callback.onDataReceived(this, data), TIOPeripheral.AIR_DELAY_MS,
                TimeUnit.MILLISECONDS);
    }

    public synchronized void disconnect() throws IOException {
        if (!open) throw new IOException("not connected");
        open = false;
        peripheral.dropped(this);
        TIOManager.RADIO.execute(() -> callback.onDisconnected(this, "disconnected"));
    }
}
