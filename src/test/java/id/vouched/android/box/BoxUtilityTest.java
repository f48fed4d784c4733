/*
 * Checks BoxUtility's steadiness test over a window of recent detected boxes, together with its
 * sliding-window upkeep, its big and small area thresholds, and its pixel-to-normalised
 * conversion. Boxes are built synthetically as fixed-size squares around chosen centres, jittered
 * about (0.5, 0.5), with optional outliers. The expected results, traced in the comments below,
 * pin down how fps sets the window length and the tolerance, and how many outliers are accepted.
 */
package id.vouched.android.box;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxUtilityTest {

    /**
     * A 0.2 by 0.2 box whose first two arguments are the centre moved back by 0.1 on each axis, so
     * its centre is (cx, cy).
     */
    private static DetectedBox box(float cx, float cy) {
        return new DetectedBox(cx - 0.1f, cy - 0.1f, 0.2f, 0.2f);
    }

    /** n boxes whose centres alternate dx/dy either side of (0.5, 0.5); an outlier index moves 5% right. */
    private static LinkedList<DetectedBox> boxes(int n, float dx, float dy, int... outliers) {
        LinkedList<DetectedBox> list = new LinkedList<>();
        for (int i = 0; i < n; i++) {
            // Even indices go +d and odd ones go −d, so for even n the average centre is exactly
            // (0.5, 0.5) and every box is d away from it.
            float s = i % 2 == 0 ? 1 : -1;
            list.add(box(0.5f + s * dx, 0.5f + s * dy));
        }
        for (int i : outliers) {
            // An outlier's centre x of 0.525 is 2.5% to the right of 0.5.
            list.set(i, box(0.525f, 0.5f));
        }
        return list;
    }

    @Test
    public void steadinessWindowToleranceAndOutliers() {
        // window = fps clamped to 5..20
        assertFalse(BoxUtility.foundSteadyBox(boxes(4, 0, 0), 3));
        assertTrue(BoxUtility.foundSteadyBox(boxes(5, 0, 0), 3));
        // The fps is truncated rather than rounded: 12.7 fps needs 12 boxes, so 11 are not enough.
        assertFalse(BoxUtility.foundSteadyBox(boxes(11, 0, 0), 12.7f));
        assertTrue(BoxUtility.foundSteadyBox(boxes(12, 0, 0), 12.7f));
        assertFalse(BoxUtility.foundSteadyBox(boxes(19, 0, 0), 60));
        assertTrue(BoxUtility.foundSteadyBox(boxes(20, 0, 0), 60));
        // 2.5% off the average: too much at 10 fps (2%), fine above (3%), on either axis
        assertFalse(BoxUtility.foundSteadyBox(boxes(10, 0.0125f, 0), 10));
        // Just over 10 fps already gives the wider 3% tolerance, so the step between 2% and 3%
        // comes right after 10 fps.
        assertTrue(BoxUtility.foundSteadyBox(boxes(10, 0.0125f, 0), 10.5f));
        assertFalse(BoxUtility.foundSteadyBox(boxes(10, 0, 0.0125f), 10));
        assertTrue(BoxUtility.foundSteadyBox(boxes(10, 0, 0.0125f), 10.5f));
        // one outlier: tolerated with a window over 5 unless it is among the last two
        assertTrue(BoxUtility.foundSteadyBox(boxes(10, 0, 0, 0), 10));
        assertTrue(BoxUtility.foundSteadyBox(boxes(6, 0, 0, 3), 6));
        assertFalse(BoxUtility.foundSteadyBox(boxes(10, 0, 0, 8), 10));
        assertFalse(BoxUtility.foundSteadyBox(boxes(10, 0, 0, 9), 10));
        assertFalse(BoxUtility.foundSteadyBox(boxes(10, 0, 0, 0, 1), 10));
        assertFalse(BoxUtility.foundSteadyBox(boxes(5, 0, 0, 0), 5));
    }

    @Test
    public void addBoxesKeepsSlidingWindow() {
        LinkedList<DetectedBox> list = new LinkedList<>();
        LinkedList<DetectedBox> added = boxes(25, 0, 0);
        for (DetectedBox b : added) {
            // At 60 fps the window is 20 boxes, so adding 25 drops the oldest five.
            BoxUtility.addBoxes(list, b, 60);
        }
        assertEquals(20, list.size());
        // assertSame shows that the box objects are kept rather than copied, with the sixth added
        // box now first.
        assertSame(added.get(5), list.getFirst());
        assertSame(added.getLast(), list.getLast());
    }

    @Test
    public void bigAndSmallThresholdsAndCorner() {
        // Area 0.5 × 0.5 = 0.25 counts as both big and small, so both comparisons include
        // equality. 0.49 × 0.5 = 0.245 is only small, and 0.51 × 0.5 = 0.255 is only big.
        DetectedBox quarter = new DetectedBox(0, 1, 0.5f, 0.5f);
        assertTrue(BoxUtility.isBigBox(quarter, 0.25f));
        assertTrue(BoxUtility.isSmallBox(quarter, 0.25f));
        assertFalse(BoxUtility.isBigBox(new DetectedBox(0.2f, 0.2f, 0.49f, 0.5f), 0.25f));
        assertTrue(BoxUtility.isSmallBox(new DetectedBox(0.2f, 0.2f, 0.49f, 0.5f), 0.25f));
        assertTrue(BoxUtility.isBigBox(new DetectedBox(0.2f, 0.2f, 0.51f, 0.5f), 0.25f));
        assertFalse(BoxUtility.isSmallBox(new DetectedBox(0.2f, 0.2f, 0.51f, 0.5f), 0.25f));
        // A position just outside 0..1 on either axis makes a box neither big nor small, and so
        // does null.
        float[][] corners = {{-0.01f, 0.2f}, {1.01f, 0.2f}, {0.2f, -0.01f}, {0.2f, 1.01f}};
        for (float[] c : corners) {
            DetectedBox b = new DetectedBox(c[0], c[1], 0.5f, 0.5f);
            assertFalse(BoxUtility.isBigBox(b, 0.25f));
            assertFalse(BoxUtility.isSmallBox(b, 0.25f));
        }
        assertFalse(BoxUtility.isBigBox(null, 0.25f));
        assertFalse(BoxUtility.isSmallBox(null, 0.25f));
    }

    @Test
    public void pixelBoxShakingNearTopLeftIsNotSteady() {
        Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        LinkedList<DetectedBox> sideways = new LinkedList<>();
        LinkedList<DetectedBox> upDown = new LinkedList<>();
        for (int i = 0; i < 10; i++) {
            // d swings 0, 10, 0, 10 pixels between frames.
            int d = i % 2 * 10;
            sideways.add(BoxUtility.toDetectedBox(frame, new RectF(20 + d, 140, 320 + d, 340)));
            upDown.add(BoxUtility.toDetectedBox(frame, new RectF(170, 20 + d, 470, 220 + d)));
        }
        // The same 10 px swing counts as a larger share of the average position when the box is
        // near the top-left corner, so at 10 fps it exceeds the tolerance on either axis.
        assertFalse(BoxUtility.foundSteadyBox(sideways, 10));
        assertFalse(BoxUtility.foundSteadyBox(upDown, 10));
        // the same shake far from the top-left corner is within tolerance
        LinkedList<DetectedBox> still = new LinkedList<>();
        for (int i = 0; i < 10; i++) {
            int d = i % 2 * 10;
            still.add(BoxUtility.toDetectedBox(frame, new RectF(300 + d, 240 + d, 600 + d, 440 + d)));
        }
        assertTrue(BoxUtility.foundSteadyBox(still, 10));
    }
}
