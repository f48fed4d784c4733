package id.vouched.android.box;

/**
 * A detection's box as shares of the frame: its top-left corner and its size.
 */
public class DetectedBox {
    final float x;
    final float y;
    final float width;
    final float height;

    public DetectedBox(float x, float y, float height, float width) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
    }
}
