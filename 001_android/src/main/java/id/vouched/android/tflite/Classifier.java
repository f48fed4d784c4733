package id.vouched.android.tflite;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * An object detector over bitmaps of the detector's input size.
 */
public interface Classifier {

    /**
     * Detections in the bitmap, in descending confidence order, located in the bitmap's pixels.
     */
    List<Recognition> recognizeImage(Bitmap bitmap);

    /**
     * One detection: a label from the label map, its confidence (0..1) and its box.
     */
    class Recognition {
        private final String id;
        private final String title;
        private final Float confidence;
        private RectF location;

        public Recognition(String id, String title, Float confidence, RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        /**
         * A copy: changing it leaves the recognition as is until setLocation.
         */
        public RectF getLocation() {
            return new RectF(location);
        }

        public void setLocation(RectF location) {
            this.location = location;
        }

        @Override
        public String toString() {
            return "[" + id + "] " + title + " " + String.format("(%.1f%%) ", confidence * 100.0f) + location;
        }
    }
}
