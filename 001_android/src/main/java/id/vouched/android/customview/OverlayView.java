package id.vouched.android.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A View that draws through the callbacks an app registers, e.g. addCallback(tracker::draw); call
 * postInvalidate to redraw.
 */
public class OverlayView extends View {
    private final List<DrawCallback> callbacks = new ArrayList<>();

    public OverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(final DrawCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        for (final DrawCallback callback : callbacks) {
            callback.drawCallback(canvas);
        }
    }

    /**
     * Draws on the overlay's canvas.
     */
    public interface DrawCallback {
        void drawCallback(final Canvas canvas);
    }
}
