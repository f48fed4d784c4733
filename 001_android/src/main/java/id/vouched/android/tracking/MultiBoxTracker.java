package id.vouched.android.tracking;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import id.vouched.android.tflite.Classifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the latest recognitions (in frame pixels) and draws their boxes with "title confidence"
 * labels, scaled from the frame to the canvas. trackResults may run on any thread; draw runs on
 * the UI thread.
 */
public class MultiBoxTracker {
    private static final float TEXT_SIZE_DIP = 18;
    private static final float BOX_STROKE_WIDTH = 10.0f;

    private final List<Classifier.Recognition> trackedObjects = new ArrayList<>();
    private final Paint boxPaint = new Paint();
    private final Paint textPaint = new Paint();
    private int frameWidth;
    private int frameHeight;
    private int sensorOrientation;

    public MultiBoxTracker(final Context context) {
        boxPaint.setColor(Color.RED);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, context.getResources().getDisplayMetrics()));
    }

    /**
     * The size of the frames the locations are in, and how far (degrees clockwise) the frame must
     * turn to stand upright on the canvas.
     */
    public synchronized void setFrameConfiguration(final int width, final int height, final int sensorOrientation) {
        this.frameWidth = width;
        this.frameHeight = height;
        this.sensorOrientation = sensorOrientation;
    }

    /**
     * Replaces the tracked recognitions; an empty list clears the overlay.
     */
    public synchronized void trackResults(final List<Classifier.Recognition> results, final long timestamp) {
        trackedObjects.clear();
        trackedObjects.addAll(results);
    }

    /**
     * Draws nothing until the frame size is set.
     */
    public synchronized void draw(final Canvas canvas) {
        if (frameWidth == 0 || frameHeight == 0) {
            return;
        }
        boolean rotated = sensorOrientation % 180 != 0;
        Matrix frameToCanvas = new Matrix();
        frameToCanvas.postTranslate(-frameWidth / 2f, -frameHeight / 2f);
        frameToCanvas.postRotate(sensorOrientation);
        frameToCanvas.postScale(
                canvas.getWidth() / (float) (rotated ? frameHeight : frameWidth),
                canvas.getHeight() / (float) (rotated ? frameWidth : frameHeight));
        frameToCanvas.postTranslate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);

        for (final Classifier.Recognition recognition : trackedObjects) {
            final RectF box = recognition.getLocation();
            frameToCanvas.mapRect(box);
            canvas.drawRect(box, boxPaint);
            String label = String.format(Locale.US, "%s %.2f", recognition.getTitle(), recognition.getConfidence());
            canvas.drawText(label, box.left + BOX_STROKE_WIDTH, box.top - BOX_STROKE_WIDTH, textPaint);
        }
    }
}
