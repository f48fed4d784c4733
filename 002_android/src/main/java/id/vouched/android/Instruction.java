/*
 * Lists the guidance given to a user during capture; face detection sends NONE once the image is
 * postable.
 */
package id.vouched.android;

import androidx.annotation.Keep;

@Keep
public enum Instruction {
    NO_CARD,
    ONLY_ONE,
    MOVE_CLOSER,
    MOVE_AWAY,
    GLARE,
    DARK,
    BLUR,
    HOLD_STEADY,
    NO_FACE,
    OPEN_MOUTH,
    CLOSE_MOUTH,
    LOOK_FORWARD,
    LOOK_LEFT,
    LOOK_RIGHT,
    BLINK_EYES,
    ROTATE_TO_HORIZONTAL,
    ROTATE_TO_VERTICAL,
    NONE
}
