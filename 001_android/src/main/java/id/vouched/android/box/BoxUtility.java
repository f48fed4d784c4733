/*
 * Judges, from a window of boxes in frame-normalized coordinates, whether the subject is held
 * steady, and whether a single box is big or small enough. Callers grow the window with addBoxes
 * and test it with foundSteadyBox; both size the window from the frame rate through calcSteadyNum,
 * so they agree on its length. The toDetectedBox overloads turn face landmarks or a pixel
 * rectangle into such normalized boxes. The size checks compare box area with a threshold and
 * reject boxes whose top-left corner lies outside the unit square.
 */
package id.vouched.android.box;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.mlkit.vision.face.FaceLandmark;

import java.util.LinkedList;
import java.util.List;

import java9.util.stream.Collectors;
import java9.util.stream.StreamSupport;

public class BoxUtility {

    /**
     * The window holds 5 to 20 boxes, depending on fps; centers may stray by 2% at up to 10 fps
     * and by 3% above that.
     */
    private static final float STEADY_FPS_MIN = 5;
    private static final float STEADY_FPS_MAX = 20;
    private static final float STEADY_THRESHOLD_TIGHT_POS = 0.02f;
    private static final float STEADY_THRESHOLD_POS = 0.03f;
    private static final float STEADY_THRESHOLD_POS_FPS = 10f;

    public static boolean foundSteadyBox(List<DetectedBox> boxes, float fps) {

        int steadyNum = calcSteadyNum(fps);

        final int size = boxes.size();
        // Until the window is full, the result is never steady.
        if (size < steadyNum) {
            return false;
        }

        // get averages of the boxes
        final PositionsTotal positionsTotal = StreamSupport.stream(boxes).reduce(new PositionsTotal(),
                ((total, box) ->  {
                    total.x += box.x + box.width / 2;
                    total.y += box.y + box.height / 2;
                    return total;
                }), ((total1, total2) -> total1));
        float avgPosX = positionsTotal.x / size;
        float avgPosY = positionsTotal.y / size;

        // determine threshold
        float steadyPos = toSteadyPos(fps);

        // percent value ( min value / max value )
        int[] currentIndex = {0};
        List<BoxStats> unsteadyBoxes = StreamSupport.stream(boxes).
                map(box -> {
                    float middleX = box.x + box.width / 2f;
                    float middleY = box.y + box.height / 2f;
                    // The smaller value is divided by the larger, so the ratio is at most 1.
                    // Example: average 0.5 and center 0.52 give 0.9615, a deviation of 0.0385,
                    // which fails at 0.03. If both values are 0 the ratio is NaN, the comparison
                    // is false, and that axis passes.
                    float percentX = middleX > avgPosX ? avgPosX / middleX : middleX / avgPosX;
                    float percentY = middleY > avgPosY ? avgPosY / middleY : middleY / avgPosY;
                    boolean notPassX = 1 - percentX > steadyPos;
                    boolean notPassY = 1 - percentY > steadyPos;
                    BoxStats boxStat = new BoxStats(middleX, middleY, percentX, percentY, notPassX, notPassY, currentIndex[0]);
                    currentIndex[0]++;
                    return boxStat;
                }).filter(boxStats -> boxStats.notPassX || boxStats.notPassY)
                .collect(Collectors.toList());
        long unsteadyCount = unsteadyBoxes.size();
        if(unsteadyCount == 0) {
            return true;
        } else if (steadyNum > STEADY_FPS_MIN && unsteadyCount == 1) {
            int unsteadyBoxIndex = unsteadyBoxes.get(0).index;
            return unsteadyBoxIndex != size - 1 && unsteadyBoxIndex != size - 2;
        } else {
            return false;
        }
    }

    public static DetectedBox toDetectedBox(FaceLandmark leftEye, FaceLandmark rightEye, FaceLandmark nose, int height, int width) {
        // NaN marks a side that no landmark has set yet.
        Boundary result = new Boundary(Float.NaN, Float.NaN, Float.NaN, Float.NaN);
        result = toBoundaryFromPoints(leftEye, result, height, width);
        result = toBoundaryFromPoints(rightEye, result, height, width);
        result = toBoundaryFromPoints(nose, result, height, width);

        // eyes and nose should be visible
        // need at least 2 eyes and nose for a face
        if (!(Float.isNaN(result.left)) &&
                !(Float.isNaN(result.right)) &&
                !(Float.isNaN(result.top)) &&
                !(Float.isNaN(result.bottom))) {

            // calculate height and width if all points are in frame
            float boxHeight = result.bottom - result.top;
            float boxWidth = result.right - result.left;
            // The constructor takes height before width.
            return new DetectedBox(result.left, result.top, boxHeight, boxWidth);
        } else {
            return null;
        }
    }

    /**
     * Divides the pixel rectangle by the bitmap size; e.g. left 100 and width 200 on a 400-wide
     * bitmap give x 0.25 and width 0.5.
     */
    public static DetectedBox toDetectedBox(Bitmap croppedBitmap, RectF location) {
        return new DetectedBox(
                location.left / croppedBitmap.getWidth(),
                location.top / croppedBitmap.getHeight(),
                location.height() / croppedBitmap.getHeight(),
                location.width() / croppedBitmap.getWidth());
    }

    public static void addBoxes(LinkedList<DetectedBox> boxes, DetectedBox box, float fps) {
        int steadyNum = calcSteadyNum(fps);
        // Only one box is removed per call, so at a constant fps the list stays at steadyNum, and
        // a list already longer than the window keeps its length.
        if (boxes.size() >= steadyNum) {
            boxes.removeFirst();
        }
        boxes.add(box);
    }

    /**
     * Example: width 0.5 and height 0.6 give area 0.3, which is big against a threshold of 0.25 if
     * x and y lie within 0 to 1.
     */
    public static boolean isBigBox(DetectedBox box, float bigObjectThreshold) {
        if (box == null) {
            return false;
        }
        return toBigBox(box, bigObjectThreshold) != null;
    }

    private static DetectedBox toBigBox(DetectedBox box, float boxSizeThreshold) {
        return toBigBox(box, boxSizeThreshold, null);
    }

    /**
     * Called with a null current box, only the area and corner checks apply.
     */
    private static DetectedBox toBigBox(DetectedBox box, float boxSizeThreshold, DetectedBox currentBigBox) {
        float size = box.width * box.height;
        if (size < boxSizeThreshold) {
            return currentBigBox;
        }
        if (currentBigBox != null && currentBigBox.width * currentBigBox.height > size) {
            return currentBigBox;
        }
        if (box.x < 0 || box.y < 0 || box.x > 1 || box.y > 1) {
            return currentBigBox;
        }
        return box;
    }

    public static boolean isSmallBox(DetectedBox box, float smallObjectThreshold) {
        if (box == null) {
            return false;
        }
        return toSmallBox(box, smallObjectThreshold) != null;
    }

    private static DetectedBox toSmallBox(DetectedBox box, float boxSizeThreshold) {
        return toSmallBox(box, boxSizeThreshold, null);
    }

    private static DetectedBox toSmallBox(DetectedBox box, float boxSizeThreshold, DetectedBox currentSmallBox) {
        float size = box.width * box.height;
        // Area equal to the threshold counts as small and also, in toBigBox, as big.
        if (size > boxSizeThreshold) {
            return currentSmallBox;
        }
        if (currentSmallBox != null && currentSmallBox.width * currentSmallBox.height < size) {
            return currentSmallBox;
        }

        if (box.x < 0 || box.y < 0 || box.x > 1 || box.y > 1) {
            return currentSmallBox;
        }

        return box;
    }

    /**
     * Widens result in place to include the landmark and returns the same object; a null landmark
     * leaves it unchanged.
     */
    private static Boundary toBoundaryFromPoints(FaceLandmark faceLandmark, Boundary result, int height, int width) {
        if (faceLandmark == null) {
            return result;
        }
        PointF position = faceLandmark.getPosition();
        // normalize to the frame size
        float x = position.x / width;
        float y = position.y / height;

        if (Float.isNaN(result.left) || x < result.left) {
            result.left = x;
        }
        if (Float.isNaN(result.top) || y < result.top) {
            result.top = y;
        }
        if (Float.isNaN(result.bottom) || y > result.bottom) {
            result.bottom = y;
        }
        if (Float.isNaN(result.right) || x > result.right) {
            result.right = x;
        }
        return result;
    }

    private static float toSteadyPos(float fps) {
        // A higher frame rate gets the looser threshold.
        return fps > STEADY_THRESHOLD_POS_FPS ? STEADY_THRESHOLD_POS : STEADY_THRESHOLD_TIGHT_POS;
    }

    private static int calcSteadyNum(float fps) {
        // smaller frame rate will have less number of frames to compare
        float steadyNum = Math.max(fps, STEADY_FPS_MIN); // at least 5
        steadyNum = Math.min(steadyNum, STEADY_FPS_MAX); // at most 20
        // The value is truncated, e.g. 30 gives 20, 3 gives 5 and 12.7 gives 12.
        return (int)steadyNum;
    }

}
