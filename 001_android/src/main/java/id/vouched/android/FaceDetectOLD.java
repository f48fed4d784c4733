package id.vouched.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.RequiresApi;

import com.google.mediapipe.components.CameraHelper;
import com.google.mediapipe.components.ExternalTextureConverter;
import com.google.mediapipe.components.FrameProcessor;
import com.google.mediapipe.components.PermissionHelper;
import com.google.mediapipe.formats.proto.LandmarkProto;
import com.google.mediapipe.framework.AndroidAssetUtil;
import com.google.mediapipe.framework.AndroidPacketCreator;
import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.framework.PacketGetter;
import com.google.mediapipe.glutil.EglManager;

import id.vouched.android.cameraHelper.Camera2Helper;
import id.vouched.android.cameraHelper.CustomSurfaceTexture;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Face-mesh liveness flow. Landmarks from a MediaPipe graph move through a sequence of steps that
 * ends with one captured JPEG, encoded as Base64.
 */
@Deprecated
public class FaceDetectOLD {
    private static final String TAG = "FaceDetectorActivity";
    private static final String BINARY_GRAPH_NAME = "face_mesh_mobile_gpu.binarypb";
    private static final String INPUT_VIDEO_STREAM_NAME = "input_video";
    private static final String OUTPUT_VIDEO_STREAM_NAME = "input_video";
    private static final String OUTPUT_LANDMARKS_STREAM_NAME = "multi_face_landmarks";
    private static final String INPUT_NUM_FACES_SIDE_PACKET_NAME = "num_faces";

    // Flips the camera-preview frames vertically before sending them into FrameProcessor to be
    // processed in a MediaPipe graph, and flips the processed frames back when they are displayed.
    // This is needed because OpenGL represents images assuming the image origin is at the bottom-left
    // corner, whereas MediaPipe in general assumes the image origin is at the top-left corner.
    private static final boolean FLIP_FRAMES_VERTICALLY = true;

    static {
        // Load all native libraries needed by the app.
        System.loadLibrary("mediapipe_jni");
        // Both libraries must load before any MediaPipe class calls native code, so they load when
        // this class loads.
        System.loadLibrary("opencv_java3");
    }

    // {@link SurfaceTexture} where the camera-preview frames can be accessed.
    public SurfaceTexture previewFrameTexture;

    // Creates and manages an {@link EGLContext}.
    public EglManager eglManager;
    // Sends camera-preview frames into a MediaPipe graph for processing, and displays the processed
    // frames onto a {@link Surface}.
    public FrameProcessor processor;
    // Converts the GL_TEXTURE_EXTERNAL_OES texture from Android camera into a regular texture to be
    // consumed by {@link FrameProcessor} and the underlying MediaPipe graph.
    public ExternalTextureConverter converter;

    // Handles camera access via Camera2.
    public Camera2Helper cameraHelper;
    public enum Step {
        preDetected,
        detected,
        liveness,
        postable
    }

    
    /**
     * One instance is reused and changed for every frame and every capture. encodedImage keeps the
     * last picture until the next capture replaces it.
     */
    public static class ReturningValues {
        public Step step = Step.preDetected;
        public String encodedImage;
    }
    // Already posted?
    private boolean posted = false;
    // Liveness Check 1/2
    boolean livenessCheck = false;
    // Liveness Check 2/2
    boolean finalLiveness = false;
    // Cosec face detections
    int consecutiveDetections = 0;
    // This should be careful about CPU or Memory
    final List mappedRecognitions = new LinkedList();
    private Context context;

    private ReturningValues res = new ReturningValues();

    public FaceDetectOLD(Context context) {
        this.context = context;
    }

    /**
     * Call this before setupPreviewDisplayView and startCamera, which use the processor and
     * converter it creates. The context is cast to Activity here, so any other context fails.
     */
    public void configure(OnFaceDetectListener listener) {
        AndroidAssetUtil.initializeNativeAssetManager(context);

        eglManager = new EglManager(null);

        processor =
                new FrameProcessor(
                        context,
                        eglManager.getNativeContext(),
                        BINARY_GRAPH_NAME,
                        INPUT_VIDEO_STREAM_NAME,
                        OUTPUT_VIDEO_STREAM_NAME);

        processor.getVideoSurfaceOutput().setFlipY(FLIP_FRAMES_VERTICALLY);
        AndroidPacketCreator packetCreator = processor.getPacketCreator();
        Map<String, Packet> inputSidePackets = new HashMap();
        // The graph tracks at most one face.
        inputSidePackets.put(INPUT_NUM_FACES_SIDE_PACKET_NAME, packetCreator.createInt32(NUM_FACES));
        processor.setInputSidePackets(inputSidePackets);

        processor.addPacketCallback(
                OUTPUT_LANDMARKS_STREAM_NAME,
                (packet) -> {
                    ///////// Final prediction /////////
                    List<LandmarkProto.NormalizedLandmarkList> multiFaceLandmarks = PacketGetter.getProtoVector(packet, LandmarkProto.NormalizedLandmarkList.parser());
                    // Called for every packet on the landmarks stream, with all faces in that
                    // packet.
                    listener.onFaceDetected(multiFaceLandmarks);
                });

        PermissionHelper.checkAndRequestCameraPermissions((Activity) context);

        converter = new ExternalTextureConverter(eglManager.getContext());
        converter.setFlipY(FLIP_FRAMES_VERTICALLY);
        // Converted camera frames go straight into the processor.
        converter.setConsumer(processor);
    }

    public void setupPreviewDisplayView(SurfaceView previewDisplayView) {
        previewDisplayView.getHolder().addCallback(
                new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        processor.getVideoSurfaceOutput().setSurface(holder.getSurface());
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        // (Re-)Compute the ideal size of the camera-preview display (the area that the
                        // camera-preview frames get rendered onto, potentially with scaling and rotation)
                        // based on the size of the SurfaceView that contains the display.
                        Size viewSize = new Size(width, height);
                        // cameraHelper and previewFrameTexture must already be set when the
                        // surface changes. That means startCamera has been called and the camera
                        // has started.
                        Size displaySize = cameraHelper.computeDisplaySizeFromViewSize(viewSize);
                        converter.setSurfaceTextureAndAttachToGLContext(
                                previewFrameTexture, displaySize.getWidth(), displaySize.getHeight());
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        processor.getVideoSurfaceOutput().setSurface(null);
                    }
                });
    }

    private static final CameraHelper.CameraFacing CAMERA_FACING = CameraHelper.CameraFacing.FRONT;
    
    public void startCamera(SurfaceView previewDisplayView) {
        // The helper is built only once. Later calls reuse it and its started-listener, which
        // still shows the view passed on the first call.
        if (cameraHelper == null) {
            int textureName = 65;
            cameraHelper = new Camera2Helper(context, new CustomSurfaceTexture(textureName));
            cameraHelper.setOnCameraStartedListener((surfaceTexture) -> {
                previewFrameTexture = surfaceTexture;
                previewDisplayView.setVisibility(View.VISIBLE);
            });
        }

        cameraHelper.startCamera((Activity) context, CAMERA_FACING, (SurfaceTexture) null);
    }

    // Stop camera once done
    public void stopCamera() {
        // Does nothing if the camera was never started.
        if (cameraHelper == null) return;
        cameraHelper.stopCamera();
    }

    // Stop preview once done
    public void pausePreview() {
        // Any exception is printed and swallowed. If the texture's release throws, the converter is
        // not closed.
        try {
            if (previewFrameTexture != null)
                previewFrameTexture.release();
            if (converter != null)
                converter.close();
        } catch (Exception e) {
            System.out.println("ERROR CASE");
            e.printStackTrace();
        }
    }

    private static final int NUM_FACES = 1;

    // Initiate all required params
    public void reset() {
        // posted and res are not cleared. After a reset, another picture is taken only when retake
        // is true.
        livenessCheck = false;
        finalLiveness = false;
        consecutiveDetections = 0;
        mappedRecognitions.clear();
    }

    // Main method for processing each frame
    public ReturningValues processImage(List<LandmarkProto.NormalizedLandmarkList> multiFaceLandmarks, Handler handler, boolean retake, Consumer<ReturningValues> detectCallback) {
        // Without a handler, nothing is processed and the current shared result is returned.
        if (handler == null) return res;

        // Run processings
        handler.post(new Runnable() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void run() {
                // An empty list resets the count and reports preDetected.
                if (multiFaceLandmarks.size() < 1) {
                    consecutiveDetections = 0;
                    res.step = Step.preDetected;
                    detectCallback.accept(res);
                    return;
                }
                for (LandmarkProto.NormalizedLandmarkList faceLandmarks : multiFaceLandmarks) {
                    int faces = multiFaceLandmarks.size();
                    consecutiveDetections++;

                    // Grows by one entry per face per frame and is emptied only by reset.
                    mappedRecognitions.add(faces);
                    Float facePointHigh = faceLandmarks.getLandmark(13).getY();
                    Float facePointLow = faceLandmarks.getLandmark(14).getY();
                    // Difference of normalized Y values, as a fraction of image height. Example:
                    // 0.47 - 0.40 = 0.07, which is above 0.05.
                    Float faceDistance = (facePointLow - facePointHigh) ;

                    // The first entry since a reset always reports preDetected, whatever the gap.
                    if (mappedRecognitions.size() == 1) {
                        res.step = Step.preDetected;
                        detectCallback.accept(res);
                    } else if (faceDistance < 0.05 && !livenessCheck) {
                        res.step = Step.detected;
                        detectCallback.accept(res);
                        livenessCheck = true;
                    } else if (faceDistance > 0.05 && livenessCheck) {
                        res.step = Step.liveness;
                        detectCallback.accept(res);
                        finalLiveness = true;
                    } else if (finalLiveness) {
                        // Post image once
                        if (posted && !retake) {
                            System.out.println("POSTED");
                            continue;
                        }

                        Consumer<Bitmap> imageCallback = image -> {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // Quality 100 is the highest JPEG setting. Base64.DEFAULT output
                            // contains line breaks.
                            image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                            byte[] byteArray = byteArrayOutputStream.toByteArray();
                            res.encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                            res.step = Step.postable;
                            detectCallback.accept(res);
                        };

                        // Set before the picture arrives, so later frames are skipped while the
                        // capture is still pending.
                        posted = true;
                        System.out.println("LOOP POSTED");
                        cameraHelper.takePicture(imageCallback);
                    }
                }
            }
        });
        // Returns before the posted work runs. Results for this frame arrive only through
        // detectCallback.
        return res;
        // END liveness check

    }
}
