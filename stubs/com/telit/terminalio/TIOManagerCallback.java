// Stand-in for Telit's TerminalIO library (not served); see README.
package com.telit.terminalio;

public interface TIOManagerCallback {
    void onPeripheralFound(TIOPeripheral peripheral);

    void onPeripheralUpdate(TIOPeripheral peripheral);
}
