/*
 * Passes once the face looks straight ahead, then fills a small enough share of the frame, then
 * holds steady. Each execute call handles one frame and returns the next prompt, and it latches
 * COMPLETE after sending CAPTURE_DISTANCE_IMAGE once. While the face is still too large, the size
 * limit grows in 5% steps at most every five seconds, up to five times, to make the check easier
 * over time.
 */
package id.vouched.android.liveness.impl;

import com.google.mlkit.vision.face.Face;

import id.vouched.android.box.BoxUtility;
import id.vouched.android.box.DetectedBox;
import id.vouched.android.liveness.Liveness;
import id.vouched.android.liveness.LivenessStep;

import java.util.LinkedList;

public class DistanceCheck implements Liveness {
    /**
     * Base limit passed to BoxUtility.isSmallBox.
     */
    private static final float FACE_SMALL_BOX = 0.013f;
    private LinkedList<DetectedBox> boxes;
    private boolean hasComplete;
    /**
     * Zero means no step has been counted yet; the value is a wall-clock time in milliseconds.
     */
    private long lastDistanceCheckStartTime = 0;
    private int distanceCheckCount = 0;

    // Static variables for distance check thresholds
    private static final int DISTANCE_INTERVAL_SECONDS = 5000; // 5 seconds
    /**
     * Caps the growth at 5 steps, so the limit never goes above 0.013 × 1.30 = 0.0169.
     */
    private static final int MAX_DISTANCE_INCREASES = 5;
    private static final double DISTANCE_INCREASE_PERCENT_INCREMENT = 0.05;
    public DistanceCheck() {
        hasComplete = false;
        boxes = new LinkedList<>();
    }

    @Override
    public LivenessStep execute(DetectedBox box, Face face, float frameFps) {
        if (hasComplete) {
            return LivenessStep.COMPLETE;
        }

        // A new LookStraight(1) per frame keeps no state, so one centered frame is enough each
        // time.
        LookStraight lookStraight = new LookStraight(1);
        LivenessStep livenessStep = lookStraight.execute(box,face,frameFps);
        if (livenessStep != LivenessStep.COMPLETE) {
            return LivenessStep.LOOK_FORWARD;
        }

        // Calculate the threshold for small box size; it grows with each counted distance check
        float boxSizeThreshold = FACE_SMALL_BOX + (float) (
                FACE_SMALL_BOX * (distanceCheckCount + 1) *
                        DISTANCE_INCREASE_PERCENT_INCREMENT
        );


        // With no steps counted the limit is 0.013 + 0.013 × 1 × 0.05 = 0.01365; after five steps
        // it is 0.013 + 0.013 × 6 × 0.05 = 0.0169.
        if (!BoxUtility.isSmallBox(box,boxSizeThreshold)) {
            long currentTime = System.currentTimeMillis();
            // The interval constant holds 5000, compared against milliseconds; the first too-large
            // frame always counts a step.
            if ((lastDistanceCheckStartTime == 0 ||
                    currentTime -  lastDistanceCheckStartTime
                            > DISTANCE_INTERVAL_SECONDS) &&
                    distanceCheckCount < MAX_DISTANCE_INCREASES) {
                lastDistanceCheckStartTime = currentTime;
                distanceCheckCount++;
            }
            return LivenessStep.MOVE_AWAY;
        }

        // Boxes collect only on frames that pass both the orientation and size checks.
        BoxUtility.addBoxes(boxes, box, frameFps);

        if (!BoxUtility.foundSteadyBox(boxes,frameFps)) {
            return LivenessStep.HOLD_STEADY;
        }

        // Set before returning, so CAPTURE_DISTANCE_IMAGE comes back once and later calls return
        // COMPLETE.
        hasComplete = true;

        return LivenessStep.CAPTURE_DISTANCE_IMAGE;
    }

    @Override
    public void resetValues() {
        // distanceCheckCount and lastDistanceCheckStartTime are left as they are, so a reset keeps
        // the grown size limit.
        hasComplete = false;
        boxes = new LinkedList<>();
    }
}
