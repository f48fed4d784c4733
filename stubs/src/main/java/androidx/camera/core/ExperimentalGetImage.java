// Stand-in for CameraX's androidx.camera.core.ExperimentalGetImage (not served here): the marker
// on ImageProxy.getImage() and its callers. Nothing checks the opt-in here.
package androidx.camera.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that reaches the android.media.Image behind an ImageProxy.
 */
@Retention(RetentionPolicy.CLASS)
public @interface ExperimentalGetImage {
}
