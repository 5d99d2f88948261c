/*
 * A Throwable subclass that only passes an optional message up to Throwable.
 */
package java.lang;

/** Example runtime exception. */
public class Exception extends Throwable {

    public Exception() {
    }

    public Exception(String message) {
        super(message);
    }
}
