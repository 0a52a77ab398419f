/*
 * Replacement for the Java Communications API (javax.comm): the port refused a setting.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {

    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
