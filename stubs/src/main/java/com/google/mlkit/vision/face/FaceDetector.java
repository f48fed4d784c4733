// Stand-in for ML Kit's com.google.mlkit.vision.face.FaceDetector (not served here). No served
// package finds faces, so this one reads faces drawn by a plain convention of coloured marks.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.common.internal.ImageConvertUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds faces in the upright image (ImageConvertUtils) drawn as solid marks of pure colours on any
 * other background:
 * <ul>
 * <li>a pixel belongs to a mark colour, blue #0000FF (nose base), red #FF0000 (eye), yellow
 * #FFFF00 (upper lip) or magenta #FF00FF (lower lip), when that is its nearest of the four and
 * its RGB distance to it is at most 80. A pure colour comes back from a camera frame within 1; a
 * pixel at a mark's edge whose 2x2 colour block mixes with its neighbour may drop out, but never
 * turns into another mark colour unless the background is within 130 of a mark colour;</li>
 * <li>a mark is a 4-connected blob of pixels of one colour, of at least 4 pixels (smaller ones are
 * ignored);</li>
 * <li>each blue mark is one face. Its eyes are the two red marks whose centres are nearest its
 * centre, LEFT_EYE the one at smaller x (with a single red mark, it is the left eye when left of
 * the nose, else the right); its lips are the nearest yellow and the nearest magenta mark;</li>
 * <li>LANDMARK_MODE_ALL: NOSE_BASE, LEFT_EYE and RIGHT_EYE at the marks' centres (the mean of
 * their pixels, a pixel (x, y) spanning x..x+1 and y..y+1, so a mark filling Rect(l, t, r, b) is
 * centred at ((l + r) / 2, (t + b) / 2)); otherwise getLandmark gives null;</li>
 * <li>CLASSIFICATION_MODE_ALL: each eye's open probability is its mark's height over its width,
 * capped at 1 (a round eye is open, a flat one shut); otherwise, or without that eye, null;</li>
 * <li>CONTOUR_MODE_ALL: UPPER_LIP_TOP (11 points) and UPPER_LIP_BOTTOM (9) along the yellow
 * mark's top and bottom edges, LOWER_LIP_TOP (9) and LOWER_LIP_BOTTOM (9) along the magenta
 * mark's; the points are evenly spaced from the mark's first column centre to its last, each at
 * that column's top edge (its first row y) or bottom edge (its last row y + 1); otherwise
 * getAllContours() is empty.</li>
 * </ul>
 * Positions are in upright-image pixels. Options for speed and minimum face size are ignored.
 * process() runs the detection at once and returns a completed Task, which fails with an
 * MlKitException when the image cannot be read or the detector is closed.
 */
public class FaceDetector {
    private static final int NOSE = 1;
    private static final int EYE = 2;
    private static final int UPPER_LIP = 3;
    private static final int LOWER_LIP = 4;
    /** Indexed by mark class. */
    private static final int[] MARK_COLOURS = {0, 0x0000FF, 0xFF0000, 0xFFFF00, 0xFF00FF};
    private static final int MAX_DISTANCE = 80;
    private static final int MIN_BLOB_PIXELS = 4;

    private final FaceDetectorOptions options;
    private boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new MlKitException("This detector is already closed!",
                    MlKitException.UNAVAILABLE));
        }
        Bitmap upright;
        try {
            upright = ImageConvertUtils.getInstance().convertToUpRightBitmap(image);
        } catch (MlKitException e) {
            return Tasks.forException(e);
        }
        int w = upright.getWidth();
        int h = upright.getHeight();
        int[] pixels = new int[w * h];
        upright.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] classes = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            classes[i] = classify(pixels[i]);
        }

        // One pass: a flood fill from each unlabelled mark pixel labels its whole blob.
        int[] labels = new int[w * h];
        int[] stack = new int[w * h];
        List<Blob> blobs = new ArrayList<>();
        int nextLabel = 1;
        for (int start = 0; start < pixels.length; start++) {
            if (classes[start] == 0 || labels[start] != 0) {
                continue;
            }
            Blob blob = new Blob(classes[start], nextLabel++);
            int top = 0;
            stack[top++] = start;
            labels[start] = blob.label;
            while (top > 0) {
                int p = stack[--top];
                int x = p % w;
                int y = p / w;
                blob.add(x, y);
                if (x > 0) top = visit(p - 1, blob, classes, labels, stack, top);
                if (x < w - 1) top = visit(p + 1, blob, classes, labels, stack, top);
                if (y > 0) top = visit(p - w, blob, classes, labels, stack, top);
                if (y < h - 1) top = visit(p + w, blob, classes, labels, stack, top);
            }
            if (blob.count >= MIN_BLOB_PIXELS) {
                blobs.add(blob);
            }
        }

        List<Face> faces = new ArrayList<>();
        for (Blob nose : blobs) {
            if (nose.colour != NOSE) {
                continue;
            }
            List<Blob> eyes = nearest(blobs, EYE, nose, 2);
            Blob leftEye = null;
            Blob rightEye = null;
            if (eyes.size() == 2) {
                boolean firstIsLeft = eyes.get(0).centre().x < eyes.get(1).centre().x;
                leftEye = eyes.get(firstIsLeft ? 0 : 1);
                rightEye = eyes.get(firstIsLeft ? 1 : 0);
            } else if (eyes.size() == 1) {
                if (eyes.get(0).centre().x < nose.centre().x) {
                    leftEye = eyes.get(0);
                } else {
                    rightEye = eyes.get(0);
                }
            }

            List<FaceLandmark> landmarks = new ArrayList<>();
            if (options.getLandmarkMode() == FaceDetectorOptions.LANDMARK_MODE_ALL) {
                landmarks.add(new FaceLandmark(FaceLandmark.NOSE_BASE, nose.centre()));
                if (leftEye != null) {
                    landmarks.add(new FaceLandmark(FaceLandmark.LEFT_EYE, leftEye.centre()));
                }
                if (rightEye != null) {
                    landmarks.add(new FaceLandmark(FaceLandmark.RIGHT_EYE, rightEye.centre()));
                }
            }

            List<FaceContour> contours = new ArrayList<>();
            if (options.getContourMode() == FaceDetectorOptions.CONTOUR_MODE_ALL) {
                for (Blob lip : nearest(blobs, UPPER_LIP, nose, 1)) {
                    contours.add(new FaceContour(FaceContour.UPPER_LIP_TOP, edge(lip, labels, w, 11, true)));
                    contours.add(new FaceContour(FaceContour.UPPER_LIP_BOTTOM, edge(lip, labels, w, 9, false)));
                }
                for (Blob lip : nearest(blobs, LOWER_LIP, nose, 1)) {
                    contours.add(new FaceContour(FaceContour.LOWER_LIP_TOP, edge(lip, labels, w, 9, true)));
                    contours.add(new FaceContour(FaceContour.LOWER_LIP_BOTTOM, edge(lip, labels, w, 9, false)));
                }
            }

            boolean classify = options.getClassificationMode() == FaceDetectorOptions.CLASSIFICATION_MODE_ALL;
            faces.add(new Face(landmarks, contours,
                    classify && leftEye != null ? leftEye.openness() : null,
                    classify && rightEye != null ? rightEye.openness() : null));
        }
        return Tasks.forResult(faces);
    }

    /**
     * After close(), process() fails.
     */
    public void close() {
        closed = true;
    }

    /**
     * The mark class of a pixel: the nearest mark colour within MAX_DISTANCE, or 0.
     */
    private static byte classify(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        byte best = 0;
        int bestDistance = MAX_DISTANCE * MAX_DISTANCE;
        for (byte c = 1; c < MARK_COLOURS.length; c++) {
            int dr = r - ((MARK_COLOURS[c] >> 16) & 0xFF);
            int dg = g - ((MARK_COLOURS[c] >> 8) & 0xFF);
            int db = b - (MARK_COLOURS[c] & 0xFF);
            int distance = dr * dr + dg * dg + db * db;
            if (distance <= bestDistance) {
                best = c;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static int visit(int p, Blob blob, byte[] classes, int[] labels, int[] stack, int top) {
        if (classes[p] == blob.colour && labels[p] == 0) {
            labels[p] = blob.label;
            stack[top++] = p;
        }
        return top;
    }

    /**
     * Up to n blobs of the colour, nearest first by centre distance to the given blob.
     */
    private static List<Blob> nearest(List<Blob> blobs, int colour, Blob from, int n) {
        List<Blob> found = new ArrayList<>();
        for (Blob blob : blobs) {
            if (blob.colour == colour) {
                found.add(blob);
            }
        }
        PointF c = from.centre();
        Collections.sort(found, (a, b) -> Float.compare(
                distanceSquared(a.centre(), c), distanceSquared(b.centre(), c)));
        return found.subList(0, Math.min(n, found.size()));
    }

    private static float distanceSquared(PointF a, PointF b) {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }

    /**
     * n points evenly spaced across the blob's columns, on its top or bottom edge.
     */
    private static List<PointF> edge(Blob blob, int[] labels, int w, int n, boolean top) {
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            float x = blob.minX + (blob.maxX - blob.minX) * i / (float) (n - 1);
            int column = Math.round(x);
            int y = top ? blob.minY : blob.maxY;
            for (int row = blob.minY; row <= blob.maxY; row++) {
                if (labels[row * w + column] == blob.label) {
                    y = row;
                    if (top) {
                        break;
                    }
                }
            }
            points.add(new PointF(x + 0.5f, top ? y : y + 1));
        }
        return points;
    }

    private static final class Blob {
        final int colour;
        final int label;
        int count;
        long sumX;
        long sumY;
        int minX = Integer.MAX_VALUE;
        int maxX = -1;
        int minY = Integer.MAX_VALUE;
        int maxY = -1;

        Blob(int colour, int label) {
            this.colour = colour;
            this.label = label;
        }

        void add(int x, int y) {
            count++;
            sumX += x;
            sumY += y;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        PointF centre() {
            return new PointF(sumX / (float) count + 0.5f, sumY / (float) count + 0.5f);
        }

        Float openness() {
            return Math.min(1f, (maxY - minY + 1) / (float) (maxX - minX + 1));
        }
    }
}
