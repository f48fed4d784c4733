package id.vouched.android.mlkit;

import android.content.Context;
import android.os.SystemClock;

import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import id.vouched.android.VouchedLogger;

import java.util.LinkedList;

import java9.util.function.Consumer;

/**
 * Runs ML Kit's face detector on camera frames and hands each frame's faces on.
 */
public class FaceDetectorProcessor {
    /**
     * The frame rate is measured over the arrival times of this many recent frames.
     */
    private static final int FPS_WINDOW = 30;

    private final FaceDetector detector;
    private final Consumer<FacesFound> facesFoundFn;
    private final LinkedList<Long> frameTimes = new LinkedList<>();

    public FaceDetectorProcessor(Context context, FaceDetectorOptions options, Consumer<FacesFound> facesFoundFn) {
        this.detector = FaceDetection.getClient(options);
        this.facesFoundFn = facesFoundFn;
    }

    /**
     * Detects the faces in the frame and closes the frame once detection completes.
     */
    @ExperimentalGetImage
    public void processImageProxy(ImageProxy imageProxy, GraphicOverlay graphicOverlay) {
        int rotation = imageProxy.getImageInfo().getRotationDegrees();
        InputImage inputImage = InputImage.fromMediaImage(imageProxy.getImage(), rotation);
        if (graphicOverlay != null) {
            boolean sideways = rotation == 90 || rotation == 270;
            graphicOverlay.setImageSourceInfo(
                    sideways ? inputImage.getHeight() : inputImage.getWidth(),
                    sideways ? inputImage.getWidth() : inputImage.getHeight());
        }
        float fps = measureFps();
        detector.process(inputImage)
                .addOnSuccessListener(faces -> facesFoundFn.accept(new FacesFound(faces, inputImage, graphicOverlay, fps)))
                .addOnFailureListener(e -> VouchedLogger.getInstance().error("Face detection failed: " + e.getLocalizedMessage()))
                .addOnCompleteListener(task -> imageProxy.close());
    }

    public void stop() {
        detector.close();
    }

    /**
     * Frames per second over the recent frames; 0 until two frames have come at different times.
     */
    private float measureFps() {
        long now = SystemClock.elapsedRealtime();
        if (frameTimes.size() >= FPS_WINDOW) frameTimes.removeFirst();
        frameTimes.add(now);
        long span = now - frameTimes.getFirst();
        return span == 0 ? 0 : (frameTimes.size() - 1) * 1000f / span;
    }
}
