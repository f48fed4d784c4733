package id.vouched.android;

/**
 * The user face detection result object include the step and instruction tof detection, and additional
 * detection information.
 */
public class FaceDetectResult {

    /**
     * Fields are set only in the constructor; no setters exist.
     */
    private Step step;
    private Instruction instruction;
    /**
     * Null unless the step is POSTABLE. A POSTABLE image may still be "" if the frame could not be
     * converted.
     */
    private String image;
    private String userDistanceImage;

    /**
     * Construct the user face detection result.
     *
     * @param step current step ot the face detection process.
     * @param instruction instruction for the face detection process.
     * @param image return a base64 image string if provide.
     * @param userDistanceImage return a base64 distance image string of this user face if provide.
     */
    public FaceDetectResult(Step step, Instruction instruction, String image, String userDistanceImage) {
        this.step = step;
        this.instruction = instruction;
        this.image = image;
        this.userDistanceImage = userDistanceImage;
    }

    /**
     * Return the current step of face detection.
     *
     * @return the current step ot the face detection process.
     */
    public Step getStep() {
        return step;
    }

    /**
     * Return the instruction to the user for the face detection process.
     *
     * @return the instruction for the face detection process.
     */
    public Instruction getInstruction() {
        return instruction;
    }

    /**
     * Return the captured user image if ready (step = POSTABLE).
     *
     * @return the encoded base64 image String.
     */
    public String getImage() {
        return image;
    }

    /**
     * Return the captured distance user image if ready (step = POSTABLE).
     *
     * @return the encoded base64 image String.
     */
    public String getUserDistanceImage() {
        return userDistanceImage;
    }

    @Override
    public String toString() {
        // Reports only whether each image is present, keeping the base64 payloads out of logs.
        return "FaceDetectResult{" +
                "step=" + step +
                ", instruction=" + instruction +
                ", image='" + (image != null) + '\'' +
                ", distanceImage='" + (userDistanceImage != null) + '\'' +
                '}';
    }
}
