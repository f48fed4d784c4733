/*
 * Runs the SDK's card, face and barcode detectors over image files inside a Robolectric
 * environment. main passes the file names through a system property, runs the nested Host class
 * with JUnitCore and turns the outcome into the exit status. Host builds all three detectors from
 * one options object, starts a background looper for the card and barcode handlers, then for each
 * file moves the shadow clock on, decodes the bytes and gives every detector its own frame of the
 * same bitmap. It drains that looper before going to the next file.
 */
package id.vouched.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import androidx.camera.core.ImageProxy;

import id.vouched.android.BarcodeDetect;
import id.vouched.android.CardDetect;
import id.vouched.android.CardDetectOptions;
import id.vouched.android.FaceDetect;
import id.vouched.android.FaceDetectOptions;
import id.vouched.android.VouchedCameraHelperOptions;
import id.vouched.android.liveness.LivenessMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.camera.CameraFrameSource;

/**
 * A host app for the SDK, run under Robolectric: it feeds each image file named on the command
 * line to the card, face and barcode detectors as one camera frame, 100 ms apart (a 10 fps
 * camera), and prints every result. Name a file several times in a row to hold it steady.
 */
public class ExampleApp {
    public static void main(String[] args) {
        // Robolectric loads the host in its own class loader: the file names go through a property.
        System.setProperty("example.images", String.join("\n", args));
        // JUnitCore runs Host as a test, so the Robolectric runner sets up the Android
        // environment; failures are collected in the result instead of being thrown.
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }
        // Status 0 only when the run had no failures; any failure trace has already been printed
        // above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // The listeners only print. The barcode listener turns a null result into "none" and
            // prints only whether an image came with the text, never the image data.
            VouchedCameraHelperOptions options = new VouchedCameraHelperOptions.Builder()
                    .withCardDetectOptions(new CardDetectOptions.Builder()
                            .withEnableOrientationCheck(true)
                            .withEnhanceInfoExtraction(true)
                            .build())
                    .withCardDetectResultListener(result -> System.out.println("  card:    " + result))
                    .withFaceDetectOptions(new FaceDetectOptions.Builder()
                            .withLivenessMode(LivenessMode.MOUTH_MOVEMENT)
                            .build())
                    .withFaceDetectResultListener(result -> System.out.println("  face:    " + result))
                    .withBarcodeDetectResultListener(result -> System.out.println("  barcode: "
                            + (result == null ? "none" : "text=" + result.getValue() + ", image=" + (result.getImage() != null))))
                    .build();

            // Each detector takes its options and listener from the one built options object. Card
            // and barcode detection are built from the application's assets, face detection from
            // the application itself.
            CardDetect cardDetect = new CardDetect(app.getAssets(), options.getCardDetectOptions(), options.getCardDetectResultListener());
            FaceDetect faceDetect = new FaceDetect(app, options.getFaceDetectOptions(), options.getFaceDetectResultListener());
            BarcodeDetect barcodeDetect = new BarcodeDetect(app.getAssets(), options.getBarcodeDetectResultListener());

            // The card and barcode detectors get a handler on this thread; the face detector gets
            // no overlay, since nothing is drawn here.
            HandlerThread detection = new HandlerThread("detection");
            detection.start();
            Handler handler = new Handler(detection.getLooper());

            for (String file : System.getProperty("example.images").split("\n")) {
                // The shadow clock moves only when told to, so this step alone sets the interval
                // between frames that the detectors see.
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                System.out.println(file + " at " + SystemClock.elapsedRealtime() + " ms");
                byte[] bytes = Files.readAllBytes(Paths.get(file));
                Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // decodeByteArray returns null for bytes it cannot decode. Such a file feeds no
                // detector, but the clock has already moved on.
                if (picture == null) {
                    System.out.println("  not an image, skipped");
                    continue;
                }
                // Each detector is given a separate frame built from the same bitmap at rotation
                // 0, because a detector closes the frame it is handed.
                ImageProxy cardFrame = CameraFrameSource.frame(picture, 0);
                cardDetect.processImageProxy(cardFrame, handler);
                faceDetect.processImageProxy(CameraFrameSource.frame(picture, 0), null);
                barcodeDetect.findBarcode(CameraFrameSource.frame(picture, 0), handler);
                // Running every task queued on the detection looper makes the card and barcode
                // results for this file print before the next file's line.
                shadowOf(detection.getLooper()).idle();
            }
            detection.quit();
        }
    }
}
