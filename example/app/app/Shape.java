/*
 * Declares the one operation every shape provides: an integer area.
 */
package app;

/** A shape with an area. */
public interface Shape {

    int area();
}
