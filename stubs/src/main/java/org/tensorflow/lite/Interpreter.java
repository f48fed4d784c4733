/*
 * Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (served only as an Android AAR whose
 * native library cannot load on this JVM). It ignores the model bytes and runs a fixed SSD-style
 * card detector on the input pixels instead:
 * - input 0: a ByteBuffer of RGB pixels of a square input, float32 (-1..1, as (v - 127.5) / 127.5)
 *   when its capacity is size*size*12 and every value lies in -1..1, else one unsigned byte per
 *   channel (size*size*3);
 * - the background is the median luminance (0..1) of the input's border pixels; every 8-connected
 *   region of pixels more than 0.25 brighter than that is one detection, unless the region holds
 *   fewer than 1% of the input's pixels;
 * - its box is the region's bounds as (top, left, bottom, right) in 0..1 (edges of the outermost
 *   pixels), its class 0, and its score the share of the box covered by the region's row spans
 *   (each row from the region's first to its last pixel), so a filled card with print on it scores
 *   near 1 and a thin diagonal stroke scores low;
 * - outputs: 0 float[1][N][4] locations, 1 float[1][N] classes, 2 float[1][N] scores, 3 float[1]
 *   count; detections in descending score order, at most N (the length of the output arrays).
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class Interpreter {
    private static final float BRIGHTER_BY = 0.25f;
    private static final float MIN_REGION_SHARE = 0.01f;

    public Interpreter(ByteBuffer byteBuffer) {
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer input = (ByteBuffer) inputs[0];
        float[] luma = luminance(input);
        int size = (int) Math.round(Math.sqrt(luma.length));

        float[] border = new float[4 * size - 4];
        int k = 0;
        for (int i = 0; i < size; i++) {
            border[k++] = luma[i];
            border[k++] = luma[(size - 1) * size + i];
            if (i > 0 && i < size - 1) {
                border[k++] = luma[i * size];
                border[k++] = luma[i * size + size - 1];
            }
        }
        Arrays.sort(border);
        float threshold = border[border.length / 2] + BRIGHTER_BY;

        List<float[]> detections = new ArrayList<>();
        boolean[] seen = new boolean[luma.length];
        int[] queue = new int[luma.length];
        int[] rowMin = new int[size];
        int[] rowMax = new int[size];
        for (int start = 0; start < luma.length; start++) {
            if (seen[start] || luma[start] <= threshold) {
                continue;
            }
            Arrays.fill(rowMin, Integer.MAX_VALUE);
            Arrays.fill(rowMax, -1);
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            while (head < tail) {
                int p = queue[head++];
                int x = p % size;
                int y = p / size;
                rowMin[y] = Math.min(rowMin[y], x);
                rowMax[y] = Math.max(rowMax[y], x);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int ny = y + dy;
                        if (nx >= 0 && ny >= 0 && nx < size && ny < size) {
                            int q = ny * size + nx;
                            if (!seen[q] && luma[q] > threshold) {
                                seen[q] = true;
                                queue[tail++] = q;
                            }
                        }
                    }
                }
            }
            if (tail < MIN_REGION_SHARE * luma.length) {
                continue;
            }
            int left = size;
            int right = -1;
            int top = -1;
            int bottom = -1;
            long covered = 0;
            for (int y = 0; y < size; y++) {
                if (rowMax[y] < 0) {
                    continue;
                }
                if (top < 0) {
                    top = y;
                }
                bottom = y;
                left = Math.min(left, rowMin[y]);
                right = Math.max(right, rowMax[y]);
                covered += rowMax[y] - rowMin[y] + 1;
            }
            float score = covered / (float) ((right - left + 1) * (bottom - top + 1));
            detections.add(new float[]{top / (float) size, left / (float) size,
                    (bottom + 1) / (float) size, (right + 1) / (float) size, score});
        }
        detections.sort((a, b) -> Float.compare(b[4], a[4]));

        float[][][] locations = (float[][][]) outputs.get(0);
        float[][] classes = (float[][]) outputs.get(1);
        float[][] scores = (float[][]) outputs.get(2);
        float[] count = (float[]) outputs.get(3);
        int n = Math.min(detections.size(), scores[0].length);
        for (int i = 0; i < n; i++) {
            float[] d = detections.get(i);
            System.arraycopy(d, 0, locations[0][i], 0, 4);
            classes[0][i] = 0;
            scores[0][i] = d[4];
        }
        count[0] = n;
    }

    /**
     * Luminance (0..1) of each input pixel, from float or byte RGB as described at the top.
     */
    private static float[] luminance(ByteBuffer input) {
        int capacity = input.capacity();
        int floatSize = (int) Math.round(Math.sqrt(capacity / 12.0));
        boolean isFloat = floatSize * floatSize * 12 == capacity;
        for (int i = 0; isFloat && i < capacity; i += 4) {
            float v = input.getFloat(i);
            isFloat = v >= -1f && v <= 1f;
        }
        float[] luma = new float[isFloat ? capacity / 12 : capacity / 3];
        float[] rgb = new float[3];
        for (int p = 0; p < luma.length; p++) {
            for (int c = 0; c < 3; c++) {
                rgb[c] = isFloat ? (input.getFloat((p * 3 + c) * 4) + 1f) / 2f : (input.get(p * 3 + c) & 0xFF) / 255f;
            }
            luma[p] = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
        }
        return luma;
    }
}
