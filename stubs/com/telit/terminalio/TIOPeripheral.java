// Stand-in for Telit's TerminalIO library (not served), and for the peripheral itself; see README.
// The peripheral echoes: a BTFr request frame is answered by a response frame with the same data,
// any other bytes come back unchanged.
package com.telit.terminalio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class TIOPeripheral {
    /** How long the stand-in link takes to come up. */
    static final int CONNECT_DELAY_MS = 100;
    /** How long bytes take over the stand-in air. */
    static final int AIR_DELAY_MS = 20;

    private static final byte TYPE_REQUEST = 0;
    private static final byte TYPE_RESPONSE = 1;
    private static final byte TYPE_EVENT = 2;
    private static final int HEADER_SIZE = 9;

    private final String address;
    private final String name;
    private TIOConnection connection;

    TIOPeripheral(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public synchronized TIOConnection getConnection() {
        return connection;
    }

    public synchronized TIOConnection connect(TIOConnectionCallback callback) {
        TIOConnection link = new TIOConnection(this, callback);
        connection = link;
        TIOManager.RADIO.schedule(() -> callback.onConnected(link), CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
        return link;
    }

    synchronized void dropped(TIOConnection link) {
        if (connection == link) connection = null;
    }

    /** Plays the world: the connected peripheral sends an event frame with this text. */
    public void sendEvent(String text) {
        TIOConnection link = getConnection();
        if (link != null) link.receive(frame(TYPE_EVENT, text.getBytes(StandardCharsets.UTF_8)));
    }

    /** What the peripheral answers to the bytes it received. */
    byte[] answer(byte[] received) {
        if (received.length >= HEADER_SIZE && received[0] == 'B' && received[1] == 'T' && received[2] == 'F'
                && received[3] == 'r' && received[7] == TYPE_REQUEST) {
            int size = (received[4] & 0xff) | (received[5] & 0xff) << 8;
            return frame(TYPE_RESPONSE, Arrays.copyOfRange(received, HEADER_SIZE, HEADER_SIZE + size));
        }
        return received.clone();
    }

    /** A BTFr frame: magic, data size (LSB, MSB), data XOR checksum, type, header XOR checksum, data. */
    public static byte[] frame(int type, byte[] data) {
        byte dataChecksum = 0;
        for (byte b : data) dataChecksum ^= b;
        byte[] header = {(byte) data.length, (byte) (data.length >> 8), dataChecksum, (byte) type};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("BTFr".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(header);
        out.write(header[0] ^ header[1] ^ header[2] ^ header[3]);
        out.writeBytes(data);
        return out.toByteArray();
    }
}
