/*
 * Reads a count, a name and a class through Constants, builds a Square whose side is picked from
 * SIZES by the count modulo three, asserts the shape has area and the class was found, and stores
 * the area plus the name's length in counter.
 */
package app;

import com.bravetor.soar.rt.Constants;

/** Example application. */
public class Main {

    static int counter;

    static final int[] SIZES;

    static {
        SIZES = new int[] { 1, 2, 3 };
    }

    public static void main(String[] args) {
        int n = Constants.getInt("app.count");
        String name = Constants.getString("app.name");
        Class<?> impl = Constants.getClass("app.impl");
        Shape s = new Square(SIZES[n % SIZES.length]);
        assert s.area() > 0 : "empty shape";
        assert impl != null;
        counter = s.area() + name.length();
    }
}
