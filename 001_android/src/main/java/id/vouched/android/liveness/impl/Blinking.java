/*
 * Passes once the eyes go from closed to open the set number of times, judged one camera frame per
 * execute call. Eye openness is the average of both eye-open probabilities compared against a
 * threshold that starts at 0.6 and drops by 0.05 every three seconds, stopping at 0.3. Calls must
 * come from a single frame stream in time order, because each result depends on the previous
 * frame's eye state.
 */
package id.vouched.android.liveness.impl;

import android.os.SystemClock;

import com.google.mlkit.vision.face.Face;

import id.vouched.android.box.DetectedBox;
import id.vouched.android.liveness.Liveness;
import id.vouched.android.liveness.LivenessStep;

public class Blinking implements Liveness {
    private static final float EYE_OPEN_THRESHOLD = 0.6f;
    /**
     * Floor for lowerAmount, so the effective threshold never drops below 0.6 - 0.3 = 0.3.
     */
    private static final float MIN_LOWER_AMOUNT_STEP = -0.3f;

    private static final float LOWER_AMOUNT_STEP = 0.05f;

    private int numChecks;
    private int successfulChecksNeeded;
    /**
     * Starts true, so a blink counts only after a closed frame has been seen first.
     */
    private boolean previousEyeIsOpen;
    private long thresholdLowerTimeMs;
    private float lowerAmount;


    public Blinking(int numChecks) {
        this.numChecks = numChecks;
        this.successfulChecksNeeded = numChecks;
        this.previousEyeIsOpen = true;
        // Sentinel meaning the timer has not started; the first frame always takes the lowering
        // branch.
        this.thresholdLowerTimeMs = Long.MIN_VALUE;
        this.lowerAmount = LOWER_AMOUNT_STEP;
    }

    @Override
    public LivenessStep execute(DetectedBox box, Face face, float frameFps) {
        if (successfulChecksNeeded == 0) {
            return LivenessStep.COMPLETE; // go to the next step
        }

        long frameTimeMs = SystemClock.elapsedRealtime();

        // Periodically lower the threshold, down to a minimum
        if (thresholdLowerTimeMs == Long.MIN_VALUE || frameTimeMs > thresholdLowerTimeMs) {
            // The first frame already lowers lowerAmount from 0.05 to 0.0 (threshold 0.6); six
            // more lowerings, about 18 seconds later, reach -0.3 (threshold 0.3).
            thresholdLowerTimeMs = frameTimeMs + 3000; // lower threshold every 3s
           lowerAmount = Math.max(lowerAmount - LOWER_AMOUNT_STEP, MIN_LOWER_AMOUNT_STEP);
        }


        // Missing eye probabilities count as closed, so a frame without them can begin a blink but
        // not finish one.
        boolean eyeIsOpen = LivenessUtility.isEyeOpen(face, EYE_OPEN_THRESHOLD + lowerAmount);  // if confidence is above this, eye is "open"



        // Transition detected - decrement the number of successful checks needed
        if (!previousEyeIsOpen && eyeIsOpen) {
            // Only the closed-to-open edge counts, so holding the eyes shut or open never
            // completes the check.
            successfulChecksNeeded--;
        }

        previousEyeIsOpen = eyeIsOpen;

        return successfulChecksNeeded == 0 ?
                LivenessStep.COMPLETE :
                LivenessStep.BLINK_EYES;
    }


    @Override
    public void resetValues() {
        // Restores every field to its constructor value, so the threshold decay restarts from 0.6.
        this.successfulChecksNeeded = numChecks;
        this.previousEyeIsOpen = true;
        this.thresholdLowerTimeMs = Long.MIN_VALUE;
        this.lowerAmount = LOWER_AMOUNT_STEP;
    }

}
