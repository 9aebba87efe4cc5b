/*
 * Checks BTTransportImpl directly, without the stub radio. A fake connection records every
 * transmitted request and answers it from a new thread, feeding the pieces of the answer array to
 * onDataReceived in order. The tests cover the request frame layout, reassembly of split or
 * delayed responses, checksum rejection, and event frames that arrive between a request and its
 * response.
 */
package com.miladex.transport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.telit.terminalio.TIOConnection;
import com.telit.terminalio.TIOPeripheral;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The BTFr framing rules that the plugin's send and startlisten rest on. */
@RunWith(RobolectricTestRunner.class)
public class BTTransportImplTest {
    private final BTTransportImpl transport = new BTTransportImpl();
    private final List<byte[]> sent = new ArrayList<>();
    /** What the peer answers to each request, piece by piece, from a thread of its own. */
    private byte[][] answer = {};

    /**
     * Overriding transmit bypasses the stub's peripheral and radio thread, so null peripheral and
     * callback are never used. Every transmit replays the whole answer array, including transmits
     * made by a later send.
     */
    private final TIOConnection peer = new TIOConnection(null, null) {
        @Override
        public synchronized void transmit(byte[] data) {
            sent.add(data);
            new Thread(() -> {
                for (byte[] piece : answer) transport.onDataReceived(this, piece);
            }).start();
        }
    };

    @Before
    public void connect() {
        transport.setConnection(peer);
    }

    private static byte[] response(String text) {
        // Type 1 marks a response frame. Type 2, used below, marks an event.
        return TIOPeripheral.frame(1, text.getBytes(UTF_8));
    }

    private void assertSendFails() {
        IOException e = assertThrows(IOException.class, () -> transport.send("q"));
        assertEquals("Unable to execute command", e.getMessage());
    }

    @Test
    public void requestGoesOutAsTheDocumentedFrame() throws IOException {
        answer = new byte[][] {response("pong")};
        assertEquals("pong", transport.send("hi"));
        byte h = 'h', i = 'i';
        byte dataChecksum = (byte) (h ^ i);
        // Worked out: 'h' = 104 and 'i' = 105 give data checksum 1. The size is 2,0 and the type
        // is 0 for a request, so the header checksum is 2^0^1^0 = 3.
        byte[] frame = {'B', 'T', 'F', 'r', 2, 0, dataChecksum, 0, (byte) (2 ^ dataChecksum), h, i};
        assertArrayEquals(frame, sent.get(0));
    }

    @Test
    public void responseIsTakenInPiecesAndAfterStrayBytes() throws IOException {
        byte[] frame = response("{\"ok\":1}");
        // The stray "xBTB" holds a false start of the magic. The frame is then split after its
        // magic and size, before the 9-byte header ends.
        answer = new byte[][] {"xBTB".getBytes(UTF_8), Arrays.copyOfRange(frame, 0, 6),
                Arrays.copyOfRange(frame, 6, frame.length)};
        assertEquals("{\"ok\":1}", transport.send("q"));
    }

    @Test
    public void frameWithBadChecksumIsNotTaken() {
        // With a 9-byte header, index 8 is the header checksum and 9 the first data byte. Flipping
        // one bit breaks the matching checksum.
        for (int index : new int[] {8, 9}) { // the header checksum, then a data byte
            byte[] frame = response("ok");
            frame[index] ^= 1;
            answer = new byte[][] {frame};
            assertSendFails();
        }
    }

    @Test
    public void sendWithoutConnectionFails() {
        transport.setConnection(null);
        assertSendFails();
    }

    @Test
    public void eventFrameReachesTheConsumerAndNotSend() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        transport.setEventConsumer(events::add);
        answer = new byte[][] {TIOPeripheral.frame(2, "ev".getBytes(UTF_8)), response("resp")};
        assertEquals("resp", transport.send("q"));
        // The event may reach the consumer after send returns, so the queue is polled with a
        // timeout.
        assertEquals("ev", events.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void consumerMaySendWhileMoreEventsArrive() throws Exception {
        AtomicInteger events = new AtomicInteger();
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        // The consumer sends only on the first event. Its transmit replays the same answer: a
        // second event, which the counter ignores, and then "resp".
        transport.setEventConsumer(event -> {
            if (events.getAndIncrement() == 0) {
                try {
                    replies.add(transport.send("again")); // answered by another event, then the response
                } catch (IOException e) {
                    replies.add(e.getMessage());
                }
            }
        });
        answer = new byte[][] {TIOPeripheral.frame(2, "ev".getBytes(UTF_8)), response("resp")};
        assertEquals("resp", transport.send("q"));
        assertEquals("resp", replies.poll(5, TimeUnit.SECONDS));
    }
}
