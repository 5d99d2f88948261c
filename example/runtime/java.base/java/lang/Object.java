/*
 * Root class in which equality is identity and toString is the class name, obtained through the
 * native getClass; hashCode is native as well.
 */
package java.lang;

/** Root of the example runtime's class hierarchy. */
public class Object {

    public Object() {
    }

    public final native Class<?> getClass();

    public native int hashCode();

    public boolean equals(Object other) {
        return this == other;
    }

    public String toString() {
        return getClass().getName();
    }
}
