/*
 * Tests BarcodeDetect and FrontBarcodeDetect on synthetic pictures. drawCode renders a PDF417
 * symbol with ZXing, frame paints white cards on a dark 640x480 background, and scan hands one
 * frame to a fresh BarcodeDetect, drains the main looper and requires both a closed frame and
 * exactly one result. The cases are a readable code whose card comes back cropped; null for no
 * card, two cards or a card without a code; null and a close callback when the assets are missing;
 * and FrontBarcodeDetect, which works on bitmaps and answers without the looper.
 */
package id.vouched.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.camera.CameraFrameSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeDetectTest {
    /**
     * The text encoded into every drawn code; a successful read must return it unchanged.
     */
    private static final String TEXT = "DAQD1234567 DCSDOE DACJANE";
    private final List<BarcodeResult> results = new ArrayList<>();
    /**
     * The detector posts its result through this handler, so scan must idle the main looper before
     * it reads results.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Draws a PDF417 code of text, 2 px modules; its ink starts at (x + 60, y + 60). */
    private static void drawCode(Canvas c, String text, int x, int y) throws Exception {
        // ZXing's PDF417Writer adds a white margin of 30 modules; at 2 px per module that margin
        // accounts for the 60 px offset of the ink.
        BitMatrix m = new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 1, 1);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (int j = 0; j < m.getHeight(); j++) {
            for (int i = 0; i < m.getWidth(); i++) {
                if (m.get(i, j)) {
                    // Each set cell becomes a 2x2 black square. Unset cells, margin included, are
                    // not painted, so the margin does not cover the card or the background.
                    c.drawRect(x + 2 * i, y + 2 * j, x + 2 * i + 2, y + 2 * j + 2, black);
                }
            }
        }
    }

    /** A 640x480 dark frame with the given white cards (left, top, width, height), the first with a code. */
    private static Bitmap frame(boolean code, int[]... cards) throws Exception {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(30, 30, 30));
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        for (int[] r : cards) {
            c.drawRect(r[0], r[1], r[0] + r[2], r[1] + r[3], white);
        }
        if (code) {
            // The code's origin lies 40 px left of and 20 px above the card. Its ink therefore
            // starts 20 px right of and 40 px below the card's corner (60 − 40, 60 − 20), inside
            // the card.
            drawCode(c, TEXT, cards[0][0] - 40, cards[0][1] - 20);
        }
        return b;
    }

    private BarcodeResult scan(Bitmap upright, int rotation) {
        // Cleared first, so index 0 is this scan's result.
        results.clear();
        CameraFrameSource.Frame f = CameraFrameSource.frame(upright, rotation);
        // A new detector for each scan keeps one case's state out of the next. results::add also
        // records a null result.
        new BarcodeDetect(RuntimeEnvironment.getApplication().getAssets(), results::add).findBarcode(f, handler);
        shadowOf(Looper.getMainLooper()).idle();
        // The frame must be released whether or not a code was found.
        assertTrue("proxy closed", f.isClosed());
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void cardWithCodeGivesTextAndCrop() throws Exception {
        // The card is drawn upright and sent with rotation 90. The crop must still be about
        // 400x260, within 8 px, so the card comes back in its upright size.
        BarcodeResult r = scan(frame(true, new int[]{120, 110, 400, 260}), 90);
        assertNotNull(r);
        assertEquals(TEXT, r.getValue());
        byte[] jpeg = Base64.decode(r.getImage(), Base64.DEFAULT);
        Bitmap crop = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(crop);
        assertEquals(400, crop.getWidth(), 8);
        assertEquals(260, crop.getHeight(), 8);
    }

    @Test
    public void noIdTwoIdsOrNoCodeGiveNull() throws Exception {
        // Three ways to get null: an empty frame, two cards side by side with the code only on the
        // first, and a single card without a code.
        assertNull("no card", scan(frame(false), 0));
        assertNull("two cards", scan(frame(true, new int[]{10, 120, 300, 240}, new int[]{330, 120, 300, 240}), 0));
        assertNull("no code", scan(frame(false, new int[]{120, 110, 400, 260}), 0));
    }

    @Test
    public void missingAssetsGiveNullAndClose() throws Exception {
        boolean[] closed = {false};
        // The system asset manager does not have the SDK's files. This call takes the bitmap
        // directly with a callback that must run, and the single result must be null.
        new BarcodeDetect(Resources.getSystem().getAssets(), results::add)
                .findBarcode(frame(true, new int[]{120, 110, 400, 260}), handler, unused -> closed[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed[0]);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void frontDetectNeedsExactlyOneCode() throws Exception {
        // The asserts follow the calls directly, with no looper idle, so FrontBarcodeDetect must
        // report before each findBarcode call returns.
        FrontBarcodeDetect detect = new FrontBarcodeDetect(results::add);
        Bitmap one = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(one);
        c.drawColor(Color.WHITE);
        drawCode(c, TEXT, 10, 10);
        Bitmap none = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
        none.eraseColor(Color.WHITE);
        // A copy of the one-code picture with a second code drawn 190 px lower, so exactly two
        // codes are present.
        Bitmap two = one.copy(Bitmap.Config.ARGB_8888, true);
        drawCode(new Canvas(two), "SECOND CODE 42", 10, 200);
        detect.findBarcode(one);
        detect.findBarcode(none);
        detect.findBarcode(two);
        // A null bitmap must still give one null result instead of throwing.
        detect.findBarcode(null);
        assertEquals(4, results.size());
        assertEquals(TEXT, results.get(0).getValue());
        // Front detection reports only the text, with no image.
        assertNull(results.get(0).getImage());
        assertNull(results.get(1));
        assertNull(results.get(2));
        assertNull(results.get(3));
    }
}
