/*
 * Runs a TensorFlow Lite card detector on camera frames and turns each frame into one
 * CardDetectResult that holds a step and an instruction for the user. Frames enter through
 * processImageProxy or processImage, and the work is posted to the caller's Handler. There the
 * checks run in order: one confident card, the optional distance check, minimum size, maximum
 * size, a hold-steady delay, and a steadiness test over recent boxes. Only when all of them pass
 * is the card cropped, Base64-encoded and reported as POSTABLE. The box history, timers and
 * session status persist across frames until reset().
 */
package id.vouched.android;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageProxy;

import id.vouched.android.box.BoxUtility;
import id.vouched.android.box.DetectedBox;
import id.vouched.android.customview.OverlayView;
import id.vouched.android.env.ImageUtils;
import id.vouched.android.event.SessionEventType;
import id.vouched.android.exception.VouchedAssetsMissingException;
import id.vouched.android.mlkit.BitmapUtils;
import id.vouched.android.tflite.Classifier;
import id.vouched.android.tflite.Classifier.Recognition;
import id.vouched.android.tracking.MultiBoxTracker;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

import java9.util.function.Consumer;
import java9.util.stream.Collectors;
import java9.util.stream.StreamSupport;

import org.json.JSONException;
import org.json.JSONObject;

public class CardDetect {
  private Classifier detector;

  /**
   * Elapsed-realtime moment after which a steady card may be accepted; Long.MIN_VALUE means the
   * delay has not been armed yet.
   */
  private long holdSteadyStart;
  private LinkedList<DetectedBox> boxes;

  private long holdSteadyInterval;
  private boolean enableDistanceCheck;
  private boolean distanceCheckComplete;
  private boolean enableEnhanceInfoExtraction;
  /**
   * Elapsed-realtime when the current run of HOLD_STEADY instructions began, reported in the
   * completion event.
   */
  private long latestHoldSteadyAsk;
  /**
   * Detector run times in milliseconds for the last 30 frames, averaged into the frame rate handed
   * to BoxUtility.
   */
  private LinkedList<Long> processingTimes;
  private InternalStatus _status;
  private final OnDetectResultListener detectResultListener;
  /**
   * Bounds for the long-side to short-side ratio of the detected box; outside them the whole frame
   * is sent instead of the crop.
   */
  private static final float minAspectRatio = 1.2f;
  private static final float maxAspectRatio = 1.8f;
  private Instruction previousInstruction;

  private static final int TF_OD_API_INPUT_SIZE = 320;
  private static final boolean TF_OD_API_IS_QUANTIZED = false;
  private static final String TF_OD_API_MODEL_FILE = "inference_graph.tflite";
  private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/labelmap_mobilenet_card.txt";

  // value representing the ratio between ideal card size and screen size
  // at a minimum MOVE CLOSER will be returned if AT LEAST this value not found
  private static final float CARD_BIG_BOX = 0.24f;
  // base box ratio used by the distance check; MOVE AWAY is returned until the card is this small
  private static final float CARD_SMALL_BOX = 0.17f;
  // image captured once the distance check completes
  private String distanceImage;

  /**
   * Number of times the distance-check target has been enlarged; this and its start time are not
   * cleared by reset().
   */
  private int distanceCheckCount = 0;
  private long lastDistanceCheckStartTime = 0;
  private static final int DISTANCE_INTERVAL_MS = 5000; // 5 seconds
  private static final int DISTANCE_MAX_ITERATIONS = 5;
  private static final double DISTANCE_INCREASE_AMOUNT = 0.05;

  public interface OnDetectResultListener {
    void onCardDetectResult(CardDetectResult result);
  }

  public CardDetect(AssetManager assetManager, CardDetectOptions options, OnDetectResultListener cardDetectListener)
          throws VouchedAssetsMissingException {

    this.detectResultListener = cardDetectListener;
    this.processingTimes = new LinkedList<>();
    this.boxes = new LinkedList<>();

    // Hold-steady delay of 750 ms, armed once a correctly sized card is first seen.
    this.holdSteadyInterval = 750;
    this.holdSteadyStart = Long.MIN_VALUE;
    this.distanceImage = null;

    this.enableDistanceCheck = options.isEnableDistanceCheck();
    this.distanceCheckComplete = false;

    this.latestHoldSteadyAsk = Long.MIN_VALUE;

    this._status = InternalStatus.NOT_STARTED;

    // The model takes a 320 x 320 non-quantized input, so every frame is scaled to that size
    // before recognition.
    this.detector =
        TFLiteObjectDetectionAPIModel.create(
            assetManager,
            TF_OD_API_MODEL_FILE,
            TF_OD_API_LABELS_FILE,
            TF_OD_API_INPUT_SIZE,
            TF_OD_API_IS_QUANTIZED);

    this.enableEnhanceInfoExtraction = options.isEnhanceInfoExtraction();
  }

  /**
   * Clears the per-attempt state so a new capture starts over, including a fresh distance check.
   * _status is kept, so once a detection has completed the next frame counts as a retry.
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
   * CameraX entry point. The proxy is closed through the callback once processing finishes, or at
   * once if conversion fails. No tracker or overlay is used on this path.
   */
  public void processImageProxy(@NonNull ImageProxy imageProxy, @NonNull Handler handler) {
    Bitmap bitmap = BitmapUtils.getBitmap(imageProxy);
    if (bitmap != null) {
      processImage(bitmap, null, null, handler, o -> imageProxy.close());
    } else {
      VouchedLogger.getInstance().error("Unable to convert imageProxy to bitmap. Skipping ID detection.");
      imageProxy.close();
    }
  }

  public void processImage(@NonNull Bitmap rgbFrameBitmap, MultiBoxTracker tracker, OverlayView trackingOverlay, @NonNull Handler handler) {
    processImage(rgbFrameBitmap, tracker, trackingOverlay, handler, null);
  }

  private void processImage(@NonNull Bitmap rgbFrameBitmap, MultiBoxTracker tracker, OverlayView trackingOverlay, @NonNull Handler handler, Consumer<Void> fn) {
    // Bad input still produces a PRE_DETECTED result with no instruction, so the caller hears back
    // for this frame.
    if (rgbFrameBitmap == null || handler == null) {
      VouchedLogger.getInstance().error("{} is null. Skipping ID detection.".replace("{}", rgbFrameBitmap == null ? "Bitmap" : "Handler"));
      detectResultListener.onCardDetectResult(getResult(Step.PRE_DETECTED, Instruction.NONE));
      closeImage(fn);
      return;
    }

    // All detection and all changes to this object's state happen inside this posted task on the
    // handler's thread.
    handler.post(
        new Runnable() {
          @Override
          public void run() {

            if (detector == null) {
              detectResultListener.onCardDetectResult(getResult(Step.PRE_DETECTED, Instruction.NONE));
              closeImage(fn);
              return;
            }
            // Marks the first or a repeated detection attempt for session events before any result
            // is reported.
            updateStartStatus();

            long startTime = SystemClock.elapsedRealtime();

            Bitmap croppedBitmap =
                Bitmap.createBitmap(TF_OD_API_INPUT_SIZE, TF_OD_API_INPUT_SIZE, Bitmap.Config.ARGB_8888);

            // The frame is scaled into the 320 x 320 model input. The inverse matrix is kept to
            // map detected boxes back into frame coordinates.
            Matrix frameToCropTransform =
                ImageUtils.getTransformationMatrix(
                    rgbFrameBitmap.getWidth(),
                    rgbFrameBitmap.getHeight(),
                    TF_OD_API_INPUT_SIZE,
                    TF_OD_API_INPUT_SIZE,
                    0,
                    false);
            Matrix cropToFrameTransform = new Matrix();
            frameToCropTransform.invert(cropToFrameTransform);

            final Canvas croppedCanvas = new Canvas(croppedBitmap);
            croppedCanvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);

            Step step = Step.PRE_DETECTED;

            final List<Recognition> results = detector.recognizeImage(croppedBitmap);

            // Only the model run is timed. With 30 samples averaging 50 ms, calculateFPS gives
            // 1000 / 50 = 20.
            long processingTime = SystemClock.elapsedRealtime() - startTime;
            if (processingTimes.size() >= 30)
              processingTimes.removeFirst();
            processingTimes.add(processingTime);
            float fps = calculateFPS(processingTimes);

            final List<Recognition> mappedRecognitions = new LinkedList<Recognition>();
            List<Recognition> filtered;

            if (results.isEmpty()) {
              detectResultListener.onCardDetectResult(getResult(step, Instruction.NO_CARD));
              trackResults(tracker, trackingOverlay, mappedRecognitions, startTime);
              closeImage(fn);
              return;
            } else {
              // Detections at or below 0.70 confidence are dropped. Scores of 0.9 and 0.65 leave
              // one card and processing goes on, while 0.9 and 0.8 ask for only one card.
              filtered = StreamSupport.stream(results)
                      .filter(recognition -> recognition.getConfidence() > 0.70f)
                      .collect(Collectors.toList());

              if (filtered.isEmpty()) {
                detectResultListener.onCardDetectResult(getResult(step, Instruction.NO_CARD));
                trackResults(tracker, trackingOverlay, mappedRecognitions, startTime);
                closeImage(fn);
                return;
              } else if (filtered.size() > 1) {
                detectResultListener.onCardDetectResult(getResult(step, Instruction.ONLY_ONE));
                trackResults(tracker, trackingOverlay, mappedRecognitions, startTime);
                closeImage(fn);
                return;
              } else {
                step = Step.DETECTED;
              }
            }

            Recognition cardResult = filtered.get(0);
            RectF cardLocation = cardResult.getLocation();
            Bitmap rectCroppedBitmap = Bitmap.createBitmap(croppedBitmap);
            final Canvas cropCanvas = new Canvas(rectCroppedBitmap);
            final Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            cropCanvas.drawRect(cardLocation, paint);
            // mapRect rewrites cardLocation in place, so from here on it is in full-frame pixels;
            // the red outline above was drawn while it was still in model-input coordinates.
            cropToFrameTransform.mapRect(cardLocation);
            cardResult.setLocation(cardLocation);
            mappedRecognitions.add(cardResult);

            // The tracker and overlay see only the single card found; on the earlier exits they
            // got an empty list.
            trackResults(tracker, trackingOverlay, mappedRecognitions, startTime);

            DetectedBox detectedBox = BoxUtility.toDetectedBox(rgbFrameBitmap, cardLocation);

            // The distance check runs until one steady small-box capture succeeds, and its target
            // grows with distanceCheckCount. At count 0 the target is 0.17 + 0.17 × 1 × 0.17 ×
            // 0.05 ≈ 0.1714; at the cap of 5 it is 0.17 + 0.17 × 6 × 0.17 × 0.05 ≈ 0.1787.
            if (enableDistanceCheck && !distanceCheckComplete) {
              float smallBoxSize = CARD_SMALL_BOX;
              float smallBoxIncrease = (float) (smallBoxSize * (distanceCheckCount + 1) * CARD_SMALL_BOX * DISTANCE_INCREASE_AMOUNT);

              boolean isSmallBox = BoxUtility.isSmallBox(detectedBox, smallBoxSize + smallBoxIncrease);
              if (!isSmallBox) {
                // While the card is too large, the count grows at most once per 5000 ms and stops
                // at 5, so the target eases over time. This uses wall-clock time, unlike the other
                // timers.
                long currentTime = System.currentTimeMillis();
                if ((lastDistanceCheckStartTime == 0 || currentTime - lastDistanceCheckStartTime > DISTANCE_INTERVAL_MS) && distanceCheckCount < DISTANCE_MAX_ITERATIONS) {
                  lastDistanceCheckStartTime = currentTime;
                  distanceCheckCount++;
                }

                detectResultListener.onCardDetectResult(getResult(step, Instruction.MOVE_AWAY));
                closeImage(fn);
                return;
              } else {
                // Once small enough, the box joins the history. When BoxUtility finds the history
                // steady, the whole frame is saved as distanceImage and the same frame goes on to
                // the normal size rules.
                BoxUtility.addBoxes(boxes, detectedBox, fps);
                if (BoxUtility.foundSteadyBox(boxes, fps)) {
                  distanceImage = convertImageToBase64(rgbFrameBitmap);
                  distanceCheckComplete = true;
                } else {
                  detectResultListener.onCardDetectResult(getResult(step, Instruction.HOLD_STEADY));
                  closeImage(fn);
                  return;
                }
              }
            }

            // After the distance check the card must reach at least the CARD_BIG_BOX ratio, so the
            // user is led from far to near.
            boolean isBigBox = BoxUtility.isBigBox(detectedBox, CARD_BIG_BOX);
            if (!isBigBox) {
              detectResultListener.onCardDetectResult(getResult(step, Instruction.MOVE_CLOSER));
              closeImage(fn);
              return;
            }

            // True when the box height or width exceeds the frame's minus 10 px; for example, a
            // 700 px tall box in a 704 px tall frame. The user is then told to move away.
            boolean withinBounds = isDetectionTooLarge(cardLocation, rgbFrameBitmap.getHeight(), rgbFrameBitmap.getWidth());
            if (withinBounds) {
              detectResultListener.onCardDetectResult(getResult(step, Instruction.MOVE_AWAY));
              closeImage(fn);
              return;
            } else {
              BoxUtility.addBoxes(boxes, detectedBox, fps);
            }

            // The 750 ms delay is armed on the first frame that passes the size checks and is not
            // re-armed by later frames until reset().
            holdSteadyStart = holdSteadyStart == Long.MIN_VALUE
              ? createHoldSteadyTime()
              : holdSteadyStart;

            long currentTime = SystemClock.elapsedRealtime();
            if (currentTime < holdSteadyStart) {
              detectResultListener.onCardDetectResult(getResult(step, Instruction.HOLD_STEADY));
              closeImage(fn);
            } else {
              // Even after the delay, BoxUtility must find the recent boxes steady at the current
              // frame rate.
              boolean isSteadyBox = BoxUtility.foundSteadyBox(boxes, fps);

              if (!isSteadyBox) {
                detectResultListener.onCardDetectResult(getResult(step, Instruction.HOLD_STEADY));
                closeImage(fn);
                return;
              }

              // Records completion and its timing before the postable result is built.
              updateCompleteStatus();
              step = Step.POSTABLE;

              // The crop keeps to the part of the card inside the frame.
              Rect crop = new Rect((int) cardLocation.left, (int) cardLocation.top, (int) cardLocation.right, (int) cardLocation.bottom);
              // The float box is truncated to ints and clipped to the bitmap bounds before the
              // sub-bitmap is cut out.
              crop.intersect(0, 0, rgbFrameBitmap.getWidth(), rgbFrameBitmap.getHeight());
              Bitmap bmp = Bitmap.createBitmap(rgbFrameBitmap, crop.left, crop.top, crop.width(), crop.height());

              String img64 = convertImageToBase64(bmp);

              String barcodeProcessId = "";

              // With enhanced extraction, the cropped card is also scanned for barcodes and the
              // returned id travels with the result; otherwise the id stays empty.
              if (enableEnhanceInfoExtraction) {
                SessionEventManager.getInstance().sendEvent(SessionEventType.HELPER_SCAN_FRONT);
                FrontBarcodeScanner barcodeScanner = new FrontBarcodeScanner();
                barcodeProcessId = barcodeScanner.analyzeImageForBarcodes(bmp, 0);
              }

              // A box with a long/short ratio strictly between 1.2 and 1.8 is sent as the crop;
              // otherwise the full frame, its bounds and its image are sent. For example, 400 ×
              // 250 gives 1.6 and keeps the crop, while 300 × 300 gives 1.0 and sends the frame.
              if (hasValidAspectRatio(cardLocation)) {
                detectResultListener.onCardDetectResult(getResult(step, Instruction.HOLD_STEADY, img64, distanceImage, cardLocation, bmp, barcodeProcessId));
              } else {
                RectF parentRect = new RectF(0, 0, rgbFrameBitmap.getWidth(), rgbFrameBitmap.getHeight());
                detectResultListener.onCardDetectResult(getResult(step, Instruction.HOLD_STEADY, convertImageToBase64(rgbFrameBitmap), distanceImage, parentRect, rgbFrameBitmap, barcodeProcessId));
              }
              closeImage(fn);
            }
          }
        });
  }

  /**
   * Runs the optional release callback, which on the CameraX path closes the ImageProxy; each exit
   * of the posted task calls it.
   */
  private void closeImage(Consumer<Void> fn) {
    if (fn != null) {
      fn.accept(null);
    }
  }

  private boolean isDetectionTooLarge(RectF cardLocation, int parentHeight, int parentWidth) {
    // Check the feed size against the detected location
    return cardLocation.height() > (parentHeight - 10) || cardLocation.width() > (parentWidth - 10);
  }

  /**
   * Either argument may be null, as on the CameraX path; postInvalidate lets the overlay redraw
   * from a non-UI thread.
   */
  private void trackResults(MultiBoxTracker tracker, OverlayView trackingOverlay, List<Recognition> mappedRecognitions, long startTime) {
    if (tracker != null) {
      tracker.trackResults(mappedRecognitions, startTime);
    }
    if (trackingOverlay != null) {
      trackingOverlay.postInvalidate();
    }
  }

  /**
   * Averages with integer division, then converts milliseconds per frame to frames per second.
   */
  private float calculateFPS(List<Long> processingTimes) {
    long avg = StreamSupport.stream(processingTimes)
        .reduce(0L, (subtotal, element) -> subtotal + element);
    avg /= processingTimes.size();
    return 1000 / (float) avg;
  }

  private long createHoldSteadyTime() {
    long currentTime = SystemClock.elapsedRealtime();
    return (currentTime + holdSteadyInterval);
  }

  /**
   * Instructions based on the internal status. Sets an image if available
   *
   * @param step           if post-able or not
   * @param instruction    what instruction to give back to the UX component
   * @return a CardDetectResult
   */
  private CardDetectResult getResult(Step step, Instruction instruction) {
    // Convenience for results without an image, location or barcode id.
    return getResult(step, instruction, null, null, null, null, "");
  }

  /**
   * Instructions based on the internal status. Sets an image if available
   *
   * @param step           if post-able or not
   * @param instruction    what instruction to give back to the UX component
   * @param image          A Base64 string of the detected image
   * @param distanceImage  A Base64 string of the image captured by the distance check
   * @param location       The detected RectF object
   * @param bitmap         The Bitmap object of the detected image
   * @return a CardDetectResult
   */
  private CardDetectResult getResult(Step step, Instruction instruction, @Nullable String image, @Nullable String distanceImage, @Nullable RectF location, @Nullable Bitmap bitmap, String barcodeProcessId) {
    // Stamps the time on the first result, and again each time HOLD_STEADY follows a different
    // instruction, so the completion event can report how long the user was asked to hold.
    if (this.latestHoldSteadyAsk == Long.MIN_VALUE
      || (instruction == Instruction.HOLD_STEADY && Instruction.HOLD_STEADY != previousInstruction))
      this.latestHoldSteadyAsk = SystemClock.elapsedRealtime();

    this.previousInstruction = instruction;
    return new CardDetectResult(step, instruction, image, distanceImage, location, bitmap, barcodeProcessId);
  }

  private boolean hasValidAspectRatio(RectF location) {
    float aspect = getAspectRatio(location);
    return (minAspectRatio < aspect) && (aspect < maxAspectRatio);
  }

  private float getAspectRatio(RectF location) {
    float w = Math.abs(location.left - location.right);
    float h = Math.abs(location.top - location.bottom);

    float minDim = Math.min(w, h);
    float maxDim = Math.max(w, h);

    return maxDim / minDim;
  }

  /**
   * NO_WRAP keeps the Base64 output on one line.
   */
  private String convertImageToBase64(Bitmap bmp) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    bmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
    byte[] imageArr = os.toByteArray();
    return Base64.encodeToString(imageArr, Base64.NO_WRAP);
  }

  /**
   * Moves the session status at the start of each processed frame. The first attempt sends
   * FIRST_CARD_DETECT, the first frame after a completion sends RETRY_CARD_DETECT, and frames
   * within an ongoing attempt send nothing.
   */
  private void updateStartStatus() {
    if (_status.equals(InternalStatus.STARTED) || _status.equals(InternalStatus.RE_STARTED)) {
      // pass
    } else if (_status.equals(InternalStatus.COMPLETED) || _status.equals(InternalStatus.RE_COMPLETED)) {
      _status = InternalStatus.RE_STARTED;
      SessionEventManager.getInstance().sendEvent(SessionEventType.RETRY_CARD_DETECT);
    } else if (_status.equals(InternalStatus.NOT_STARTED)) {
      _status = InternalStatus.STARTED;
      SessionEventManager.getInstance().sendEvent(SessionEventType.FIRST_CARD_DETECT);
    }
  }

  /**
   * Reports the hold time as "A || B". A is the time since the delay was armed, because
   * holdSteadyStart is the arming time plus the interval: armed at 1000 ms and completed at 2400
   * ms gives 2400 − 1750 + 750 = 1400. B is the time since HOLD_STEADY was first asked in this
   * run.
   */
  private void updateCompleteStatus() {
    long currentTime = SystemClock.elapsedRealtime();
    JSONObject eventData = new JSONObject();
    try {
      eventData
        .put("holdSteadyTime", currentTime - holdSteadyStart + holdSteadyInterval + " || " + (currentTime - latestHoldSteadyAsk));
    } catch (JSONException e) {
      SessionEventManager.getInstance().postException(e);
    }

    // Only STARTED and RE_STARTED advance; a further completion in the same attempt sends no
    // event.
    if (_status.equals(InternalStatus.STARTED)) {
      _status = InternalStatus.COMPLETED;
      SessionEventManager.getInstance().sendEvent(SessionEventType.COMPLETE_CARD_DETECT, eventData);
    } else if (_status.equals(InternalStatus.RE_STARTED)) {
      _status = InternalStatus.RE_COMPLETED;
      SessionEventManager.getInstance().sendEvent(SessionEventType.RECOMPLETE_CARD_DETECT, eventData);
    }
  }

  /**
   * Tracks attempts for session events; COMPLETED and RE_COMPLETED both lead to RE_STARTED on the
   * next frame.
   */
  private enum InternalStatus {
    NOT_STARTED,
    STARTED,
    COMPLETED,
    RE_STARTED,
    RE_COMPLETED
  }
}
