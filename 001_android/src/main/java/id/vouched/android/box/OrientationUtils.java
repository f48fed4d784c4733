/*
 * Classifies a width and height, or a RectF, as horizontal, vertical or square; the private
 * constructor throws, so only the static methods are used.
 */
package id.vouched.android.box;

import android.graphics.RectF;

public class OrientationUtils {

    private OrientationUtils(){
        //not called
        throw new IllegalStateException("Utility class");
    }

    public static Orientation getOrientation(float width, float height) {
        // Exact float equality: square only when the sides match exactly.
        if (width == height) {
            return Orientation.SQUARE;
        } else if (width > height) {
            return Orientation.HORIZONTAL;
        } else {
            return Orientation.VERTICAL;
        }
    }

    public static Orientation getOrientation(RectF boxRect) {
        return getOrientation(boxRect.width(), boxRect.height());
    }

}
