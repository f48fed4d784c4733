/*
 * Tests CardDetect's guidance, capture, overlay and asset check with synthetic frames. frame draws
 * light cards with a dark print stripe on a dark background. feed wraps an upright bitmap in a
 * camera frame with a given sensor rotation, lets CardDetect post to the main looper, then moves
 * the shadow clock on by the frame interval. holds asserts a run of DETECTED/HOLD_STEADY results.
 * The cases check the instruction for each layout, how many frames and how much time pass before
 * POSTABLE, the far frame kept by the distance check, PDF417 reading with enhanced extraction, the
 * box drawn by the tracker, and that construction fails without assets.
 */
package id.vouched.android;

import static id.vouched.android.Instruction.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import id.vouched.android.customview.OverlayView;
import id.vouched.android.exception.VouchedAssetsMissingException;
import id.vouched.android.tracking.MultiBoxTracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.camera.CameraFrameSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardDetectTest {
    /**
     * Its size lies between the MOVE_CLOSER and MOVE_AWAY cases below, so it gets HOLD_STEADY and
     * is the card most captures expect.
     */
    private static final Rect BIG = new Rect(110, 100, 530, 380); // 420x280, 38% of 640x480
    private final List<CardDetectResult> results = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The flags are, in order, the distance check, enhanced extraction and the orientation check.
     */
    private CardDetect detect(boolean distance, boolean enhance, boolean orientation) throws Exception {
        return new CardDetect(RuntimeEnvironment.getApplication().getAssets(), new CardDetectOptions.Builder()
                .withEnableDistanceCheck(distance).withEnhanceInfoExtraction(enhance)
                .withEnableOrientationCheck(orientation).build(), results::add);
    }

    /** Light cards with a dark print line on a dark frame. */
    private static Bitmap frame(int w, int h, Rect... cards) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(40, 40, 40));
        Paint p = new Paint();
        for (Rect r : cards) {
            p.setColor(Color.rgb(230, 230, 230));
            c.drawRect(r, p);
            p.setColor(Color.rgb(30, 30, 90));
            // The stripe runs from a tenth of the card's width to its centre, a quarter of the way
            // down and 6 px tall. It stays in the top half, so the bottom-left point that
            // assertPostable checks stays light.
            c.drawRect(r.left + r.width() / 10, r.top + r.height() / 4, r.centerX(), r.top + r.height() / 4 + 6, p);
        }
        return b;
    }

    private CardDetectResult feed(CardDetect cd, Bitmap upright, int rotation) {
        // A 100 ms interval is a 10 fps camera.
        return feed(cd, upright, rotation, 100);
    }

    /** One camera frame, then the clock moves on by the camera's frame interval. */
    private CardDetectResult feed(CardDetect cd, Bitmap upright, int rotation, int intervalMs) {
        CameraFrameSource.Frame f = CameraFrameSource.frame(upright, rotation);
        int n = results.size();
        cd.processImageProxy(f, handler);
        // The result arrives through the main looper, so it is drained before the count is
        // checked. The clock moves only after that, so each frame is judged at its own arrival
        // time.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(intervalMs));
        assertTrue("frame closed", f.isClosed());
        // Exactly one result per frame, whatever the instruction.
        assertEquals(n + 1, results.size());
        return results.get(n);
    }

    /** Frames that must all be asked to hold steady (not yet postable). */
    private void holds(CardDetect cd, Bitmap upright, int rotation, int intervalMs, int frames) {
        for (int i = 0; i < frames; i++) {
            CardDetectResult r = feed(cd, upright, rotation, intervalMs);
            // Fails if any frame in the run becomes postable early or gets a different
            // instruction.
            assertEquals(Step.DETECTED, r.getStep());
            assertEquals(HOLD_STEADY, r.getInstruction());
        }
    }

    private static Bitmap decode(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(b);
        return b;
    }

    /**
     * A green channel above 180 separates the card (230) from the background (40) and the stripe
     * (30).
     */
    private static boolean bright(Bitmap b, int x, int y) {
        return Color.green(b.getPixel(x, y)) > 180;
    }

    /**
     * The location must match the card within 4 px and the crop's size within 8 px. The crop's
     * bottom-left point must be light, which means the card fills the crop rather than the
     * background.
     */
    private static void assertPostable(CardDetectResult r, Rect card) {
        assertEquals(Step.POSTABLE, r.getStep());
        RectF l = r.getLocation();
        assertEquals(card.left, l.left, 4);
        assertEquals(card.top, l.top, 4);
        assertEquals(card.right, l.right, 4);
        assertEquals(card.bottom, l.bottom, 4);
        Bitmap crop = decode(r.getImage());
        assertEquals(card.width(), crop.getWidth(), 8);
        assertEquals(card.height(), crop.getHeight(), 8);
        assertTrue(bright(crop, 10, crop.getHeight() - 10));
    }

    @Test
    public void guidesTowardOneUprightWellSizedCard() throws Exception {
        CardDetect cd = detect(false, false, true);
        // Each row gives the frame, the sensor rotation, the expected step and the expected
        // instruction, all fed in order to one detector. The MOVE_CLOSER card is 150x100, about 5%
        // of the 307200 px frame. The MOVE_AWAY card is 634x424, about 88%. The two orientation
        // rows put a portrait card in a landscape frame and a landscape card in a portrait frame.
        Object[][] cases = {
                {frame(640, 480), 0, Step.PRE_DETECTED, NO_CARD},
                {frame(640, 480, new Rect(40, 40, 250, 180), new Rect(360, 260, 600, 420)), 0, Step.PRE_DETECTED, ONLY_ONE},
                {frame(640, 480, new Rect(220, 90, 420, 390)), 0, Step.DETECTED, ROTATE_TO_HORIZONTAL},
                // upright portrait frame from a sensor at 90 degrees (its buffer is landscape)
                {frame(480, 640, new Rect(40, 180, 440, 447)), 90, Step.DETECTED, ROTATE_TO_VERTICAL},
                {frame(480, 480, new Rect(140, 90, 340, 390)), 0, Step.DETECTED, HOLD_STEADY}, // square frame: no check
                {frame(640, 480, new Rect(245, 190, 395, 290)), 0, Step.DETECTED, MOVE_CLOSER},
                {frame(640, 480, new Rect(3, 28, 637, 452)), 0, Step.DETECTED, MOVE_AWAY},
                {frame(640, 480, BIG), 0, Step.DETECTED, HOLD_STEADY},
        };
        for (Object[] c : cases) {
            CardDetectResult r = feed(cd, (Bitmap) c[0], (Integer) c[1]);
            assertEquals(c[3], r.getInstruction());
            assertEquals(c[2], r.getStep());
        }

        // a frame that carries no image is skipped and still released
        boolean[] closed = {false};
        // This frame has no image and reports rotation 0; the test only requires that close is
        // called.
        cd.processImageProxy(new ImageProxy() {
            public Image getImage() { return null; }
            public ImageInfo getImageInfo() { return () -> 0; }
            public int getWidth() { return 640; }
            public int getHeight() { return 480; }
            public void close() { closed[0] = true; }
        }, handler);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed[0]);
    }

    @Test
    public void capturesSteadyCardFromCameraFrames() throws Exception {
        // All checks are off, so only the steady hold decides when a frame becomes postable.
        CardDetect cd = detect(false, false, false);
        Bitmap upright = frame(640, 480, BIG);
        // 10 fps: 750 ms pass at frame 9, the 20-box window is full at frame 20
        holds(cd, upright, 0, 100, 19);
        // Frame 20 comes 1900 ms after the first and is the first postable one.
        CardDetectResult r = feed(cd, upright, 0);
        assertPostable(r, BIG);
        assertNull(r.getDistanceImage());
        // Without enhanced extraction the barcode text is empty rather than null, and without the
        // distance check there is no distance image.
        assertEquals("", r.getBarcodeText());

        // reset: a 40 fps camera with its sensor at 90 degrees fills the window at 475 ms, yet
        // must hold steady for 750 ms
        cd.reset();
        // 30 holds at 25 ms apart, then the 31st frame arrives 30 × 25 = 750 ms after the first
        // and is postable.
        holds(cd, upright, 90, 25, 30);
        assertPostable(feed(cd, upright, 90, 25), BIG);
    }

    @Test
    public void distanceCheckKeepsFarFrameBeforeCapture() throws Exception {
        CardDetect cd = detect(true, false, false);
        Rect far = new Rect(60, 60, 324, 236); // 15% of the frame
        // With the distance check on, the detector first wants a smaller card: at 312x208 (21%) it
        // still says MOVE_AWAY, while the 15% card below is held steady.
        assertEquals(MOVE_AWAY, feed(cd, frame(640, 480, new Rect(164, 136, 476, 344)), 0).getInstruction()); // 21%
        Bitmap farFrame = frame(640, 480, far);
        holds(cd, farFrame, 0, 100, 19);
        // Once 20 far frames have been held, the detector asks for the card to come closer.
        assertEquals(MOVE_CLOSER, feed(cd, farFrame, 0).getInstruction());
        Bitmap near = frame(640, 480, BIG);
        // 18 holds plus the postable frame make 19 near frames, so one far box is still left in
        // the 20-box window.
        holds(cd, near, 0, 100, 18); // the window's last far box is then a tolerated outlier
        CardDetectResult r = feed(cd, near, 0);
        assertPostable(r, BIG);
        Bitmap distance = decode(r.getDistanceImage());
        // The distance image is the whole 640x480 far frame, not a crop. It is light inside the
        // far card at (70, 226) and dark at (520, 370), where only the near card would have been.
        assertEquals(640, distance.getWidth());
        assertEquals(480, distance.getHeight());
        assertTrue(bright(distance, far.left + 10, far.bottom - 10));
        assertFalse(bright(distance, BIG.right - 10, BIG.bottom - 10));
    }

    @Test
    public void enhancedExtractionReadsPdf417OnCard() throws Exception {
        CardDetect cd = detect(false, true, false);
        Rect card = new Rect(80, 60, 560, 380);
        Bitmap upright = frame(640, 480, card);
        BitMatrix code = new PDF417Writer().encode("DL 12345678 DOE JOHN", BarcodeFormat.PDF_417, 400, 150);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // The code is copied pixel by pixel into the card, starting 30 px right of and 160
                // px below its corner.
                if (code.get(x, y)) upright.setPixel(card.left + 30 + x, card.top + 160 + y, Color.BLACK);
            }
        }
        CardDetectResult r;
        int frames = 0;
        // The number of frames before capture is only bounded here, at fewer than 20 non-postable
        // frames, not fixed.
        while ((r = feed(cd, upright, 0)).getStep() != Step.POSTABLE) {
            assertTrue(++frames < 20);
        }
        assertPostable(r, card);
        assertEquals("DL 12345678 DOE JOHN", r.getBarcodeText());
    }

    @Test
    public void trackerOverlayShowsDetectedBox() throws Exception {
        CardDetect cd = detect(false, false, false);
        // The tracker maps 640x480 frames at rotation 0 and draws through the overlay's callback
        // onto a 320x240 canvas, half the frame's scale.
        MultiBoxTracker tracker = new MultiBoxTracker(RuntimeEnvironment.getApplication());
        tracker.setFrameConfiguration(640, 480, 0);
        OverlayView overlay = new OverlayView(RuntimeEnvironment.getApplication(), null);
        overlay.addCallback(tracker::draw);
        Bitmap canvas = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);

        cd.processImage(frame(640, 480, BIG), tracker, overlay, handler);
        shadowOf(Looper.getMainLooper()).idle();
        overlay.draw(new Canvas(canvas));
        // The point (55, 120) on the box's left edge is red, while the interior at (160, 120)
        // stays transparent, so only an outline is drawn.
        assertEquals(Color.RED, canvas.getPixel(BIG.left / 2, BIG.centerY() / 2)); // left edge, scaled by half
        assertEquals(0, canvas.getPixel(BIG.centerX() / 2, BIG.centerY() / 2));

        // A frame without a card clears the box: after erasing and redrawing, the same edge point
        // is transparent.
        cd.processImage(frame(640, 480), tracker, overlay, handler);
        shadowOf(Looper.getMainLooper()).idle();
        canvas.eraseColor(0);
        overlay.draw(new Canvas(canvas));
        assertEquals(0, canvas.getPixel(BIG.left / 2, BIG.centerY() / 2));
    }

    @Test
    public void missingAssetsFailConstruction() {
        // The system assets do not have the detector's files, so the constructor itself throws.
        assertThrows(VouchedAssetsMissingException.class, () -> new CardDetect(Resources.getSystem().getAssets(),
                CardDetectOptions.defaultOptions(), results::add));
    }
}
