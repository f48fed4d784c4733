// Stand-in for the camera device and CameraX's ImageAnalysis (not served here): turns an upright
// picture into the kind of frame a phone camera delivers, a CameraX ImageProxy over a YUV_420_888
// android.media.Image. Hosts (the example app and tests) feed frames to the SDK through it.
package stubs.camera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

/**
 * Makes camera frames from upright bitmaps.
 * <p>
 * The camera behaves as one whose sensor is mounted rotated: the buffer holds the upright picture
 * turned counter-clockwise by rotationDegrees, and getImageInfo().getRotationDegrees() returns
 * rotationDegrees, so turning the buffer clockwise by that many degrees gives the picture back.
 * For 90 and 270 the buffer's width and height are the picture's height and width.
 * <p>
 * Colours are encoded as BT.601 full range (JPEG's YCbCr), each value rounded and clamped to 0..255:
 * Y = 0.299 R + 0.587 G + 0.114 B, U = -0.168736 R - 0.331264 G + 0.5 B + 128,
 * V = 0.5 R - 0.418688 G - 0.081312 B + 128. U and V are taken from the mean RGB of each 2x2 block
 * (of the pixels it holds at an odd edge). Alpha is dropped.
 * <p>
 * Layout as many phones give it: the Y plane has pixelStride 1 and rowStride the width rounded up
 * to a multiple of 16; U and V share one interleaved V,U,V,U... buffer (NV21), each plane with
 * pixelStride 2 and the same rowStride, the U plane starting one byte after the V plane. As on a
 * device, each plane's buffer ends right after its last sample (the last row is not padded).
 */
public final class CameraFrameSource {

    private CameraFrameSource() {
    }

    /**
     * A frame showing the upright picture, from a sensor mounted at rotationDegrees (0, 90, 180 or
     * 270).
     */
    public static Frame frame(Bitmap upright, int rotationDegrees) {
        int uw = upright.getWidth();
        int uh = upright.getHeight();
        int[] argb = new int[uw * uh];
        upright.getPixels(argb, 0, uw, 0, 0, uw, uh);
        boolean swap = rotationDegrees % 180 != 0;
        int w = swap ? uh : uw;
        int h = swap ? uw : uh;

        // The buffer's pixels: buffer (x, y) shows upright (ux, uy).
        int[] buf = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int ux;
                int uy;
                switch (rotationDegrees) {
                    case 90: ux = h - 1 - y; uy = x; break;
                    case 180: ux = w - 1 - x; uy = h - 1 - y; break;
                    case 270: ux = y; uy = w - 1 - x; break;
                    default: ux = x; uy = y;
                }
                buf[y * w + x] = argb[uy * uw + ux];
            }
        }

        int stride = (w + 15) & ~15;
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        byte[] yBytes = new byte[stride * (h - 1) + w];
        byte[] vu = new byte[stride * (ch - 1) + 2 * cw];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = buf[y * w + x];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                yBytes[y * stride + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
            }
        }
        for (int cy = 0; cy < ch; cy++) {
            for (int cx = 0; cx < cw; cx++) {
                double r = 0;
                double g = 0;
                double b = 0;
                int n = 0;
                for (int y = 2 * cy; y < Math.min(2 * cy + 2, h); y++) {
                    for (int x = 2 * cx; x < Math.min(2 * cx + 2, w); x++) {
                        int c = buf[y * w + x];
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                vu[cy * stride + 2 * cx] = (byte) clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
                vu[cy * stride + 2 * cx + 1] = (byte) clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
            }
        }
        Image.Plane[] planes = {
                new CameraPlane(ByteBuffer.wrap(yBytes), stride, 1),
                new CameraPlane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), stride, 2),
                new CameraPlane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), stride, 2)
        };
        return new Frame(new CameraImage(w, h, planes), rotationDegrees);
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /**
     * A camera frame that records whether it was closed.
     */
    public static final class Frame implements ImageProxy {
        private final CameraImage image;
        private final int rotationDegrees;
        private boolean closed;

        Frame(CameraImage image, int rotationDegrees) {
            this.image = image;
            this.rotationDegrees = rotationDegrees;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> rotationDegrees;
        }

        @Override
        public int getWidth() {
            return image.getWidth();
        }

        @Override
        public int getHeight() {
            return image.getHeight();
        }

        @Override
        public void close() {
            closed = true;
            image.close();
        }

        /**
         * True once close() was called.
         */
        public boolean isClosed() {
            return closed;
        }
    }

    /**
     * A YUV_420_888 image; after close() its planes can no longer be read, as on a device.
     */
    private static final class CameraImage extends Image {
        private final int width;
        private final int height;
        private final Image.Plane[] planes;
        private final long timestamp = System.nanoTime();

        CameraImage(int width, int height, Image.Plane[] planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Image.Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }

    /**
     * One plane; each getBuffer() call gives a fresh view positioned at the plane's first byte.
     */
    private static final class CameraPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        CameraPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer.duplicate();
        }
    }
}
