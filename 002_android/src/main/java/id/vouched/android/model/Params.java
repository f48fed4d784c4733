/*
 * Collects the values sent for a verification request: names, photos, contact details, birth date
 * and barcode text. They are set either through the full constructor or through the chained
 * Builder, which calls that constructor. toJSON turns the object into a JSONObject and leaves out
 * any field that is null or empty, so a partly filled object gives only the keys that hold data.
 */
package id.vouched.android.model;

import androidx.annotation.Keep;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Params {
    private String firstName;
    private String lastName;
    private String idPhoto;
    private String userPhoto;
    private String userDistancePhoto;
    private String idDistancePhoto;
    private String email;
    private String phone;
    private String birthDate;
    private String backIdPhoto;
    private String barcodeText;

    /**
     * Leaves every field null; because it is private, code outside this class must use the public
     * constructor or the Builder.
     */
    private Params() {}

    /**
     * Arguments are positional and all are Strings; Builder.build passes them in this same order,
     * so reordering the parameters means changing build in step.
     */
    public Params(
            String firstName,
            String lastName,
            String idPhoto,
            String userPhoto,
            String userDistancePhoto,
            String idDistancePhoto,
            String email,
            String phone,
            String birthDate,
            String backIdPhoto,
            String barcodeText
    ) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.idPhoto = idPhoto;
        this.userPhoto = userPhoto;
        this.userDistancePhoto = userDistancePhoto;
        this.idDistancePhoto = idDistancePhoto;
        this.email = email;
        this.phone = phone;
        this.birthDate = birthDate;
        this.backIdPhoto = backIdPhoto;
        this.barcodeText = barcodeText;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getIdPhoto() {
        return idPhoto;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public String getUserDistancePhoto() {
        return userDistancePhoto;
    }

    public String getIdDistancePhoto() {
        return idDistancePhoto;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getBackIdPhoto() {
        return backIdPhoto;
    }

    public String getBarcodeText() {
        return barcodeText;
    }

    /**
     * Each field is added only when it is non-null and non-empty, so null and "" both mean "omit
     * the key" rather than sending a blank or null value. For example, a Builder given only
     * withFirstName("A") and withEmail("") yields {"firstName":"A"}. The key order here has no
     * meaning, since JSONObject keys are unordered. JSONException is declared because
     * JSONObject.put can throw it.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (firstName != null && !firstName.isEmpty()) {
            jsonObject.put("firstName", firstName);
        }
        if (lastName != null && !lastName.isEmpty()){
            jsonObject.put("lastName", lastName);
        }
        if (idPhoto != null && !idPhoto.isEmpty()){
            jsonObject.put("idPhoto", idPhoto);
        }
        if (userPhoto != null && !userPhoto.isEmpty()){
            jsonObject.put("userPhoto", userPhoto);
        }
        if (userDistancePhoto != null && !userDistancePhoto.isEmpty()) {
            jsonObject.put("userDistancePhoto", userDistancePhoto);
        }
        if (idDistancePhoto != null && !idDistancePhoto.isEmpty()) {
            jsonObject.put("idDistancePhoto", idDistancePhoto);
        }
        if (email != null && !email.isEmpty()){
            jsonObject.put("email", email);
        }
        if (phone != null && !phone.isEmpty()){
            jsonObject.put("phone", phone);
        }
        // The birth date is the one field whose JSON key differs from its field name; it is sent
        // as "dob".
        if (birthDate != null && !birthDate.isEmpty()){
            jsonObject.put("dob", birthDate);
        }
        if (backIdPhoto != null && !backIdPhoto.isEmpty()){
            jsonObject.put("backIdPhoto", backIdPhoto);
        }
        if (barcodeText != null && !barcodeText.isEmpty()){
            jsonObject.put("barcodeText", barcodeText);
        }
        return jsonObject;
    }

    /**
     * Unlike toJSON, this prints every field, null ones included, which show as the text null. It
     * labels birthDate as dob to match the JSON key.
     */
    @Override
    public String toString() {
        return "Params{" +
                " firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", idPhoto='" + idPhoto + '\'' +
                ", userPhoto='" + userPhoto + '\'' +
                ", userDistancePhoto='" + userDistancePhoto + '\'' +
                ", idDistancePhoto='" + idDistancePhoto + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", dob='" + birthDate + '\'' +
                ", backIdPhoto='" + backIdPhoto + '\'' +
                ", barcodeText='" + barcodeText + '\'' +
                '}';
    }

    /**
     * Mutable staging object for Params. Each with-method stores its value and returns the same
     * Builder, so calls can be chained, and a later call for the same field overwrites an earlier
     * one. Fields that are never set stay null and are then dropped by toJSON.
     */
    public static class Builder {
        private String firstName;
        private String lastName;
        private String idPhoto;
        private String userPhoto;
        private String userDistancePhoto;
        private String idDistancePhoto;
        private String email;
        private String phone;
        private String birthDate;
        private String backIdPhoto;
        private String barcodeText;

        public Builder withFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder withLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder withIdPhoto(String idPhoto) {
            this.idPhoto = idPhoto;
            return this;
        }

        public Builder withUserPhoto(String userPhoto) {
            this.userPhoto = userPhoto;
            return this;
        }

        public Builder withUserDistancePhoto(String userDistancePhoto) {
            this.userDistancePhoto = userDistancePhoto;
            return this;
        }

        public Builder withIdDistancePhoto(String idDistancePhoto) {
            this.idDistancePhoto = idDistancePhoto;
            return this;
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder withBirthDate(String birthDate) {
            this.birthDate = birthDate;
            return this;
        }

        public Builder withBackIdPhoto(String backIdPhoto) {
            this.backIdPhoto = backIdPhoto;
            return this;
        }

        public Builder withBarcodeText(String barcodeText) {
            this.barcodeText = barcodeText;
            return this;
        }

        /**
         * Each call creates a new Params from the Builder's current values, so one Builder can
         * produce several objects, and later changes to it do not affect objects already built.
         */
        public Params build() {
            return new Params(
                    firstName,
                    lastName,
                    idPhoto,
                    userPhoto,
                    userDistancePhoto,
                    idDistancePhoto,
                    email,
                    phone,
                    birthDate,
                    backIdPhoto,
                    barcodeText
            );
        }
    }

}
