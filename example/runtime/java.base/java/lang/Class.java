/*
 * A class object whose private constructor stops Java code from creating one; getName returns the
 * stored name, and desiredAssertionStatus is native.
 */
package java.lang;

/** Example runtime class object. */
public final class Class<T> {

    private String name;

    private Class() {
    }

    public String getName() {
        return name;
    }

    public native boolean desiredAssertionStatus();
}
