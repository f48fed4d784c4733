/*
 * Maps a liveness mode to a fresh check; each call returns a new instance with its own state, and
 * NONE or any unlisted mode gets a check that passes at once.
 */
package id.vouched.android.liveness;

import id.vouched.android.liveness.impl.Blinking;
import id.vouched.android.liveness.impl.DistanceCheck;
import id.vouched.android.liveness.impl.MouthMovement;
import id.vouched.android.liveness.impl.NoLiveness;

public class LivenessFactory {

    public static Liveness get(LivenessMode livenessMode){
        // A null mode throws NullPointerException here, since Java switches on an enum reference.
        switch (livenessMode){
            case MOUTH_MOVEMENT:
                return new MouthMovement();
            case DISTANCE:
                return new DistanceCheck();
            case BLINKING:
                // One closed-to-open transition is enough to pass.
                return new Blinking(1);
        }
        return new NoLiveness();
    }
}
