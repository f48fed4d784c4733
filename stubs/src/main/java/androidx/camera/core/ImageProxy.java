// Stand-in for CameraX's androidx.camera.core.ImageProxy (not served here): a camera frame handed
// to an analyzer. Frames come from stubs.camera.CameraFrameSource.
package androidx.camera.core;

import android.media.Image;

/**
 * A camera frame. It must be closed before the camera delivers the next one.
 */
public interface ImageProxy extends AutoCloseable {

    /**
     * The frame's image, or null when the proxy carries none.
     */
    @ExperimentalGetImage
    Image getImage();

    ImageInfo getImageInfo();

    /**
     * Width of the image buffer, before rotation.
     */
    int getWidth();

    /**
     * Height of the image buffer, before rotation.
     */
    int getHeight();

    /**
     * Releases the frame and its image.
     */
    @Override
    void close();
}
