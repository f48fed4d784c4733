/*
 * Runs an object-detection model on camera frames to find exactly one ID card, and turns each
 * frame into a step and an instruction that are reported through the listener. Frames enter
 * through processImageProxy or processImage, and the analysis is posted to the given Handler. Each
 * path reports one CardDetectResult and then closes the frame through the optional callback.
 * Between frames the instance keeps several pieces of state: recent processing times for an FPS
 * estimate, recent boxes for the steadiness check, a hold-steady deadline, distance-check progress
 * and a start/complete status. reset clears most of that state but leaves the status, the
 * distance-check counter, its timestamp and previousInstruction as they are.
 */
package id.vouched.android;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageProxy;

import id.vouched.android.box.BoxUtility;
import id.vouched.android.box.DetectedBox;
import id.vouched.android.box.Orientation;
import id.vouched.android.box.OrientationUtils;
import id.vouched.android.customview.OverlayView;
import id.vouched.android.env.ImageUtils;
import id.vouched.android.exception.VouchedAssetsMissingException;
import id.vouched.android.mlkit.BitmapUtils;
import id.vouched.android.tflite.Classifier;
import id.vouched.android.tracking.MultiBoxTracker;

import java.util.LinkedList;
import java.util.List;

import java9.util.function.Consumer;
import java9.util.stream.Collectors;
import java9.util.stream.StreamSupport;

public class CardDetect {

    /**
     * Moves from NOT_STARTED to STARTED on the first analyzed frame and to COMPLETED when a frame
     * passes every check. After that, the next frame moves it to RE_STARTED and a later pass moves
     * it to RE_COMPLETED. It is read only by updateStartStatus and updateCompleteStatus.
     */
    private enum InternalStatus {
        NOT_STARTED, STARTED, COMPLETED,
        RE_STARTED, RE_COMPLETED
    }

    public interface OnDetectResultListener {
        void onCardDetectResult(CardDetectResult result);
    }

    /**
     * A detected box is treated as card-shaped only if its longer side divided by its shorter side
     * is strictly between these bounds. Otherwise the whole frame is returned instead of the crop.
     */
    private static final float minAspectRatio = 1.2f;
    private static final float maxAspectRatio = 1.8f;
    /**
     * Each frame is scaled into a square bitmap of this size before detection, so the model
     * returns box coordinates in this 320x320 space.
     */
    private static final int TF_OD_API_INPUT_SIZE = 320;
    private static final boolean TF_OD_API_IS_QUANTIZED = false;
    private static final String TF_OD_API_MODEL_FILE = "inference_graph.tflite";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/labelmap_mobilenet_card.txt";
    /**
     * Thresholds handed to BoxUtility.isBigBox and BoxUtility.isSmallBox. The small-box threshold
     * is also the base that the distance check raises with each retry.
     */
    private static final float CARD_BIG_BOX = 0.24f;
    private static final float CARD_SMALL_BOX = 0.17f;

    /**
     * Counts how many times the small-box threshold has been raised. It is not cleared by reset,
     * so the raised threshold carries over into later attempts.
     */
    private int distanceCheckCount = 0;
    private long lastDistanceCheckStartTime = 0;

    /**
     * The value is in milliseconds (5000). It is compared against differences of
     * System.currentTimeMillis.
     */
    private static final int DISTANCE_INTERVAL_SECONDS = 5 * 1000;
    private static final int MAX_DISTANCE_INCREASES = 5;
    private static final double DISTANCE_INCREASE_PERCENT_INCREMENT = 0.05;
    private Classifier detector;
    /**
     * Sliding window of the last 30 detection times in milliseconds, used for the FPS estimate
     * that BoxUtility receives.
     */
    private LinkedList<Long> processingTimes;
    private LinkedList<DetectedBox> boxes;
    private long holdSteadyInterval;
    /**
     * Long.MIN_VALUE means the deadline is not armed. Otherwise it holds an elapsedRealtime time
     * before which frames are answered with HOLD_STEADY.
     */
    private long holdSteadyStart;
    /**
     * Base64 copy of the full frame taken when the distance check passes. It is attached to every
     * later POSTABLE result until reset.
     */
    private String distanceImage;
    private boolean enableDistanceCheck;
    private boolean distanceCheckComplete;
    private boolean enableEnhanceInfoExtraction;
    private boolean enableOrientationCheck;
    /**
     * Time at which HOLD_STEADY was last newly requested; it only appears in the log written by
     * updateCompleteStatus.
     */
    private long latestHoldSteadyAsk;
    private Instruction previousInstruction;
    private InternalStatus _status;
    private final OnDetectResultListener detectResultListener;

    /**
     * Loading the model can throw VouchedAssetsMissingException, which leaves the caller without
     * an instance.
     */
    public CardDetect(AssetManager assetManager, CardDetectOptions cardDetectOptions, OnDetectResultListener detectResultListener) throws VouchedAssetsMissingException {
        this.detectResultListener = detectResultListener;
        this.processingTimes = new LinkedList<>();
        this.boxes = new LinkedList<>();
        this.holdSteadyInterval = 750;
        this.holdSteadyStart = Long.MIN_VALUE;
        this.distanceImage = null;
        this.enableDistanceCheck = cardDetectOptions.isEnableDistanceCheck();
        this.distanceCheckComplete = false;
        this.latestHoldSteadyAsk = Long.MIN_VALUE;
        this._status = InternalStatus.NOT_STARTED;

        this.detector = TFLiteObjectDetectionAPIModel.create(
                assetManager,
                TF_OD_API_MODEL_FILE,
                TF_OD_API_LABELS_FILE,
                TF_OD_API_INPUT_SIZE,
                TF_OD_API_IS_QUANTIZED);

        this.enableEnhanceInfoExtraction = cardDetectOptions.isEnhanceInfoExtraction();
        this.enableOrientationCheck = cardDetectOptions.isEnableOrientationCheck();
    }

    /**
     * Restarts a capture attempt. It does not change _status, distanceCheckCount,
     * lastDistanceCheckStartTime or previousInstruction.
     */
    public void reset() {
        this.processingTimes = new LinkedList<>();
        this.boxes = new LinkedList<>();
        this.holdSteadyInterval = 750;
        this.holdSteadyStart = Long.MIN_VALUE;
        this.distanceImage = null;
        this.distanceCheckComplete = false;
        this.latestHoldSteadyAsk = Long.MIN_VALUE;
    }

    /**
     * The ImageProxy stays open until the posted analysis finishes, and is then closed through the
     * callback. If conversion fails, it is closed at once and no result is reported.
     */
    public void processImageProxy(@NonNull final ImageProxy imageProxy, @NonNull Handler handler) {
        Bitmap bitmap = BitmapUtils.getBitmap(imageProxy);
        if (bitmap != null) {
            processImage(bitmap, null, null, handler, (unused) -> {
                imageProxy.close();
            });
        } else {
            VouchedLogger.getInstance().error("Unable to convert imageProxy to bitmap. Skipping ID detection.");
            imageProxy.close();
        }
    }

    /**
     * Entry point for callers that own the bitmap. tracker and trackingOverlay may be null, and no
     * close callback is used.
     */
    public void processImage(@NonNull final Bitmap rgbFrameBitmap,
                             final MultiBoxTracker tracker,
                             final OverlayView trackingOverlay,
                             @NonNull final Handler handler) {
        processImage(rgbFrameBitmap, tracker, trackingOverlay, handler, null);
    }

    private void processImage(@NonNull final Bitmap rgbFrameBitmap,
                              final MultiBoxTracker tracker,
                              final OverlayView trackingOverlay,
                              @NonNull final Handler handler,
                              Consumer<Void> imageCloseFn) {
        // This rejection is reported on the calling thread, not on the handler.
        if (rgbFrameBitmap == null || handler == null) {
            VouchedLogger.getInstance().error("{} is null. Skipping ID detection."
                    .replace("{}", rgbFrameBitmap == null ? "Bitmap" : "Handler"));
            detectResultListener.onCardDetectResult(getResult(Step.PRE_DETECTED, Instruction.NONE));
            closeImage(imageCloseFn);
            return;
        }

        handler.post(
                new Runnable() {
                    @Override
                    public void run() {

                        if (detector == null) {
                            detectResultListener.onCardDetectResult(getResult(Step.PRE_DETECTED, Instruction.NONE));
                            closeImage(imageCloseFn);
                            return;
                        }

                        // Called before any check, so every analyzed frame counts as a start.
                        updateStartStatus();

                        final long startTime = SystemClock.elapsedRealtime();

                        Bitmap rgbFrameBitmapCopy = Bitmap.createBitmap(TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE, Bitmap.Config.ARGB_8888);
                        // frameToCropTransform scales frame pixels into model space. Its inverse,
                        // cropToFrameTransform, maps the detected boxes back to frame pixels.
                        Matrix frameToCropTransform = ImageUtils.getTransformationMatrix(rgbFrameBitmap.getWidth(),
                                rgbFrameBitmap.getHeight(),
                                TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE, 0, false);
                        Matrix cropToFrameTransform = new Matrix();
                        frameToCropTransform.invert(cropToFrameTransform);
                        Canvas canvas = new Canvas(rgbFrameBitmapCopy);
                        canvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);

                        Step step = Step.PRE_DETECTED;

                        List<Classifier.Recognition> results = detector.recognizeImage(rgbFrameBitmapCopy);

                        long processingTime = SystemClock.elapsedRealtime() - startTime;
                        // The oldest time is dropped once 30 are stored. For example, a window
                        // averaging 50 ms gives an FPS of 20.
                        if (processingTimes.size() >= 30) processingTimes.removeFirst();
                        processingTimes.add(processingTime);
                        float fps = calculateFPS(processingTimes);

                        // Stays empty for rejected frames, so the tracker receives no boxes for
                        // them.
                        List<Classifier.Recognition> mappedRecognitions = new LinkedList<>();

                        // nothing detected - return no card found
                        if (results.isEmpty()) {
                            detectResultListener.onCardDetectResult(getResult(step, Instruction.NO_CARD));
                            trackResults(tracker, trackingOverlay, mappedRecognitions, startTime);
                            closeImage(imageCloseFn);
                            return;
                        }

                        float minConfidence = 0.7f;

                        List<Classifier.Recognition> cardResults = StreamSupport.stream(results)
                                .filter(r -> r.getConfidence() > minConfidence)
                                .collect(Collectors.toList());
                        // Only detections with confidence strictly above 0.7 count. If none
                        // remain, the frame is treated like an empty result.
                        if (cardResults.isEmpty()) {
                            detectResultListener.onCardDetectResult(getResult(step, Instruction.NO_CARD));
                            trackResults(tracker, trackingOverlay, mappedRecognitions, startTime);
                            closeImage(imageCloseFn);
                            return;
                        }

                        if (cardResults.size() > 1) {
                            detectResultListener.onCardDetectResult(getResult(step, Instruction.ONLY_ONE));
                            trackResults(tracker, trackingOverlay, mappedRecognitions, startTime);
                            closeImage(imageCloseFn);
                            return;
                        }

                        // From here on exactly one card was found, so the step is DETECTED.
                        step = Step.DETECTED;
                        Classifier.Recognition result = cardResults.get(0);

                        RectF location = result.getLocation();

                        if (enableOrientationCheck) {
                            Orientation fullPhotoOrientation = OrientationUtils.getOrientation(rgbFrameBitmap.getWidth(), rgbFrameBitmap.getHeight());

                            // A copy is mapped because location itself is mapped later. Mapping it
                            // here in place would map it twice. For example, a landscape frame
                            // with a portrait-shaped box yields ROTATE_TO_HORIZONTAL. Square
                            // frames skip this check.
                            RectF originalResultLocation = new RectF(location);
                            cropToFrameTransform.mapRect(originalResultLocation);
                            Orientation resultOrientation = OrientationUtils.getOrientation(originalResultLocation);

                            if (fullPhotoOrientation != Orientation.SQUARE && !fullPhotoOrientation.equals(resultOrientation)) {
                                Instruction instruction = fullPhotoOrientation == Orientation.HORIZONTAL ? Instruction.ROTATE_TO_HORIZONTAL : Instruction.ROTATE_TO_VERTICAL;
                                detectResultListener.onCardDetectResult(getResult(step, instruction));

                                trackResults(tracker, trackingOverlay, mappedRecognitions, startTime);
                                closeImage(imageCloseFn);
                                return;
                            }
                        }

                        Bitmap cropCopyBitmap = Bitmap.createBitmap(rgbFrameBitmapCopy);

                        final Canvas cropCopyCanvas = new Canvas(cropCopyBitmap);
                        final Paint paint = new Paint();
                        paint.setColor(Color.RED);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2.0f);
                        cropCopyCanvas.drawRect(location, paint);

                        // Maps location in place to frame pixels, and every later check uses these
                        // coordinates.
                        cropToFrameTransform.mapRect(location);

                        result.setLocation(location);
                        mappedRecognitions.add(result);
                        trackResults(tracker, trackingOverlay, mappedRecognitions, startTime);

                        DetectedBox box = BoxUtility.toDetectedBox(rgbFrameBitmap, location);

                        if (enableDistanceCheck && !distanceCheckComplete) {
                            // The threshold grows with the retry count. For n = 0 it is 0.17 +
                            // 0.17 × 1 × 0.17 × 0.05 = 0.171445. At the cap of 5 it is 0.17 + 6 ×
                            // 0.001445 = 0.17867.
                            float scaleFactor = CARD_SMALL_BOX + (float) (CARD_SMALL_BOX * (distanceCheckCount + 1) * CARD_SMALL_BOX * DISTANCE_INCREASE_PERCENT_INCREMENT);
                            boolean isSmallBox = BoxUtility.isSmallBox(box, scaleFactor);
                            if (!isSmallBox) {
                                final long currentTime = System.currentTimeMillis();
                                // The first failure raises the counter at once, because the
                                // timestamp starts at 0. After that it rises at most once per 5000
                                // ms, and never past MAX_DISTANCE_INCREASES.
                                if ((lastDistanceCheckStartTime == 0 || ((currentTime - lastDistanceCheckStartTime) > DISTANCE_INTERVAL_SECONDS))
                                        && distanceCheckCount < MAX_DISTANCE_INCREASES) {
                                    lastDistanceCheckStartTime = currentTime;
                                    distanceCheckCount++;
                                }

                                detectResultListener.onCardDetectResult(getResult(step, Instruction.MOVE_AWAY));
                                closeImage(imageCloseFn);
                                return;
                            }

                            // These boxes stay in the same history that the later steadiness check
                            // reads; passing the distance check does not clear it.
                            BoxUtility.addBoxes(boxes, box, fps);
                            boolean foundSteadyBox = BoxUtility.foundSteadyBox(boxes, fps);
                            if (!foundSteadyBox) {
                                detectResultListener.onCardDetectResult(getResult(step, Instruction.HOLD_STEADY));
                                closeImage(imageCloseFn);
                                return;
                            }

                            // The far-away frame is kept once, and the flag then lets the
                            // following frames go on to the move-closer checks.
                            distanceImage = id.vouched.android.utils.BitmapUtils.toBase64(rgbFrameBitmap);
                            distanceCheckComplete = true;
                        }

                        boolean isBigBox = BoxUtility.isBigBox(box, CARD_BIG_BOX);
                        if (!isBigBox) {
                            detectResultListener.onCardDetectResult(getResult(step, Instruction.MOVE_CLOSER));
                            closeImage(imageCloseFn);
                            return;
                        }

                        // Rejects boxes within 10 px of the frame size in either dimension. For
                        // example, in a 1280x720 frame a box 715 px tall exceeds 710 and yields
                        // MOVE_AWAY.
                        if (isDetectionTooLarge(location, rgbFrameBitmap.getHeight(), rgbFrameBitmap.getWidth())) {
                            detectResultListener.onCardDetectResult(getResult(step, Instruction.MOVE_AWAY));
                            closeImage(imageCloseFn);
                            return;
                        }

                        BoxUtility.addBoxes(boxes, box, fps);

                        // The deadline is armed once, by the first frame that gets here, to now
                        // plus 750 ms. It is not re-armed until reset, so once it has passed,
                        // frames go straight on to the steadiness check.
                        holdSteadyStart = holdSteadyStart == Long.MIN_VALUE ? createHoldSteadyTime() : holdSteadyStart;

                        long holdSteadyTime = SystemClock.elapsedRealtime();
                        boolean shouldHoldSteady = holdSteadyTime < holdSteadyStart;
                        if (shouldHoldSteady) {
                            detectResultListener.onCardDetectResult(getResult(step, Instruction.HOLD_STEADY));
                            closeImage(imageCloseFn);
                            return;
                        }

                        boolean foundSteadyBox = BoxUtility.foundSteadyBox(boxes, fps);

                        if (!foundSteadyBox) {
                            detectResultListener.onCardDetectResult(getResult(step, Instruction.HOLD_STEADY));
                            closeImage(imageCloseFn);
                            return;
                        }

                        updateCompleteStatus();

                        // save cropped image as a base64 string
                        step = Step.POSTABLE;
                        Bitmap croppedBmp = id.vouched.android.utils.BitmapUtils.clippingBitmap(location, rgbFrameBitmap);
                        String image = id.vouched.android.utils.BitmapUtils.toBase64(croppedBmp);
                        // Stays empty unless enhanced extraction is enabled.
                        String barcodeResult = "";

                        if (enableEnhanceInfoExtraction) {
                            FrontBarcodeScanner barcodeScanner = new FrontBarcodeScanner();
                            barcodeResult = barcodeScanner.analyzeImageForBarcodes(croppedBmp, 0);
                        }

                        // For example, a 500x320 box (ratio 1.5625) returns its crop. A 600x300
                        // box (ratio 2.0) returns the full frame with a full-frame rectangle
                        // instead.
                        if (hasValidAspectRatio(location)) {
                            detectResultListener.onCardDetectResult(getResult(step, Instruction.HOLD_STEADY, image, distanceImage, location, croppedBmp, barcodeResult));
                        } else {
                            location = new RectF(0f, 0f, rgbFrameBitmap.getWidth(), rgbFrameBitmap.getHeight());
                            detectResultListener.onCardDetectResult(getResult(step, Instruction.HOLD_STEADY,
                                    id.vouched.android.utils.BitmapUtils.toBase64(rgbFrameBitmap),
                                    distanceImage,
                                    location,
                                    rgbFrameBitmap,
                                    barcodeResult));
                        }

                        closeImage(imageCloseFn);
                    }
                });
    }

    /**
     * Tolerates null because the public processImage passes no callback.
     */
    private void closeImage(Consumer<Void> imageCloseFn) {
        if (imageCloseFn != null) {
            imageCloseFn.accept(null);
        }
    }

    private boolean isDetectionTooLarge(RectF box, int imageHeight, int imageWidth) {
        return box.height() > imageHeight - 10 || box.width() > imageWidth - 10;
    }

    /**
     * Both the tracker and the overlay are optional. The overlay is only asked to redraw, through
     * postInvalidate.
     */
    private void trackResults(final MultiBoxTracker tracker,
                              final OverlayView trackingOverlay,
                              List<Classifier.Recognition> mappedRecognitions,
                              long startTime) {
        if (tracker != null) {
            tracker.trackResults(mappedRecognitions, startTime);
        }

        if (trackingOverlay != null) {
            trackingOverlay.postInvalidate();
        }
    }

    /**
     * Integer division truncates the mean to whole milliseconds. If the mean truncates to 0, the
     * float division returns infinity rather than throwing.
     */
    private float calculateFPS(List<Long> processingTimes) {

        Long sum = StreamSupport.stream(processingTimes)
                .reduce(0L, (subSum, elem) -> subSum + elem);
        long avg = sum / processingTimes.size();
        return 1000 / (float) avg;
    }

    private long createHoldSteadyTime() {
        long now = SystemClock.elapsedRealtime();
        return now + holdSteadyInterval;
    }

    private CardDetectResult getResult(Step step, Instruction instruction) {
        return getResult(step, instruction, null, null, null, null, "");
    }

    /**
     * Every result passes through here. latestHoldSteadyAsk is stamped on the first result and
     * whenever HOLD_STEADY follows a different instruction, and previousInstruction is updated
     * each time.
     */
    private CardDetectResult getResult(Step step, Instruction instruction, String image, String distanceImage, RectF location, Bitmap imageBitmap, String barcodeResult) {

        if (latestHoldSteadyAsk == Long.MIN_VALUE || (instruction == Instruction.HOLD_STEADY && Instruction.HOLD_STEADY != previousInstruction)) {
            latestHoldSteadyAsk = SystemClock.elapsedRealtime();
        }

        previousInstruction = instruction;

        return new CardDetectResult(step, instruction, image, distanceImage, location, imageBitmap, barcodeResult);
    }

    private boolean hasValidAspectRatio(RectF location) {
        float aspectRatio = getAspectRatio(location);
        return minAspectRatio < aspectRatio && aspectRatio < maxAspectRatio;
    }

    /**
     * Taking absolute values makes the ratio independent of orientation and always at least 1. A
     * zero-size side gives infinity or NaN, and hasValidAspectRatio rejects both.
     */
    private float getAspectRatio(RectF location) {
        float regionWidth = Math.abs(location.left - location.right);
        float regionHeight = Math.abs(location.top - location.bottom);
        float minDim = Math.min(regionWidth, regionHeight);
        float maxDim = Math.max(regionWidth, regionHeight);
        return maxDim / minDim;
    }

    /**
     * A repeated start while already started changes nothing. A start after a completion becomes
     * RE_STARTED.
     */
    private void updateStartStatus() {
        if (_status.equals(InternalStatus.STARTED)
                || _status.equals(InternalStatus.RE_STARTED)) {
            return;
        }

        if (_status.equals(InternalStatus.COMPLETED)
                || _status.equals(InternalStatus.RE_COMPLETED)) {
            _status = InternalStatus.RE_STARTED;
            return;
        }

        if (_status.equals(InternalStatus.NOT_STARTED)) {
            _status = InternalStatus.STARTED;
        }
    }

    private void updateCompleteStatus() {
        long holdSteadyTime = SystemClock.elapsedRealtime();
        // The first logged value equals the time since the hold-steady deadline was armed. The
        // second is the time since HOLD_STEADY was last newly requested.
        VouchedLogger.getInstance().info("holdSteadyTime: " + ((holdSteadyTime - holdSteadyStart) + holdSteadyInterval)
                + " || " + (holdSteadyTime - latestHoldSteadyAsk));

        if (_status.equals(InternalStatus.STARTED)) {
            _status = InternalStatus.COMPLETED;
            return;
        }

        if (_status.equals(InternalStatus.RE_STARTED)) {
            _status = InternalStatus.RE_COMPLETED;
        }
    }
}
