/*
 * A string backed by a char array that length and charAt read directly. The array constructor
 * keeps the caller's array itself, so later writes to that array change the string. toString
 * returns the same object.
 */
package java.lang;

/** Example runtime string: an array of characters. */
public final class String {

    private final char[] chars;

    public String() {
        chars = new char[0];
    }

    public String(char[] value) {
        chars = value;
    }

    public int length() {
        return chars.length;
    }

    public char charAt(int index) {
        return chars[index];
    }

    public String toString() {
        return this;
    }
}
