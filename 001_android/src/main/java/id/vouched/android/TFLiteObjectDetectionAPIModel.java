/*
 * Wraps a TensorFlow Lite interpreter, built from a memory-mapped model asset, with a label list
 * read line by line. create fills every field. recognizeImage then packs the bitmap's pixels into
 * a direct buffer, runs the model into four output arrays and turns the reported detections into
 * Recognitions with boxes in input pixels. The pixel array and the buffer are reused by every
 * call, so one call must finish before the next begins.
 */
package id.vouched.android;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import id.vouched.android.exception.VouchedAssetsMissingException;
import id.vouched.android.tflite.Classifier;

import org.tensorflow.lite.Interpreter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Classifier over a TensorFlow Lite SSD detection model: an RGB square in, then box locations
 * (top, left, bottom, right in 0..1), class indexes into the label map, scores and the number of
 * detections out.
 */
public class TFLiteObjectDetectionAPIModel implements Classifier {
    /**
     * The output arrays hold ten rows, and the model's reported count is capped to this.
     */
    private static final int NUM_DETECTIONS = 10;
    /**
     * Float input maps a channel value p to (p - 127.5) / 127.5, so 0 becomes -1.0 and 255 becomes
     * 1.0.
     */
    private static final float IMAGE_MEAN = 127.5f;
    private static final float IMAGE_STD = 127.5f;
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final List<String> labels = new ArrayList<>();
    private int inputSize;
    private boolean isQuantized;
    private int[] intValues;
    private ByteBuffer imgData;
    private Interpreter tfLite;

    private TFLiteObjectDetectionAPIModel() {
    }

    /**
     * Loads the label map (one label per line, an asset name with or without the
     * file:///android_asset/ prefix) and the model from assets.
     */
    public static Classifier create(AssetManager assetManager, String modelFilename, String labelFilename,
                                    int inputSize, boolean isQuantized) throws VouchedAssetsMissingException {
        TFLiteObjectDetectionAPIModel d = new TFLiteObjectDetectionAPIModel();

        String labelAsset = labelFilename.startsWith(ASSET_PREFIX) ? labelFilename.substring(ASSET_PREFIX.length()) : labelFilename;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(labelAsset)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line is kept, so a blank line still takes a slot and line positions stay
                // the indexes that class values pick.
                d.labels.add(line.trim());
            }
        } catch (IOException e) {
            throw new VouchedAssetsMissingException("Missing label map asset: " + labelAsset, e);
        }

        try {
            d.tfLite = new Interpreter(loadModelFile(assetManager, modelFilename));
        } catch (IOException e) {
            throw new VouchedAssetsMissingException("Missing model asset: " + modelFilename, e);
        }

        d.inputSize = inputSize;
        d.isQuantized = isQuantized;
        // Quantized models take one raw byte per channel and float models take four; at size 320 a
        // float buffer is 320*320*3*4 = 1,228,800 bytes.
        int bytesPerChannel = isQuantized ? 1 : 4;
        d.imgData = ByteBuffer.allocateDirect(inputSize * inputSize * 3 * bytesPerChannel);
        // The interpreter reads the direct buffer's floats in the platform's byte order.
        d.imgData.order(ByteOrder.nativeOrder());
        d.intValues = new int[inputSize * inputSize];
        return d;
    }

    /**
     * Maps the model asset, which the build stores uncompressed.
     */
    private static ByteBuffer loadModelFile(AssetManager assets, String modelFilename) throws IOException {
        try (AssetFileDescriptor fileDescriptor = assets.openFd(modelFilename);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            // The mapping stays valid after the descriptor and the stream close.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, fileDescriptor.getStartOffset(), fileDescriptor.getDeclaredLength());
        }
    }

    /**
     * The bitmap must be inputSize x inputSize. Boxes come back in its pixels.
     */
    @Override
    public List<Recognition> recognizeImage(final Bitmap bitmap) {
        bitmap.getPixels(intValues, 0, inputSize, 0, 0, inputSize, inputSize);

        // Rewinding lets each call overwrite the buffer from the start instead of running past its
        // end.
        imgData.rewind();
        for (int pixelValue : intValues) {
            int r = (pixelValue >> 16) & 0xFF;
            int g = (pixelValue >> 8) & 0xFF;
            int b = pixelValue & 0xFF;
            if (isQuantized) {
                imgData.put((byte) r);
                imgData.put((byte) g);
                imgData.put((byte) b);
            } else {
                imgData.putFloat((r - IMAGE_MEAN) / IMAGE_STD);
                imgData.putFloat((g - IMAGE_MEAN) / IMAGE_STD);
                imgData.putFloat((b - IMAGE_MEAN) / IMAGE_STD);
            }
        }

        float[][][] outputLocations = new float[1][NUM_DETECTIONS][4];
        float[][] outputClasses = new float[1][NUM_DETECTIONS];
        float[][] outputScores = new float[1][NUM_DETECTIONS];
        float[] numDetections = new float[1];

        Object[] inputArray = {imgData};
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, numDetections);
        // Output keys 0 to 3 must follow the model's output tensor order: locations, classes,
        // scores, count.
        tfLite.runForMultipleInputsOutputs(inputArray, outputMap);

        // The count arrives as a float and is truncated, e.g. 3.0 yields three recognitions.
        int count = Math.min(NUM_DETECTIONS, (int) numDetections[0]);
        final ArrayList<Recognition> recognitions = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            // Model rows are top, left, bottom, right, while RectF takes left, top, right, bottom;
            // row [0.1, 0.2, 0.5, 0.6] at size 320 becomes (64, 32, 192, 160).
            final RectF detection = new RectF(
                    outputLocations[0][i][1] * inputSize,
                    outputLocations[0][i][0] * inputSize,
                    outputLocations[0][i][3] * inputSize,
                    outputLocations[0][i][2] * inputSize);
            // The class value, truncated, indexes labels directly; the id is the row number as
            // text.
            recognitions.add(new Recognition("" + i, labels.get((int) outputClasses[0][i]), outputScores[0][i], detection));
        }
        return recognitions;
    }
}
