// Stand-in for Telit's TerminalIO library (not served); see README.
package com.telit.terminalio;

public interface TIOConnectionCallback {
    void onConnected(TIOConnection connection);

    void onConnectFailed(TIOConnection connection, String errorMessage);

    void onDisconnected(TIOConnection connection, String errorMessage);

    void onDataReceived(TIOConnection connection, byte[] data);

    void onDataTransmitted(TIOConnection connection, int status, int bytesTransferred);

    void onReadRemoteRssi(TIOConnection connection, int status, int rssi);

    void onLocalUARTMtuSizeUpdated(TIOConnection connection, int mtuSize);

    void onRemoteUARTMtuSizeUpdated(TIOConnection connection, int mtuSize);
}
