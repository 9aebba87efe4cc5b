/*
 * Frames string requests into binary packets, sends them over a TIOConnection and waits for the
 * matching response, while also routing unsolicited event packets to a consumer. Incoming bytes
 * from onDataReceived pass one at a time through a state machine that finds the magic prefix,
 * checks a header checksum, collects the payload and, on a valid data checksum, either hands a
 * response to the blocked send call or queues an event. The send path and the receive path share
 * the parse state and the response slot under mLock, whose condition wakes the sender. Events go
 * through a separate queue, lock and background thread, so a slow consumer does not hold up
 * parsing. setConnection must be called before send, and setEventConsumer before any event
 * arrives.
 */
package com.miladex.transport;

import android.util.Log;

import com.telit.terminalio.TIOConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BTTransportImpl implements BTTransport {
    /** Defines data types. */
    private static final char   DATA_TYPE_REQUEST   = 0;
    /**
     * A received packet of this type wakes the waiting send; type 2 below is queued as an event,
     * and any other type, requests included, is dropped.
     */
    private static final char   DATA_TYPE_RESPONSE  = 1;
    private static final char   DATA_TYPE_EVENT     = 2;

    /** Interface for response consumers (i.e. those who are interested in receiving asynchronous output). */
    public interface EventConsumer {
        void onEvent(String s);
    }

    private static final String TAG                 = "BTTransportImpl";
    /**
     * Milliseconds sendOne waits for a complete, checksum-valid response before failing.
     */
    private static final int    RESPONSE_TIMEOUT    = 3000; // 3s
    /**
     * Total number of attempts send makes, not extra retries; with 1, a failure is reported at
     * once.
     */
    private static final int    RETRY_COUNT         = 1;

    /**
     * Every packet in either direction starts with these four characters; buildRequest writes them
     * and the STATE_MAGIC states match them.
     */
    private static final char   BT_START_MAGIC_0    = 'B';
    private static final char   BT_START_MAGIC_1    = 'T';
    private static final char   BT_START_MAGIC_2    = 'F';
    private static final char   BT_START_MAGIC_3    = 'r';

    /**
     * Received packets:
     * STATE_MAGIC_0    - waiting 'B + T + F + r' characters.
     * STATE_HEADER     - after magic words, accumulates 5-byte header.
     * STATE_DATA       - after header, accumulates data.
     */
    private enum State {
        STATE_MAGIC_0,
        STATE_MAGIC_1,
        STATE_MAGIC_2,
        STATE_MAGIC_3,
        STATE_HEADER,
        STATE_DATA
    }

    /** Holds header of a packet. */
    private class Header {
        /**
         * Payload length from 0 to 65535, built from two unsigned little-endian bytes.
         */
        public int   dataSize;
        /**
         * XOR of all payload bytes as sent by the peer, compared in onReceivedPacket.
         */
        public byte  dataCHS;
        public byte  dataType;
        /**
         * XOR of the four header bytes before it, checked in parseHeader.
         */
        public byte  headerCHS;
    }

    /**
     * Magic plus header; the STATE_HEADER branch collects HEADER_SIZE - 4 = 5 bytes after the
     * magic.
     */
    private static final int HEADER_SIZE = 9;

    private EventConsumer       mEventConsumer;
    private TIOConnection       mConnection;
    /**
     * Events parsed from the link, guarded by mEventLock and drained by mEventThread.
     */
    private Queue<String>       mEventQueue     = new LinkedList<>();
    private Lock                mEventLock      = new ReentrantLock();
    private Condition           mEventReceived  = mEventLock.newCondition();
    /**
     * Delivers events outside mLock, so parsing never waits on the consumer.
     */
    private Thread              mEventThread    = new Thread(new EventRunnable());

    /**
     * The parse state, header and data buffers below are shared by the sender and the receive
     * callback and are only touched under mLock.
     */
    private State                   mState          = State.STATE_MAGIC_0;
    private ByteArrayOutputStream   mHeaderWriter   = new ByteArrayOutputStream();
    private ByteArrayOutputStream   mDataWriter     = new ByteArrayOutputStream();
    private Header                  mHeader         = new Header();
    /**
     * Payload of the latest response packet; set by onReceivedPacket and read by sendOne after it
     * is woken.
     */
    private byte[]                  mResponseData;
    private final Lock              mLock           = new ReentrantLock();
    /**
     * Signalled when a valid response packet completes; only a sendOne blocked in await is woken,
     * and a response with no waiter just overwrites mResponseData.
     */
    private final Condition         mResponseReceived  = mLock.newCondition();

    /**
     * This runnable is started from the BTTransportImpl constructor and runs forever.
     * It waits for events and notifies EventConsumer when it gets one.
     */
    private class EventRunnable implements Runnable {
        @Override
        public void run() {

            mEventLock.lock();
            try {
                while (true) {
                    Log.e(TAG, "EventRunnable, waiting...");
                    // Waits until onReceivedPacket signals a new event; await releases mEventLock
                    // meanwhile so the receive path can queue.
                    mEventReceived.await();
                    Log.e(TAG, "EventRunnable, got...");
                    // Drains every queued event before waiting again, so events added while the
                    // consumer ran, whose signal nobody awaited, are still delivered.
                    while (!mEventQueue.isEmpty()) {
                        String event = mEventQueue.poll();
                        if (event != null) {
                            Log.e(TAG, "EventRunnable, event = " + event);
                            // mEventLock is released while the consumer runs, so incoming events
                            // are still queued and the consumer may itself call send.
                            mEventLock.unlock();
                            try {
                                mEventConsumer.onEvent(event);
                            } finally {
                                mEventLock.lock();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop for good; later events stay queued and are not
                // delivered.
                e.printStackTrace();
            } finally {
                mEventLock.unlock();
            }
        }
    }

    /**
     * Starts the event thread at once, so it is waiting before any packet can arrive.
     */
    public BTTransportImpl() {
        mEventThread.start();
    }

    public void setEventConsumer(EventConsumer eventConsumer) {
        mEventConsumer = eventConsumer;
    }

    /**
     * Must be set before send; sendOne fails with No connection while it is null.
     */
    public void setConnection(TIOConnection connection) {
        mConnection = connection;
    }

    /**
     * Sends data over TIOConnection
     *
     * @param requestStr - json data to send
     * @return - response
     * @throws IOException
     */

    @Override
    public synchronized String send(String requestStr) throws IOException {
        Log.e(TAG, "send, requestStr = " + requestStr);
        // The synchronized method keeps one request in flight at a time, which the single
        // mResponseData slot and the shared parse state rely on. Each attempt's IOException is
        // logged and swallowed; after RETRY_COUNT attempts, a new IOException without the cause is
        // thrown.
        for (int retry = 0; retry != RETRY_COUNT; ++retry) {
            try {
                String resultStr = sendOne(requestStr);
                Log.e(TAG, "send, resultStr = " + resultStr);
                return resultStr;
            } catch (IOException e) {
                Log.e(TAG, "Retry = " + retry, e);
            }
        }

        throw new IOException("Unable to execute command");
    }

    private String sendOne(String requestStr) throws IOException {
        // Holding mLock across transmit matters: the bytes of a fast reply block in onReceivedByte
        // until await below releases the lock, so its signal cannot come before the wait starts.
        mLock.lock();
        try {
            // Restarting the parser drops any partial packet left from an earlier, timed-out
            // exchange.
            setState(State.STATE_MAGIC_0);

            // Reset internal data state.
            mDataWriter.reset();
            // Clearing dataSize makes the timeout log show 0 expected bytes when no header
            // arrived.
            mHeader.dataSize = 0;

            if (mConnection == null) {
                throw new IOException("No connection");
            }

            // Send data.
            mConnection.transmit(buildRequest(requestStr));

            // Receive data.
            if (!mResponseReceived.await(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                Log.d(TAG, "RESPONSE_TIMEOUT received = " + mDataWriter.size() +
                        ", expected = " + mHeader.dataSize);
                Log.d(TAG, "RESPONSE_TIMEOUT mDataWriter = " + mDataWriter.toString());
                throw new IOException("No response received");
            }

            // Decodes the payload stored by onReceivedPacket; an empty payload yields an empty
            // string.
            return new String(mResponseData, StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            // An interrupt while waiting becomes an IOException, so send treats it like any failed
            // attempt.
            e.printStackTrace();
            throw new IOException("Request interrupted");
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Resets only the parser; a send already waiting is not woken and ends by timeout.
     */
    public void onDisconnected(TIOConnection tioConnection, String reason) {

        mLock.lock();
        try {
            // Reset internal data state.
            setState(State.STATE_MAGIC_0);
        } finally {
            mLock.unlock();
        }
    }

    public void onDataReceived(TIOConnection tioConnection, byte[] bytes) {
        Log.d(TAG, "BTT onDataReceived() " + bytes.toString());

        // Each onReceivedByte takes mLock on its own, so a packet may span several callbacks and
        // one callback may hold several packets.
        for (byte b: bytes) {
            onReceivedByte(b);
        }
    }

    // Constructs data packet.
    //
    // Format is:
    //  0x42 0x54 0x46 0x72 -- Magic(0 - 3)
    //   Data size LSB      -- 2 bytes (4 - 5)
    //   Data size MSB
    //   Data CHS           -- 1 byte  (6)
    //   Data Type          -- 1 byte  (7)
    //   Header CHS         -- 1 byte  (8)
    //   Data               -- Data if any
    private byte[] buildRequest(String requestStr) {
        // For "{}" the payload is 0x7B 0x7D, so the packet is B T F r, 0x02 0x00, data CHS
        // 0x7B^0x7D = 0x06, type 0x00, header CHS 0x02^0x00^0x06^0x00 = 0x04, then the two payload
        // bytes: 11 bytes in all.
        byte[] data = requestStr.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        buffer.write(BT_START_MAGIC_0); // 0
        buffer.write(BT_START_MAGIC_1); // 1
        buffer.write(BT_START_MAGIC_2); // 2
        buffer.write(BT_START_MAGIC_3); // 3

        int payloadSize = data.length;
        // write(int) keeps only the low 8 bits, so these two writes send the low 16 bits of the
        // length, least significant byte first.
        buffer.write(payloadSize >> 0); // 4
        buffer.write(payloadSize >> 8); // 5

        byte dataCHS = calculateCHS(data, 0, data.length);
        buffer.write(dataCHS); // 6

        byte dataType = DATA_TYPE_REQUEST;
        buffer.write(dataType); // 7

        // Covers bytes 4 to 7 (size, data CHS, type), the same four bytes that parseHeader checks
        // at header offsets 0 to 3.
        byte headerCHS = calculateCHS(buffer.toByteArray(), 4, 8);
        buffer.write(headerCHS); // 8

        // ByteArrayOutputStream.write(byte[]) declares IOException, but writing to memory does not
        // throw it.
        try {
            buffer.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer.toByteArray();
    }

    private void setState(State state) {
        Log.d(TAG, "State " + mState.name() + " -> " + state.name());
        mState = state;
    }

    private void onReceivedByte(byte b) {
        mLock.lock();
        try {
            switch (mState) {
                case STATE_MAGIC_0:
                    if (b == BT_START_MAGIC_0)
                        setState(State.STATE_MAGIC_1);
                    break;

                case STATE_MAGIC_1:
                    // A 'B' here could start a fresh magic, so it keeps the parser in
                    // STATE_MAGIC_1; for "BBTFr" the second B stays in MAGIC_1 and the frame is
                    // still found.
                    if (b == BT_START_MAGIC_1)
                        setState(State.STATE_MAGIC_2);
                    else if (b != BT_START_MAGIC_0)
                        setState(State.STATE_MAGIC_0);
                    break;

                case STATE_MAGIC_2:
                    // On a mismatch, a 'B' restarts matching at the second magic character instead
                    // of being dropped.
                    if (b == BT_START_MAGIC_2)
                        setState(State.STATE_MAGIC_3);
                    else if (b == BT_START_MAGIC_0)
                        setState(State.STATE_MAGIC_1);
                    else
                        setState(State.STATE_MAGIC_0);
                    break;

                case STATE_MAGIC_3:
                    if (b == BT_START_MAGIC_3) {
                        // Reset header receive buffer.
                        mHeaderWriter.reset();
                        setState(State.STATE_HEADER);
                    } else if (b == BT_START_MAGIC_0)
                        setState(State.STATE_MAGIC_1);
                    else
                        setState(State.STATE_MAGIC_0);
                    break;

                case STATE_HEADER:
                    mHeaderWriter.write(b);
                    if (mHeaderWriter.size() == HEADER_SIZE - 4) { // header 5 byte + begin 4 byte
                        // A bad header checksum sends the parser back to magic search, discarding
                        // the five header bytes.
                        if (parseHeader()) {
                            mDataWriter.reset();
                            setState(State.STATE_DATA);
                            // A packet without data is complete with its header.
                            if (mHeader.dataSize == 0) {
                                onReceivedPacket();
                                setState(State.STATE_MAGIC_0);
                            }
                        } else
                            setState(State.STATE_MAGIC_0);
                    }
                    break;

                case STATE_DATA:
                    mDataWriter.write(b);
                    // Completion needs exactly dataSize bytes; any bytes after that go back
                    // through magic search.
                    if (mDataWriter.size() == mHeader.dataSize) {
                        onReceivedPacket();
                        setState(State.STATE_MAGIC_0);
                    }
                    break;
            }
        } finally {
            mLock.unlock();
        }
    }

    // Parses header
    private boolean parseHeader() {
        boolean result = false;
        byte[] header = mHeaderWriter.toByteArray();

        ByteArrayInputStream is = new ByteArrayInputStream(header);
        // The size is little-endian and unsigned; bytes 0x2C 0x01 give 0x012C, i.e. 300 data bytes.
        mHeader.dataSize = is.read();
        mHeader.dataSize |= is.read() << 8;
        mHeader.dataCHS = (byte) is.read();
        mHeader.dataType = (byte) is.read();
        mHeader.headerCHS = (byte) is.read();

        Log.d(TAG, "parseHeader dataSize = " + mHeader.dataSize + ", dataType = " + mHeader.dataType);

        // The XOR of the size, data CHS and type bytes must equal the fifth byte, otherwise the
        // packet is dropped.
        byte headerCHS = calculateCHS(header, 0, 4);
        if (headerCHS == mHeader.headerCHS)
            result = true;

        if (!result)
            Log.d(TAG, "parseHeader: Invalid header CHS expected = " + mHeader.headerCHS +
                    ", calculated = " + headerCHS);
        return result;
    }

    private void onReceivedPacket() {
        byte[] data = mDataWriter.toByteArray();
        byte dataCHS = calculateCHS(data, 0, data.length);
        // A packet with a wrong data checksum is logged and dropped, so a send waiting for it
        // times out.
        if (mHeader.dataCHS != dataCHS) {
            Log.e(TAG, "onReceivedPacket: Invalid data CHS expeced = " + mHeader.dataCHS + ", actual = " + dataCHS);
        } else if (mHeader.dataType == DATA_TYPE_RESPONSE) {
            mResponseData = data;
            // Runs under mLock from onReceivedByte, as signal requires, and wakes the sendOne
            // blocked in await.
            mResponseReceived.signal();
        } else if (mHeader.dataType == DATA_TYPE_EVENT) {
            // Locks are taken in the order mLock then mEventLock; the event thread releases
            // mEventLock before calling the consumer, which may call send and take mLock.
            mEventLock.lock();
            try {
                Log.e(TAG, "onReceivedPacket, adding event...");
                mEventQueue.add(new String(data, StandardCharsets.UTF_8));
                mEventReceived.signal();
            } finally {
                mEventLock.unlock();
            }
        }
    }

    /**
     * XOR over the half-open range from beginIndex to endIndex; an empty range gives 0, so an
     * empty payload's checksum is 0. For 0x2C 0x01 0x00 0x00 it returns 0x2D.
     */
    private byte calculateCHS(byte[] array, int beginIndex, int endIndex) {
        byte result = 0;

        for (int i = beginIndex; i != endIndex; ++i)
            result ^= array[i];

        return result;
    }
}
