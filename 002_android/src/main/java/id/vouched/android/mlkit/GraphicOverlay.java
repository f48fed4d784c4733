package id.vouched.android.mlkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view laid over the camera preview that knows the size of the upright frames it maps.
 */
public class GraphicOverlay extends View {
    private int imageWidth;
    private int imageHeight;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The upright frame's size, as FaceDetectorProcessor gives it for each frame.
     */
    public void setImageSourceInfo(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        postInvalidate();
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }
}
