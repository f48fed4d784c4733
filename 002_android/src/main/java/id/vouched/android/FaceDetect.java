package id.vouched.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.RequiresApi;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.ImageConvertUtils;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import id.vouched.android.box.BoxUtility;
import id.vouched.android.box.DetectedBox;
import id.vouched.android.event.SessionEventType;
import id.vouched.android.kt.event.SessionEventManager;
import id.vouched.android.liveness.Liveness;
import id.vouched.android.liveness.LivenessFactory;
import id.vouched.android.liveness.LivenessMode;
import id.vouched.android.liveness.LivenessStep;
import id.vouched.android.liveness.impl.LookStraight;
import id.vouched.android.liveness.impl.MouthClosed;
import id.vouched.android.mlkit.FaceDetectorProcessor;
import id.vouched.android.mlkit.FacesFound;
import id.vouched.android.mlkit.GraphicOverlay;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import java9.util.function.Consumer;
import java9.util.stream.StreamSupport;

/**
 * A user face detection object that will guide the user through a face detection process with
 * visual-positioning and automatic capturing of an image when ready.
 */
public class FaceDetect {

    /**
     * Size threshold passed to BoxUtility.isBigBox. A face whose box fails it gets MOVE_CLOSER.
     */
    private final static float FACE_BIG_BOX = 0.018f;

    private InternalStatus _status;
    private Context context;
    private LinkedList<DetectedBox> boxes;
    private long holdSteadyStart;
    private long holdSteadyInterval;
    private String userDistanceImage;
    private Liveness liveness;
    private FaceDetectorProcessor imageProcessor;
    private final FaceDetectorOptions faceDetectorOptions;
    private final Consumer<FacesFound> facesFoundFn;

    /**
     * Drives the session events. NOT_STARTED goes to STARTED on the first frame, and STARTED goes
     * to COMPLETED on the first capture. Any frame after a completion goes to RE_STARTED, and the
     * next capture goes to RE_COMPLETED. FaceDetected is sent on each move to a completed state.
     */
    private enum InternalStatus {
        NOT_STARTED,
        STARTED,
        COMPLETED,
        RE_STARTED,
        RE_COMPLETED
    }

    /**
     * Construct the face detection process.
     *
     * @param context the application context from activity.
     */
    public FaceDetect(Context context) {
        this(context, FaceDetectOptions.defaultOptions(), null);
    }

    /**
     * Construct the face detection process.
     *
     * @param context the application context from activity.
     * @param faceDetectOptions the configuration for face detection.
     * @param onFaceDetectResultListener the callback to return the face detection results.
     */
    public FaceDetect(Context context,
                      FaceDetectOptions faceDetectOptions,
                      OnDetectResultListener onFaceDetectResultListener) {
        LivenessMode livenessMode = faceDetectOptions.getLivenessMode();
        this.context = context;
        this.facesFoundFn = getFacesCallback(onFaceDetectResultListener);

        // Landmarks are always needed because the box is built from the eyes and nose base.
        // Contours are only enabled for MOUTH_MOVEMENT and classification only for BLINKING, so
        // other modes avoid that cost. The 0.10 minimum face size is a ratio of head width to
        // image width.
        this.faceDetectorOptions = new FaceDetectorOptions.Builder()
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setContourMode(livenessMode == LivenessMode.MOUTH_MOVEMENT ?
                FaceDetectorOptions.CONTOUR_MODE_ALL :
                FaceDetectorOptions.CONTOUR_MODE_NONE)
            .setClassificationMode(livenessMode == LivenessMode.BLINKING ?
                FaceDetectorOptions.CLASSIFICATION_MODE_ALL :
                FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setMinFaceSize(0.10F)
            .build();

        // The processor holds facesFoundFn. resume() rebuilds it with the same options and
        // callback.
        this.imageProcessor = new FaceDetectorProcessor(context, this.faceDetectorOptions, facesFoundFn);
        this.liveness = LivenessFactory.get(livenessMode);
        this.boxes = new LinkedList<>();
        // Frames are answered with HOLD_STEADY for 1250 ms after the first frame that passes
        // checks 1 to 4.
        this.holdSteadyInterval = 1250L;
        // Long.MIN_VALUE marks "timer not started". Only reset() puts it back, so failing checks
        // later does not restart the wait.
        this.holdSteadyStart = Long.MIN_VALUE;
        this.userDistanceImage = null;
        this._status = InternalStatus.NOT_STARTED;
    }

    private Consumer<FacesFound> getFacesCallback(OnDetectResultListener onFaceDetectResultListener) {
        return facesFound -> {
            // Without a listener every frame is dropped before any state changes. Liveness, boxes
            // and the hold-steady timer stay untouched.
            if (onFaceDetectResultListener == null) {
                return;
            }

            List<Face> faces = facesFound.getFaces();
            InputImage inputImage = facesFound.getImage();
            GraphicOverlay graphicOverlay = facesFound.getGraphicOverlay();
            float fps = facesFound.getFps();
            Step step = Step.PRE_DETECTED;

            // NO_FACE and ONLY_ONE also reset liveness progress inside getResult, so one face has
            // to complete the whole sequence.
            if (faces.isEmpty()) {
                FaceDetectResult result = getResult(step, Instruction.NO_FACE);
                onFaceDetectResultListener.onFaceDetectResult(result);
                return;
            }

            if (faces.size() > 1) {
                FaceDetectResult result = getResult(step, Instruction.ONLY_ONE);
                onFaceDetectResultListener.onFaceDetectResult(result);
                return;
            }

            // Step.DETECTED for other stuff like distance, hold steady, ...
            Face face = faces.get(0);
            step = Step.DETECTED;

            FaceLandmark leftEye = face.getLandmark(FaceLandmark.LEFT_EYE);
            FaceLandmark rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE);
            FaceLandmark nose = face.getLandmark(FaceLandmark.NOSE_BASE);
            // The overlay's image size wins when an overlay is given; otherwise the raw input size
            // is used.
            int imageHeight = graphicOverlay != null ? graphicOverlay.getImageHeight(): inputImage.getHeight();
            int imageWidth = graphicOverlay != null ? graphicOverlay.getImageWidth() : inputImage.getWidth();
            DetectedBox box = BoxUtility.toDetectedBox(leftEye, rightEye, nose, imageHeight, imageWidth);

            // 1) Check liveness passes (liveness in step list, post distance image if required)
            LivenessStep livenessStep = liveness.execute(box, face, fps);

            // CAPTURE_DISTANCE_IMAGE sets no instruction. It only stores the frame and then falls
            // through to the remaining checks in the same frame. Any unlisted step reports
            // NO_FACE.
            if (livenessStep != LivenessStep.COMPLETE) {
                Instruction instruction = null;

                switch (livenessStep) {
                    case OPEN_MOUTH:
                        instruction = Instruction.OPEN_MOUTH;
                        break;
                    case CLOSE_MOUTH:
                        instruction = Instruction.CLOSE_MOUTH;
                        break;
                    case LOOK_FORWARD:
                        instruction = Instruction.LOOK_FORWARD;
                        break;
                    case MOVE_AWAY:
                        instruction = Instruction.MOVE_AWAY;
                        break;
                    case HOLD_STEADY:
                        instruction = Instruction.HOLD_STEADY;
                        break;
                    case CAPTURE_DISTANCE_IMAGE:
                        userDistanceImage = convertImageToBase64(inputImage);
                        break;
                    case BLINK_EYES:
                        instruction = Instruction.BLINK_EYES;
                        break;
                    default:
                        instruction = Instruction.NO_FACE;
                }
                if (instruction != null) {
                    FaceDetectResult result = getResult(step, instruction);
                    onFaceDetectResultListener.onFaceDetectResult(result);
                    return;
                }
            }

            // 2) Check for small face
            if (!BoxUtility.isBigBox(box, FACE_BIG_BOX)) {
                FaceDetectResult result = getResult(step, Instruction.MOVE_CLOSER);
                onFaceDetectResultListener.onFaceDetectResult(result);
                return;
            }

            // 3) Check for look forward
            LivenessStep livenessLookForward = new LookStraight(1).execute(box, face, fps);

            if (livenessLookForward != LivenessStep.COMPLETE) {
                FaceDetectResult result = getResult(step, Instruction.LOOK_FORWARD);
                onFaceDetectResultListener.onFaceDetectResult(result);
                return;
            }

            // 4) Check mouth closed
            LivenessStep livenessMouthClose = new MouthClosed().execute(box, face, fps);

            if (livenessMouthClose != LivenessStep.COMPLETE) {
                FaceDetectResult result = getResult(step, Instruction.CLOSE_MOUTH);
                onFaceDetectResultListener.onFaceDetectResult(result);
                return;
            }

            // Add detected box
            BoxUtility.addBoxes(boxes, box, fps);

            // 5) Check for enough time between detections (with user)
            holdSteadyStart = holdSteadyStart == Long.MIN_VALUE ? createHoldSteadyTime() : holdSteadyStart;

            if (SystemClock.elapsedRealtime() < holdSteadyStart) {
                FaceDetectResult result = getResult(step, Instruction.HOLD_STEADY);
                onFaceDetectResultListener.onFaceDetectResult(result);
                return;
            }

            // 6) Detected if hold steady check max
            if (!BoxUtility.foundSteadyBox(boxes, fps)) {
                FaceDetectResult result = getResult(step, Instruction.HOLD_STEADY);
                onFaceDetectResultListener.onFaceDetectResult(result);
                return;
            }

            // Runs on every POSTABLE frame. It sends no further event until the status has gone
            // back to a started state.
            updateCompleteStatus();

            // 7) Face is found and ready for detection
            step = Step.POSTABLE;
            // The distance image is null if liveness never asked for a distance capture.
            FaceDetectResult result = getResult(
                step,
                Instruction.NONE,
                convertImageToBase64(inputImage),
                userDistanceImage);
            onFaceDetectResultListener.onFaceDetectResult(result);
        };
    }

    /**
     * Returns "" rather than null when conversion fails. Base64.DEFAULT inserts line breaks in the
     * output.
     */
    private String convertImageToBase64(InputImage inputImage) {
        String base64Image = "";

        try {
            Bitmap upRightBitmap = ImageConvertUtils.getInstance().convertToUpRightBitmap(inputImage);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            upRightBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            byte[] upRightByteArray = outStream.toByteArray();
            base64Image = Base64.encodeToString(upRightByteArray, Base64.DEFAULT);
        } catch (MlKitException e) {
            e.printStackTrace();
            SessionEventManager.Companion.getInstance().postException(e);
        }

        return base64Image;
    }

    /**
     * elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the wait.
     */
    private long createHoldSteadyTime() {
        long now = SystemClock.elapsedRealtime();
        return now + holdSteadyInterval;
    }

    private float calculateFPS(List<Long> processing) {
        Long sum = StreamSupport.stream(processing)
            .reduce(0L, (a, b) -> a + b);
        long avgTimeInMs = sum / processing.size();

        return 1000f / avgTimeInMs;
    }

    private FaceDetectResult getResult(Step step, Instruction instruction) {
        return getResult(step, instruction, null, null);
    }

    private FaceDetectResult getResult(Step step,
                                       Instruction instruction,
                                       String base64Image,
                                       String base64DistanceImage) {
        // Losing the face or seeing several faces discards liveness progress.
        if (instruction == Instruction.NO_FACE || instruction == Instruction.ONLY_ONE) {
            liveness.resetValues();
        }

        return new FaceDetectResult(step, instruction, base64Image, base64DistanceImage);
    }

    /**
     * Run the live detection process on the next image proxy.
     *
     * @param imageProxy camera provided image reference.
     * @param graphicOverlay mapping to the device from the image frame.
     */
    @ExperimentalGetImage
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void processImageProxy(ImageProxy imageProxy, GraphicOverlay graphicOverlay) {
        // Errors are logged and posted, not rethrown, so one bad frame does not stop the camera
        // analyzer. The status is moved to started before the frame is processed.
        try {
            if (this.imageProcessor != null) {
                updateStartStatus();
                this.imageProcessor.processImageProxy(imageProxy, graphicOverlay);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SessionEventManager.Companion.getInstance().postException(e);
        }
    }

    /**
     * Stop the face detection process.
     */
    public void stop() {
        // After stop(), processImageProxy is a no-op and moves no status until resume()
        // creates a new processor.
        if (this.imageProcessor != null) {
            this.imageProcessor.stop();
            this.imageProcessor = null;
        }
    }

    /**
     * Resume the face detection process.
     */
    public void resume() {
        if (this.imageProcessor == null) {
            this.imageProcessor = new FaceDetectorProcessor(this.context, this.faceDetectorOptions, facesFoundFn);
        }
    }

    /**
     * Reset for face detection retry process while the process is running.
     */
    public void reset() {
        // Clears detection progress but keeps _status, so the next frame after a completion still
        // reports a retry.
        liveness.resetValues();
        boxes = new LinkedList<>();
        holdSteadyStart = Long.MIN_VALUE;
        userDistanceImage = null;
    }

    private void updateStartStatus() {
        if (_status.equals(InternalStatus.STARTED)
                || _status.equals(InternalStatus.RE_STARTED)) {
            return; // skip event status
        } else if (_status.equals(InternalStatus.COMPLETED)
                || _status.equals(InternalStatus.RE_COMPLETED)) {
            _status = InternalStatus.RE_STARTED;
        } else if (_status.equals(InternalStatus.NOT_STARTED)) {
            _status = InternalStatus.STARTED;
        }
    }

    private void updateCompleteStatus() {
        long now = SystemClock.elapsedRealtime();
        // holdSteadyStart holds the deadline, not the start. This value is the time past the
        // deadline: with a deadline of 11,250 and a capture at 11,600 it records 350.
        SessionEventType faceDetected = new SessionEventType.FaceDetected(now - holdSteadyStart);

        if (_status.equals(InternalStatus.STARTED)) {
            _status = InternalStatus.COMPLETED;
            SessionEventManager.Companion.getInstance().sendEvent(faceDetected);
        } else if (_status.equals(InternalStatus.RE_STARTED)) {
            _status = InternalStatus.RE_COMPLETED;
            SessionEventManager.Companion.getInstance().sendEvent(faceDetected);
        }
    }

    /**
     * Interface definition for a callback to be invoked when a new {@link FaceDetectResult} is ready.
     */
    public interface OnDetectResultListener {
        /**
         * Callback for face detection on image frame from camera.
         *
         * @param result the face detection results object.
         */
        void onFaceDetectResult(FaceDetectResult result);
    }
}
