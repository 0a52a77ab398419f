/*
 * Replacement for the Java Communications API (javax.comm), which no registry
 * serves: an open serial port, its work done by jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike javax.comm, where SerialPort is an abstract subclass of CommPort, this stub is a concrete
 * class that only wraps one jSerialComm port, which CommPortIdentifier.open returns directly.
 */
public class SerialPort {

    public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;
    public static final int FLOWCONTROL_NONE =
        com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;

    private final com.fazecast.jSerialComm.SerialPort port;

    SerialPort(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    public InputStream getInputStream() throws IOException {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    /** stopBits 1 means one stop bit here as in jSerialComm. */
    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
        throws UnsupportedCommOperationException {
        if (!port.setComPortParameters(baud, dataBits, stopBits, parity))
            throw new UnsupportedCommOperationException("port parameters refused");
    }

    public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
        if (!port.setFlowControl(mode))
            throw new UnsupportedCommOperationException("flow control refused");
    }

    public void enableReceiveTimeout(int milliseconds)
        throws UnsupportedCommOperationException {
        if (!port.setComPortTimeouts(
                com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
                milliseconds, 0))
            throw new UnsupportedCommOperationException("receive timeout refused");
    }

    public boolean isReceiveTimeoutEnabled() {
        return port.getReadTimeout() > 0;
    }

    public void close() {
        port.closePort();
    }
}
