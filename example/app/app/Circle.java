/*
 * A Shape whose area is three times the radius squared, with radius fixed at 1.
 */
package app;

/** A circle: loaded only because a constant names it. */
public class Circle implements Shape {

    private int radius = 1;

    @Override
    public int area() {
        return 3 * radius * radius;
    }
}
