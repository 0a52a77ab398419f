/*
 * Replacement for the Java Communications API (javax.comm), which no registry
 * serves: only the members this program calls, handing the serial work on to
 * jSerialComm.
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

    public static final int PORT_SERIAL = 1;

    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    /**
     * The serial ports jSerialComm finds, then one for each device path in the
     * system property comm.ports (separated by File.pathSeparator).
     */
    public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
        Vector<CommPortIdentifier> ports = new Vector<>();
        for (com.fazecast.jSerialComm.SerialPort port :
                 com.fazecast.jSerialComm.SerialPort.getCommPorts())
            ports.add(new CommPortIdentifier(port.getSystemPortPath()));
        for (String path : System.getProperty("comm.ports", "").split(File.pathSeparator))
            if (!path.isEmpty())
                ports.add(new CommPortIdentifier(path));
        return ports.elements();
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    /**
     * The timeout is ignored in this stub, while javax.comm waits that many milliseconds for the
     * port.
     */
    public SerialPort open(String appName, int timeout) throws PortInUseException {
        try {
            com.fazecast.jSerialComm.SerialPort port =
                com.fazecast.jSerialComm.SerialPort.getCommPort(name);
            if (port.openPort())
                return new SerialPort(port);
        } catch (com.fazecast.jSerialComm.SerialPortInvalidPortException e) { }
        throw new PortInUseException(name + " can't be opened for " + appName);
    }
}
