package id.vouched.android.box;

/**
 * Mutable edges of a box being widened point by point, in frame shares; NaN marks an unset edge.
 */
class Boundary {
    float left;
    float top;
    float right;
    float bottom;

    Boundary(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
