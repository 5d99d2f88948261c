/*
 * A Shape whose side is set once at construction; its area is the side squared.
 */
package app;

/** A square: the class the main class instantiates. */
public class Square implements Shape {

    private final int side;

    public Square(int side) {
        this.side = side;
    }

    @Override
    public int area() {
        return side * side;
    }
}
