/*
 * Shape categories of a rectangle, chosen by its width and height.
 */
package id.vouched.android.box;

public enum Orientation {
    HORIZONTAL,
    VERTICAL,
    SQUARE
}
