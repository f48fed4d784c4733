/*
 * Callback that receives the per-face normalized landmark lists decoded from each landmark packet.
 */
package id.vouched.android;

import com.google.mediapipe.formats.proto.LandmarkProto;

import java.util.List;

public interface OnFaceDetectListener {
    void onFaceDetected(List<LandmarkProto.NormalizedLandmarkList> multiFaceLandmarks);
}
