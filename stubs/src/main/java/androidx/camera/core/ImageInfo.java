// Stand-in for CameraX's androidx.camera.core.ImageInfo (not served here): the metadata of a
// camera frame.
package androidx.camera.core;

/**
 * Metadata of an ImageProxy.
 */
public interface ImageInfo {

    /**
     * Degrees (0, 90, 180 or 270) to rotate the image clockwise to make it upright.
     */
    int getRotationDegrees();
}
