package com.miladex.transport;

import java.io.IOException;

/**
 * Implementations block until the peer answers, so callers should not invoke send on a UI thread.
 */
public interface BTTransport {
    /** This interface describes methods to transfer data over some transport (BT). */
    String send(String s) throws IOException;
}
