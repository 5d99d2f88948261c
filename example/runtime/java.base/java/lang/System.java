/*
 * Holder that cannot be instantiated, with two native services: the current time in milliseconds
 * and a property lookup by key.
 */
package java.lang;

/** Example runtime system services. */
public final class System {

    private System() {
    }

    public static native long currentTimeMillis();

    public static native String getProperty(String key);
}
