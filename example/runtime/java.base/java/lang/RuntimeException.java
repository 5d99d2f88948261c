/*
 * An Exception subclass that only passes an optional message up the chain.
 */
package java.lang;

/** Example runtime unchecked exception. */
public class RuntimeException extends Exception {

    public RuntimeException() {
    }

    public RuntimeException(String message) {
        super(message);
    }
}
