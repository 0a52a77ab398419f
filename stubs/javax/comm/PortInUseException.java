/*
 * Replacement for the Java Communications API (javax.comm): the port can't be opened.
 */
package javax.comm;

public class PortInUseException extends Exception {

    public PortInUseException(String message) {
        super(message);
    }
}
