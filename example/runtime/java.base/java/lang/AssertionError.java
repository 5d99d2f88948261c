/*
 * An Error built from any detail object; its message is the detail's toString, or null when the
 * detail is null.
 */
package java.lang;

/** Thrown by a failed assertion. */
public class AssertionError extends Error {

    public AssertionError() {
    }

    public AssertionError(Object detail) {
        super(detail == null ? null : detail.toString());
    }
}
