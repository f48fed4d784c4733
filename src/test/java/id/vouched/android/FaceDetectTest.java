/*
 * Tests FaceDetect's instructions, liveness modes, hold timing, stop/resume/reset and capture
 * event on drawn cartoon faces. faces paints eyes, a nose base and two lips at each given centre,
 * with bit flags that open the mouth, shut the eyes or shift the nose. feed plays a script of
 * (bitmap, count) pairs as frames 100 ms apart at sensor rotation 270. It collapses the results
 * into runs, so each test states its whole expected sequence in one string.
 */
package id.vouched.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Base64;

import id.vouched.android.kt.event.SessionEventManager;
import id.vouched.android.liveness.LivenessMode;
import id.vouched.android.mlkit.GraphicOverlay;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.Dispatchers;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.camera.CameraFrameSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectTest {
    /**
     * OPEN, SHUT and TURN are single bits and can be combined in faces' flags argument.
     */
    private static final int W = 160, H = 240, OPEN = 1, SHUT = 2, TURN = 4;
    private final GraphicOverlay overlay = new GraphicOverlay(RuntimeEnvironment.getApplication(), null);
    private final List<FaceDetectResult> results = new ArrayList<>();
    /**
     * Both faces are centred at x 80 of the 160 px width. small has an eye offset of 12 instead of
     * 30 and is the face the tests expect to draw MOVE_CLOSER.
     */
    private final Bitmap straight = faces(30, 0, 80), small = faces(12, 0, 80);

    /** Skin background with one face per centre x: red eyes, blue nose base, yellow and magenta lips. */
    private static Bitmap faces(int s, int flags, int... cxs) {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFFE0AC8C);
        int cy = 90;
        for (int cx : cxs) {
            boolean shut = (flags & SHUT) != 0;
            // Shut eyes are 12x2 slits instead of 6x6 squares.
            mark(c, 0xFFFF0000, cx - s, cy, shut ? 12 : 6, shut ? 2 : 6);
            mark(c, 0xFFFF0000, cx + s, cy, shut ? 12 : 6, shut ? 2 : 6);
            // TURN moves the nose base 20 px right of the face's centre.
            mark(c, 0xFF0000FF, cx + ((flags & TURN) != 0 ? 20 : 0), cy + s / 2, 6, 6);
            mark(c, 0xFFFFFF00, cx, cy + s + 3, s, 6);
            // OPEN moves the lower lip 10 px further down, away from the upper one.
            mark(c, 0xFFFF00FF, cx, cy + s + 11 + ((flags & OPEN) != 0 ? 10 : 0), s, 6);
        }
        return b;
    }

    /** A solid mark centred at (x, y), aligned to the camera's 2x2 colour blocks. */
    private static void mark(Canvas c, int colour, int x, int y, int w, int h) {
        Paint p = new Paint();
        p.setColor(colour);
        // & ~1 rounds each corner down to an even pixel; for example, x = 80 with w = 6 gives 77,
        // which becomes 76.
        int l = (x - w / 2) & ~1, t = (y - h / 2) & ~1;
        c.drawRect(l, t, l + w, t + h, p);
    }

    private FaceDetect detect(LivenessMode mode) {
        return new FaceDetect(RuntimeEnvironment.getApplication(),
                new FaceDetectOptions.Builder().withLivenessMode(mode).build(), results::add);
    }

    /**
     * Feeds (bitmap, count) pairs as camera frames 100 ms apart; a frame that gets a result must
     * be closed. Returns the results as runs, e.g. "HOLD_STEADY*13 POSTABLE".
     */
    private String feed(FaceDetect fd, Object... script) {
        results.clear();
        for (int i = 0; i < script.length; i += 2) {
            for (int n = 0; n < (Integer) script[i + 1]; n++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                // Every frame uses rotation 270. The overlay receives the upright size from
                // FaceDetectorProcessor.
                CameraFrameSource.Frame frame = CameraFrameSource.frame((Bitmap) script[i], 270);
                int before = results.size();
                fd.processImageProxy(frame, overlay);
                // A frame closed during the call must add exactly one result; a frame left open
                // must add none.
                assertEquals(frame.isClosed() ? before + 1 : before, results.size());
            }
        }
        StringBuilder runs = new StringBuilder();
        String prev = null;
        int count = 0;
        // The loop runs one step past the end with a null label, so the last run is also written
        // out; a count above 1 adds "*n".
        for (int i = 0; i <= results.size(); i++) {
            // POSTABLE results are labelled by their step, all others by their instruction's name.
            String label = i == results.size() ? null : results.get(i).getStep() == Step.POSTABLE
                    ? "POSTABLE" : results.get(i).getInstruction().name();
            if (prev != null && !prev.equals(label)) {
                runs.append(runs.length() > 0 ? " " : "").append(prev).append(count > 1 ? "*" + count : "");
                count = 0;
            }
            prev = label;
            count++;
        }
        return runs.toString();
    }

    private FaceDetectResult last() {
        return results.get(results.size() - 1);
    }

    private static void assertJpeg(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(W + "x" + H, b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void capturesWithoutLivenessAfterChecksAndSteadyHold() throws Exception {
        // The program's event manager, posting to a recorder instead of Amplitude.
        List<JSONObject> sent = Collections.synchronizedList(new ArrayList<>());
        // The singleton's INSTANCE field is cleared by reflection, so getInstance builds a new
        // manager with the recording sender. It is cleared again after the wait, so later tests do
        // not reuse this manager.
        Field instance = SessionEventManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // The sender records each event object in the batch and returns true.
        SessionEventManager.Companion.getInstance(events -> {
            for (int i = 0; i < events.length(); i++) sent.add(events.optJSONObject(i));
            return true;
        }, null, Dispatchers.getIO());
        FaceDetect fd = new FaceDetect(RuntimeEnvironment.getApplication(),
                FaceDetectOptions.defaultOptions(), results::add);
        // A frame without a face gives NO_FACE. The 12 straight frames and 9 moved frames make 21
        // frames: 20 holds, then the capture.
        Bitmap blank = faces(30, 0);
        // The face moves after 12 frames: past the 1250 ms wait it holds until 9 of 10 boxes agree.
        assertEquals("NO_FACE MOVE_CLOSER LOOK_FORWARD HOLD_STEADY*20 POSTABLE",
                feed(fd, blank, 1, small, 1, faces(30, TURN, 80), 1, straight, 12, faces(30, 0, 90), 9));
        // The postable result carries NONE and a JPEG at the full 160x240 frame size.
        assertEquals(Instruction.NONE, last().getInstruction());
        assertJpeg(last().getImage());
        assertNull(last().getUserDistanceImage());

        // The capture is reported once, 750 ms past the hold-steady deadline (frame 21 of 100 ms).
        for (long end = System.currentTimeMillis() + 10_000; sent.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        instance.set(null, null);
        assertEquals(1, sent.size());
        assertEquals("FACE_DETECTED", sent.get(0).getString("event_type"));
        assertEquals(750, sent.get(0).getJSONObject("event_properties").getLong("holdSteadyTime"));
    }

    @Test
    public void eachLivenessModeWalksToPostable() {
        Bitmap closed = straight, open = faces(30, OPEN, 80);
        // Frame by frame: the closed frame and the first two open frames get OPEN_MOUTH, the third
        // open frame gets CLOSE_MOUTH, and so do the first two closed frames. Then come 13 holds
        // and a capture on the 16th closed frame. An open mouth after the capture is asked to
        // close again.
        assertEquals("OPEN_MOUTH*3 CLOSE_MOUTH*3 HOLD_STEADY*13 POSTABLE CLOSE_MOUTH",
                feed(detect(LivenessMode.MOUTH_MOVEMENT), closed, 1, open, 3, closed, 16, open, 1));

        // The first straight frame and the shut-eyes frame both get BLINK_EYES; of the next 14
        // straight frames, 13 hold and the last is postable.
        assertEquals("BLINK_EYES*2 HOLD_STEADY*13 POSTABLE",
                feed(detect(LivenessMode.BLINKING), straight, 1, faces(30, SHUT, 80), 1, straight, 14));

        // The turned face gets LOOK_FORWARD and the first straight frame MOVE_AWAY. The small face
        // holds 9 times, then gets MOVE_CLOSER, and 14 straight frames lead to the capture. The
        // capture and the distance image are both full-size frames.
        assertEquals("LOOK_FORWARD MOVE_AWAY HOLD_STEADY*9 MOVE_CLOSER HOLD_STEADY*13 POSTABLE",
                feed(detect(LivenessMode.DISTANCE), faces(30, TURN, 80), 1, straight, 1, small, 10,
                        straight, 14));
        assertJpeg(last().getImage());
        assertJpeg(last().getUserDistanceImage());
    }

    @Test
    public void twoFacesResetLivenessProgress() {
        FaceDetect fd = detect(LivenessMode.MOUTH_MOVEMENT);
        // Three open frames get OPEN_MOUTH twice and then CLOSE_MOUTH. A frame with two faces gets
        // ONLY_ONE, and the next single face is asked to open its mouth again, so its progress was
        // lost.
        assertEquals("OPEN_MOUTH*2 CLOSE_MOUTH ONLY_ONE OPEN_MOUTH",
                feed(fd, faces(30, OPEN, 80), 3, faces(30, 0, 40, 120), 1, straight, 1));
    }

    @Test
    public void stopDropsFramesUntilResumeAndResetRestartsHold() {
        FaceDetect fd = detect(LivenessMode.NONE);
        assertEquals("HOLD_STEADY*3", feed(fd, straight, 3));
        fd.stop();
        // While stopped, frames give no result and, by feed's check, stay open.
        assertEquals("", feed(fd, straight, 2));
        fd.resume();
        // Stopping does not restart the hold: the capture comes 1300 ms after the first frame,
        // counting the two dropped frames, the same as the 14 frames of a fresh run.
        assertEquals("HOLD_STEADY*8 POSTABLE", feed(fd, straight, 9));
        fd.reset();
        // After reset the full 13 holds are needed again before capture.
        assertEquals("HOLD_STEADY*13 POSTABLE", feed(fd, straight, 14));
        assertNotNull(last().getImage());
    }
}
