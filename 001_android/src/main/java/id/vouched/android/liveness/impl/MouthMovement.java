/*
 * Passes once the mouth is seen open and then closed, each for three frames in a row. A stack
 * holds the states still needed, and a three-slot window holds the latest frame states. A state is
 * popped only when the current frame matches the top of the stack and all three window slots
 * agree. Each execute call must be fed one frame, in order.
 */
package id.vouched.android.liveness.impl;

import com.google.mlkit.vision.face.Face;

import id.vouched.android.box.DetectedBox;
import id.vouched.android.liveness.Liveness;
import id.vouched.android.liveness.LivenessStep;

import java.util.Stack;

public class MouthMovement implements Liveness {
    private enum MouthState { CLOSED, OPEN }

    /**
     * Top is the next required state; pushing CLOSED then OPEN makes OPEN come first.
     */
    private Stack<MouthState> mouthStates;
    /**
     * Seeded as CLOSED, OPEN, CLOSED so no state reads as held until three real frames agree.
     */
    private MouthState[] previousMouthStates;

    public MouthMovement() {
        this.mouthStates = new Stack<>();
        this.mouthStates.push(MouthState.CLOSED);
        this.mouthStates.push(MouthState.OPEN);
        // Example: three open frames fill the window with OPEN and pop OPEN on the third, then
        // three closed frames pop CLOSED and return COMPLETE.
        this.previousMouthStates = new MouthState[] { MouthState.CLOSED, MouthState.OPEN, MouthState.CLOSED };
    }

    @Override
    public void resetValues() {
        this.mouthStates = new Stack<>();
        this.mouthStates.push(MouthState.CLOSED);
        this.mouthStates.push(MouthState.OPEN);
        // The existing array is refilled with the constructor's seed rather than replaced.
        this.previousMouthStates[0] = MouthState.CLOSED;
        this.previousMouthStates[1] = MouthState.OPEN;
        this.previousMouthStates[2] = MouthState.CLOSED;
    }

    @Override
    public LivenessStep execute(DetectedBox box, Face face, float frameFps) {
        if (mouthStates.isEmpty()) {
            return LivenessStep.COMPLETE;
        }

        MouthState currentState = LivenessUtility.isMouthOpened(face, OPEN_MOUTH_THRESHOLD) ? MouthState.OPEN : MouthState.CLOSED;
        // Updated before comparing, so the window always includes the current frame, even a frame
        // that does not match.
        updatePreviousMouthState(currentState);

        MouthState desiredState = mouthStates.peek();
        if (currentState == desiredState) {
            // A match on its own is not enough; it must also be the third matching frame in a row.
            if (consecutiveMouthStates()) {
                mouthStates.pop();
            }
            if (mouthStates.isEmpty()) {
                return LivenessStep.COMPLETE;
            } else {
                // Asks for the state now on top, so the prompt changes on the same frame as the
                // pop.
                return mouthStates.peek() == MouthState.OPEN ? LivenessStep.OPEN_MOUTH : LivenessStep.CLOSE_MOUTH;
            }
        } else {
            return mouthStates.peek() == MouthState.OPEN ? LivenessStep.OPEN_MOUTH : LivenessStep.CLOSE_MOUTH;
        }
    }

    private void updatePreviousMouthState(MouthState mouthState) {
        // Shifts left; slot 0 is the oldest and slot 2 the newest.
        previousMouthStates[0] = previousMouthStates[1];
        previousMouthStates[1] = previousMouthStates[2];
        previousMouthStates[2] = mouthState;
    }

    private boolean consecutiveMouthStates() {
        return previousMouthStates[0] == previousMouthStates[1] &&
                previousMouthStates[1] == previousMouthStates[2];
    }
}
