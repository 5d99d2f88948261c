/*
 * A Throwable subclass that only passes an optional message up to Throwable.
 */
package java.lang;

/** Example runtime error. */
public class Error extends Throwable {

    public Error() {
    }

    public Error(String message) {
        super(message);
    }
}
