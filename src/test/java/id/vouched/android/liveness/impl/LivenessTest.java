/*
 * Drives the stateful liveness steps (LookStraight, MouthMovement, Blinking and DistanceCheck)
 * with faces taken from synthetic 200×200 drawings, and checks the LivenessStep that each frame
 * returns. face paints the features as coloured rectangles, runs the ML Kit face detector and
 * takes the first face. step then turns the eye and nose-base landmarks into a DetectedBox and
 * passes the box, the face and the fps to execute. Because each step keeps state between calls,
 * the order of frames decides the outcome, and resetValues starts a step over. Native graphics
 * mode makes the canvas produce real pixels.
 */
package id.vouched.android.liveness.impl;

import static id.vouched.android.liveness.LivenessStep.BLINK_EYES;
import static id.vouched.android.liveness.LivenessStep.CAPTURE_DISTANCE_IMAGE;
import static id.vouched.android.liveness.LivenessStep.CLOSE_MOUTH;
import static id.vouched.android.liveness.LivenessStep.COMPLETE;
import static id.vouched.android.liveness.LivenessStep.FAIL;
import static id.vouched.android.liveness.LivenessStep.HOLD_STEADY;
import static id.vouched.android.liveness.LivenessStep.LOOK_FORWARD;
import static id.vouched.android.liveness.LivenessStep.MOVE_AWAY;
import static id.vouched.android.liveness.LivenessStep.OPEN_MOUTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import id.vouched.android.box.BoxUtility;
import id.vouched.android.box.DetectedBox;
import id.vouched.android.liveness.Liveness;
import id.vouched.android.liveness.LivenessStep;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivenessTest {

    /**
     * A 200x200 face: eyes eyeW x eyeH centred at (100 -/+ s, 100) (none if eyeW is 0), a 4x4
     * nose base at (100 + dx, 120), and 40-wide lips from y 140: upper, gap, lower (none if 0).
     */
    private static Face face(boolean classify, int s, int dx, int eyeW, int eyeH, int upper, int gap, int lower) {
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF808080);
        if (eyeW > 0) {
            // eyeW / 2 and eyeH / 2 use integer division to centre each eye on (100 ∓ s, 100).
            rect(c, 0xFFFF0000, 100 - s - eyeW / 2, 100 - eyeH / 2, eyeW, eyeH);
            rect(c, 0xFFFF0000, 100 + s - eyeW / 2, 100 - eyeH / 2, eyeW, eyeH);
        }
        rect(c, 0xFF0000FF, 98 + dx, 118, 4, 4);
        if (upper > 0) {
            rect(c, 0xFFFFFF00, 80, 140, 40, upper);
            rect(c, 0xFFFF00FF, 80, 140 + upper + gap, 40, lower);
        }
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .setClassificationMode(classify ? FaceDetectorOptions.CLASSIFICATION_MODE_ALL
                        : FaceDetectorOptions.CLASSIFICATION_MODE_NONE).build();
        // The Task's result is read straight away, so this relies on detection having finished
        // when process returns.
        return FaceDetection.getClient(options).process(InputImage.fromBitmap(b, 0)).getResult().get(0);
    }

    private static void rect(Canvas c, int colour, int l, int t, int w, int h) {
        Paint p = new Paint();
        p.setColor(colour);
        c.drawRect(l, t, l + w, t + h, p);
    }

    private static Face look(int dx) {
        // Eyes 4×4 at x 50 and 150, with the nose moved dx from the midpoint and no lips.
        return face(false, 50, dx, 4, 4, 0, 0, 0);
    }

    private static Face mouth(boolean open) {
        // 6 px lips with a 10 px gap when open and a 2 px gap when closed.
        return face(false, 50, 0, 4, 4, 6, open ? 10 : 2, 6);
    }

    /** Eyes 40 wide and h tall: open probability h / 40. */
    private static Face eyes(int h) {
        return face(true, 50, 0, 40, h, 0, 0, 0);
    }

    private static LivenessStep step(Liveness l, Face f, float fps) {
        // The box is built from the two eyes and the nose base in a 200×200 image.
        DetectedBox box = BoxUtility.toDetectedBox(f.getLandmark(FaceLandmark.LEFT_EYE),
                f.getLandmark(FaceLandmark.RIGHT_EYE), f.getLandmark(FaceLandmark.NOSE_BASE), 200, 200);
        return l.execute(box, f, fps);
    }

    @Test
    public void lookStraightNeedsConsecutiveCentredFrames() {
        // Eyes at 50 and 150: a nose at 110 is exactly 1.5 times nearer one eye and still centred.
        assertEquals(COMPLETE, step(new LookStraight(1), look(10), 0));
        assertEquals(COMPLETE, step(new LookStraight(1), look(-10), 0));
        // With the nose at 112 the distances are 62 and 38, a ratio of about 1.63, which is over
        // 1.5 and so not centred.
        assertEquals(LOOK_FORWARD, step(new LookStraight(1), look(12), 0));
        assertEquals(LOOK_FORWARD, step(new LookStraight(1), look(-12), 0));

        // Two centred frames in a row are needed. An off-centre frame restarts the count, and a
        // face without eyes returns FAIL and restarts it too. Once complete, the step stays
        // COMPLETE even off-centre.
        LookStraight l = new LookStraight(2);
        Face noEyes = face(false, 50, 0, 0, 0, 0, 0, 0);
        assertEquals(LOOK_FORWARD, step(l, look(0), 0));
        assertEquals(LOOK_FORWARD, step(l, look(20), 0));
        assertEquals(LOOK_FORWARD, step(l, look(0), 0));
        assertEquals(FAIL, step(l, noEyes, 0));
        assertEquals(LOOK_FORWARD, step(l, look(0), 0));
        assertEquals(COMPLETE, step(l, look(0), 0));
        assertEquals(COMPLETE, step(l, look(20), 0));
    }

    @Test
    public void mouthOpenThresholdIsThinnerLipTimesRatio() {
        float t = Liveness.OPEN_MOUTH_THRESHOLD;
        // Upper lip 10 and lower 14: against the thinner lip of 10, a 12 px gap is shut and a 13
        // px gap is open. Swapping the lips gives the same result, and a face with no lips is
        // never open.
        assertFalse(LivenessUtility.isMouthOpened(face(false, 50, 0, 4, 4, 10, 12, 14), t));
        assertTrue(LivenessUtility.isMouthOpened(face(false, 50, 0, 4, 4, 10, 13, 14), t));
        assertTrue(LivenessUtility.isMouthOpened(face(false, 50, 0, 4, 4, 14, 13, 10), t));
        assertFalse(LivenessUtility.isMouthOpened(look(0), t));
    }

    @Test
    public void mouthMovementNeedsThreeFramesPerTarget() {
        MouthMovement m = new MouthMovement();
        Face open = mouth(true), closed = mouth(false);
        // A closed frame between opens (or an open between closes) is flicker and restarts the run.
        Face[] frames = {open, open, closed, open, open, open, closed, open, closed, closed, closed, open};
        LivenessStep[] expected = {OPEN_MOUTH, OPEN_MOUTH, OPEN_MOUTH, OPEN_MOUTH, OPEN_MOUTH,
                CLOSE_MOUTH, CLOSE_MOUTH, CLOSE_MOUTH, CLOSE_MOUTH, CLOSE_MOUTH, COMPLETE, COMPLETE};
        for (int i = 0; i < frames.length; i++) {
            assertEquals("frame " + i, expected[i], step(m, frames[i], 10));
        }
        // After a reset the target is an open mouth again, so a closed frame only returns
        // OPEN_MOUTH.
        m.resetValues();
        assertEquals(OPEN_MOUTH, step(m, closed, 10));
    }

    @Test
    public void blinkCountsClosedToOpenWithThresholdLoweredEvery3s() {
        Blinking b = new Blinking(1);
        // Open from the start is no blink; missing probabilities read closed, so open then counts.
        assertEquals(BLINK_EYES, step(b, eyes(40), 0));
        // Classification is off here, so the face has no probabilities and reads as closed.
        assertEquals(BLINK_EYES, step(b, face(false, 50, 0, 40, 40, 0, 0, 0), 0));
        assertEquals(COMPLETE, step(b, eyes(40), 0));

        // 0.525 is shut at 0.6 and 0.55, and open once the threshold is 0.5 (after 2 lowerings).
        b = new Blinking(1);
        assertEquals(BLINK_EYES, step(b, eyes(4), 0));
        // The shadow clock moves Robolectric's clock; 3.1 s passes one 3 s lowering of the
        // threshold.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3100));
        assertEquals(BLINK_EYES, step(b, eyes(21), 0));
        ShadowSystemClock.advanceBy(Duration.ofMillis(3100));
        assertEquals(COMPLETE, step(b, eyes(21), 0));

        // The threshold stops at 0.3: 0.275 stays shut however long, 0.35 opens.
        b = new Blinking(1);
        // Ten intervals bring the threshold down to its 0.3 floor. eyes(11) is 0.275 and stays
        // shut, while eyes(14) is 0.35 and opens.
        for (int i = 0; i < 10; i++) {
            assertEquals(BLINK_EYES, step(b, eyes(11), 0));
            ShadowSystemClock.advanceBy(Duration.ofMillis(3100));
        }
        assertEquals(COMPLETE, step(b, eyes(14), 0));
    }

    @Test
    public void distanceCheckLooksForwardBacksAwayThenCapturesOnce() {
        DistanceCheck d = new DistanceCheck();
        // Box area is s / 1000: 0.05 is near, 0.01 far, 0.014 far only after a MOVE_AWAY widened
        // the limit from 0.013 x 1.05 to 0.013 x 1.1.
        Face near = face(false, 50, 0, 4, 4, 0, 0, 0), far = face(false, 10, 0, 4, 4, 0, 0, 0);
        // far's eyes sit at 90 and 110, so a nose moved 8 px to 108 is 18 and 2 px from them and
        // is off-centre.
        Face border = face(false, 14, 0, 4, 4, 0, 0, 0), turned = face(false, 10, 8, 4, 4, 0, 0, 0);
        assertEquals(LOOK_FORWARD, step(d, turned, 5));
        // border's area of 0.014 is over 0.013 × 1.05 ≈ 0.0137, so the first verdict is MOVE_AWAY.
        // near is then too close as well.
        assertEquals(MOVE_AWAY, step(d, border, 5));
        assertEquals(MOVE_AWAY, step(d, near, 5));
        // After MOVE_AWAY the limit is about 0.0143, so border now passes. Four steady frames give
        // HOLD_STEADY and the fifth captures once, after which every frame, even a turned one, is
        // COMPLETE.
        for (int i = 0; i < 4; i++) {
            assertEquals(HOLD_STEADY, step(d, i == 0 ? border : far, 5));
        }
        assertEquals(CAPTURE_DISTANCE_IMAGE, step(d, far, 5));
        assertEquals(COMPLETE, step(d, far, 5));
        assertEquals(COMPLETE, step(d, turned, 5));

        // After a reset a far face is accepted straight away once the face is centred, with no
        // MOVE_AWAY needed first.
        d.resetValues();
        assertEquals(LOOK_FORWARD, step(d, turned, 5));
        for (int i = 0; i < 4; i++) {
            assertEquals(HOLD_STEADY, step(d, far, 5));
        }
        assertEquals(CAPTURE_DISTANCE_IMAGE, step(d, far, 5));
    }
}
