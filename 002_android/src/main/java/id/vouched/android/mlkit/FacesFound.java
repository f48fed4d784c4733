package id.vouched.android.mlkit;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;

import java.util.List;

/**
 * The faces found in one frame, with the frame, its overlay and the frame rate at that time.
 */
public class FacesFound {
    private final List<Face> faces;
    private final InputImage image;
    private final GraphicOverlay graphicOverlay;
    private final float fps;

    public FacesFound(List<Face> faces, InputImage image, GraphicOverlay graphicOverlay, float fps) {
        this.faces = faces;
        this.image = image;
        this.graphicOverlay = graphicOverlay;
        this.fps = fps;
    }

    public List<Face> getFaces() {
        return faces;
    }

    public InputImage getImage() {
        return image;
    }

    public GraphicOverlay getGraphicOverlay() {
        return graphicOverlay;
    }

    public float getFps() {
        return fps;
    }
}
