/*
 * Runs the card detector over a whole frame. The frame is squeezed into a 320x320 bitmap,
 * detections scoring above 0.7 are kept, and their boxes are mapped back to frame pixels through
 * the inverse of the squeeze matrix.
 */
package id.vouched.android.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import id.vouched.android.TFLiteObjectDetectionAPIModel;
import id.vouched.android.env.ImageUtils;
import id.vouched.android.exception.VouchedAssetsMissingException;
import id.vouched.android.tflite.Classifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds IDs in a whole frame with CardDetect's card detector.
 */
public class IdClassifierUtils {
    // CardDetect's model, labels, input size and confidence rule.
    private static final int INPUT_SIZE = 320;
    private static final String MODEL_FILE = "inference_graph.tflite";
    private static final String LABELS_FILE = "file:///android_asset/labelmap_mobilenet_card.txt";
    private static final float MIN_CONFIDENCE = 0.7f;

    /**
     * The IDs in the frame, each located in frame pixels.
     */
    public static List<Classifier.Recognition> detectIds(Bitmap frame, AssetManager assetManager) throws VouchedAssetsMissingException {
        // Each call builds a new detector from assets, so a missing model or label map surfaces
        // here as VouchedAssetsMissingException.
        Classifier detector = TFLiteObjectDetectionAPIModel.create(assetManager, MODEL_FILE, LABELS_FILE, INPUT_SIZE, false);

        Bitmap input = Bitmap.createBitmap(INPUT_SIZE, INPUT_SIZE, Bitmap.Config.ARGB_8888);
        // With no rotation and no kept aspect ratio, each axis scales on its own; a 1280x720 frame
        // scales by 0.25 across and about 0.444 down.
        Matrix frameToInput = ImageUtils.getTransformationMatrix(frame.getWidth(), frame.getHeight(), INPUT_SIZE, INPUT_SIZE, 0, false);
        Matrix inputToFrame = new Matrix();
        // The inverse takes input boxes back to the frame; with that frame, (64, 32, 192, 160)
        // becomes (256, 72, 768, 360).
        frameToInput.invert(inputToFrame);
        new Canvas(input).drawBitmap(frame, frameToInput, null);

        List<Classifier.Recognition> ids = new ArrayList<>();
        for (Classifier.Recognition recognition : detector.recognizeImage(input)) {
            // Strictly greater, so a score of exactly 0.7 is dropped.
            if (recognition.getConfidence() > MIN_CONFIDENCE) {
                RectF location = new RectF(recognition.getLocation());
                inputToFrame.mapRect(location);
                recognition.setLocation(location);
                ids.add(recognition);
            }
        }
        return ids;
    }
}
