package id.vouched.android;

/**
 * A barcode's text and, when the ID was cropped, the crop as a base64 JPEG.
 */
public class BarcodeResult {
    private final String value;
    private final String image;

    public BarcodeResult(String value, String image) {
        this.value = value;
        this.image = image;
    }

    public String getValue() {
        return value;
    }

    public String getImage() {
        return image;
    }
}
