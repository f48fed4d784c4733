/*
 * Holds the outcome of one ID-processing job: whether it succeeded or succeeded with a suggestion,
 * the ID type, the holder's name, dates and address, confidence scores, and flags for PDF417
 * barcodes and for capturing the back of the ID. All values are set once through the constructor
 * and only read afterwards, since the class has no setters. @Keep stops code shrinking from
 * removing or renaming the class.
 */
package id.vouched.android.model;

import androidx.annotation.Keep;

@Keep
public class JobResult {
  private boolean success;
  private boolean successWithSuggestion;
  private String type;
  private String id;
  private String firstName;
  private String lastName;
  private String issueDate;
  private String expireDate;
  private String country;
  private String state;
  private Address idAddress;
  private String birthDate;
  private String motorcycle;
  private String endorsements;

  private Confidence confidences;

  private boolean hasPDF417Front;
  private boolean hasPDF417Back;
  private boolean captureBackId;

  /**
   * Arguments are positional, and their order differs from the field order: confidences comes
   * straight after idAddress and before birthDate. Most parameters are Strings, so passing them in
   * the wrong order still compiles and silently fills the wrong field.
   */
  public JobResult(
      boolean success,
      boolean successWithSuggestion,
      String type,
      String id,
      String firstName,
      String lastName,
      String issueDate,
      String expireDate,
      String country,
      String state,
      Address idAddress,
      Confidence confidences,
      String birthDate,
      String motorcycle,
      String endorsements,
      boolean hasPDF417Front,
      boolean hasPDF417Back,
      boolean captureBackId
  ) {
    this.success = success;
    this.successWithSuggestion = successWithSuggestion;
    this.type = type;
    this.id = id;
    this.firstName = firstName;
    this.lastName = lastName;
    this.issueDate = issueDate;
    this.expireDate = expireDate;
    this.country = country;
    this.state = state;
    this.idAddress = idAddress;
    this.confidences = confidences;
    this.birthDate = birthDate;
    this.motorcycle = motorcycle;
    this.endorsements = endorsements;
    this.hasPDF417Back = hasPDF417Back;
    this.hasPDF417Front = hasPDF417Front;
    this.captureBackId = captureBackId;
  }

  public boolean isSuccess() {
    return success;
  }

  public boolean hasPDF417Front() {
    return hasPDF417Front;
  }

  public boolean hasPDF417Back() {
    return hasPDF417Back;
  }

  public boolean captureBackId() {
    return captureBackId;
  }

  /**
   * This flag is separate from success, and nothing in this class makes either flag depend on the
   * other.
   */
  public boolean isSuccessWithSuggestion() {return successWithSuggestion;}

  public String getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getIssueDate() {
    return issueDate;
  }

  public String getExpireDate() {
    return expireDate;
  }

  public String getCountry() {
    return country;
  }

  public String getState() {
    return state;
  }

  public Confidence getConfidences() {
    return confidences;
  }

  /**
   * Reads the same field as isSuccess, so the two accessors can never disagree.
   */
  public boolean getSuccess() {
    return success;
  }

  public Address getIdAddress() {
    return idAddress;
  }

  public String getBirthDate() {
    return birthDate;
  }

  public String getMotorcycle() {
    return motorcycle;
  }

  public String getEndorsements() {
    return endorsements;
  }

}
