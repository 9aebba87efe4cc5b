/*
 * Checks each plugin action end to end. Each test builds a fresh CordovaHost, puts two peripherals
 * in range, calls actions by name with JSON argument arrays and compares what each callback
 * received, as "STATUS message" strings ending in " (kept)" where the callback stays open. Tests
 * that need a link start with connectFirst: a scan that finds both addresses, then a connect to
 * the first.
 */
package com.miladex.friamatapp;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** One test a job, each through Cordova's PluginManager as the JavaScript bridge calls the plugin. */
@RunWith(RobolectricTestRunner.class)
public class ELXPluginTest {
    private static final String FIRST = "00:80:25:00:00:01";
    private static final String SECOND = "00:80:25:00:00:02";
    /**
     * The first answer of every action that keeps its callback open; answer lists for such
     * callbacks start with it.
     */
    private static final String KEPT_OPEN = "NO_RESULT \"No result\" (kept)";

    private CordovaHost host;

    @Before
    public void start() throws Exception {
        host = new CordovaHost();
        host.device(FIRST, "ELX-1");
        // The stub manager keeps peripherals in insertion order, so every scan reports ELX-1
        // before ELX-2, and both count as known once a scan has run.
        host.device(SECOND, "ELX-2");
    }

    /** Scans, connects to the first peripheral and returns the connect callback. */
    private String connectFirst() throws InterruptedException {
        host.exec("startscan", "[]");
        String connect = host.exec("connect", "[\"" + FIRST + "\"]");
        // The connect callback stays open after OK, so a later cancel or disconnect can fail it as
        // its third answer.
        assertEquals(List.of(KEPT_OPEN, "OK \"OK\" (kept)"), host.answers(connect));
        return connect;
    }

    @Test
    public void firstCallChecksBluetooth() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Bluetooth support is a static shadow setting, so it is set back to true before the next
        // checks rely on it.
        assertEquals(List.of("ERROR \"bluetooth not supported\""), host.answers(host.exec("stopscan", "[]")));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        host.bluetooth(false);
        // A failed check does not stick: each call checks again, so the third call succeeds once
        // Bluetooth is on.
        assertEquals(List.of("ERROR \"bluetooth not enabled\""), host.answers(host.exec("stopscan", "[]")));
        host.bluetooth(true);
        assertEquals(List.of("OK \"OK\""), host.answers(host.exec("stopscan", "[]")));
        host.bluetooth(false); // scanning checks again after set-up
        assertEquals(List.of("ERROR \"bluetooth not enabled\""), host.answers(host.exec("startscan", "[]")));
    }

    @Test
    public void startscanReportsEachPeripheralFound() throws Exception {
        assertEquals(List.of(KEPT_OPEN,
                "OK {\"address\":\"" + FIRST + "\",\"name\":\"ELX-1\"} (kept)",
                "OK {\"address\":\"" + SECOND + "\",\"name\":\"ELX-2\"} (kept)"),
                host.answers(host.exec("startscan", "[]")));
    }

    @Test
    public void stopscanAnswersOk() throws Exception {
        host.exec("startscan", "[]");
        assertEquals(List.of("OK \"OK\""), host.answers(host.exec("stopscan", "[]")));
    }

    @Test
    public void connectLinksAFoundPeripheralOnly() throws Exception {
        connectFirst();
        // This address was never put in range, so no scan found it.
        assertEquals(List.of("ERROR \"not found\""), host.answers(host.exec("connect", "[\"00:80:25:00:00:99\"]")));
    }

    @Test
    public void connectCancelFailsThePendingConnect() throws Exception {
        String connect = connectFirst();
        // The cancel answers OK on its own callback, while the pending connect gets the error at
        // index 2, after KEPT_OPEN and OK.
        assertEquals(List.of("OK \"OK\""), host.answers(host.exec("connect", "[\"cancel\"]")));
        assertEquals("ERROR \"connect canceled\"", host.answers(connect).get(2));
    }

    @Test
    public void sendAnswersWithTheResponseFrame() throws Exception {
        // With no link yet, send fails with the same message that BTTransportImplTest expects from
        // a transport without a connection.
        assertEquals(List.of("ERROR \"Unable to execute command\""), host.answers(host.exec("send", "[\"ping\"]")));
        connectFirst();
        assertEquals(List.of("OK \"ping\""), host.answers(host.exec("send", "[\"ping\"]")));
    }

    @Test
    public void sendRawReportsTheBytesThatComeBack() throws Exception {
        connectFirst();
        // The stub peripheral echoes bytes that are not a BTFr request, so the array comes back as
        // sent, with 255 reported unsigned.
        assertEquals(List.of(KEPT_OPEN, "OK \"[1,2,255]\" (kept)"), host.answers(host.exec("sendRaw", "[\"[1,2,255]\"]")));
        // a later send takes the replies back for the transport
        assertEquals(List.of("OK \"ping\""), host.answers(host.exec("send", "[\"ping\"]")));
    }

    @Test
    public void startlistenReportsEachEvent() throws Exception {
        connectFirst();
        String listen = host.exec("startlisten", "[]");
        host.event("door open");
        assertEquals(List.of(KEPT_OPEN, "OK \"door open\" (kept)"), host.answers(listen));
    }

    @Test
    public void startlistenRawWinsOverTheTransport() throws Exception {
        connectFirst();
        String listen = host.exec("startlisten", "[]");
        String raw = host.exec("startlistenRaw", "[]");
        host.event("A");
        // The raw listener gets the whole event frame for "A" = 65: magic 66,84,70,114, size 1,0,
        // checksum 65, type 2, header checksum 1^0^65^2 = 66, then the data 65.
        assertEquals(List.of(KEPT_OPEN, "OK \"[66,84,70,114,1,0,65,2,66,65]\" (kept)"), host.answers(raw));
        // The transport listener gets nothing beyond its open answer once the raw listener is set.
        assertEquals(List.of(KEPT_OPEN), host.answers(listen));
    }

    @Test
    public void disconnectFailsTheConnectCallback() throws Exception {
        String connect = connectFirst();
        assertEquals(List.of("OK \"OK\""), host.answers(host.exec("disconnect", "[\"" + FIRST + "\"]")));
        assertEquals("ERROR \"disconnected\"", host.answers(connect).get(2));
        // A second disconnect of the same address fails, since the first one already dropped the
        // link.
        assertEquals(List.of("ERROR \"not connected\""), host.answers(host.exec("disconnect", "[\"" + FIRST + "\"]")));
    }

    @Test
    public void disconnectAllCountsKnownAndDisconnected() throws Exception {
        connectFirst();
        // An empty address disconnects every link: 2 known because the scan found both
        // peripherals, 1 disconnected because only the first was connected.
        assertEquals(List.of("OK \"Known devices: 2, disconnected: 1\""), host.answers(host.exec("disconnect", "[\"\"]")));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertEquals(List.of("INVALID_ACTION \"Invalid action\""), host.answers(host.exec("reboot", "[]")));
    }
}
