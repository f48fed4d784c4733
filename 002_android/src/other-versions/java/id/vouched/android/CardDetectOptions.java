/*
 * Immutable pair of switches for CardDetect, distance checking and enhanced information
 * extraction, built through Builder, whose two flags both start false.
 */
package id.vouched.android;

public class CardDetectOptions {
  private boolean enableDistanceCheck;
  private boolean enableEnhancedIdScan;

  private CardDetectOptions(boolean enableDistanceCheck, boolean enableEnhancedIdScan) {
    this.enableDistanceCheck = enableDistanceCheck;
    this.enableEnhancedIdScan = enableEnhancedIdScan;
  }

  public boolean isEnableDistanceCheck() {
    return enableDistanceCheck;
  }

  /**
   * Reports the enhanced ID scan flag set by withEnhanceInfoExtraction.
   */
  public boolean isEnhanceInfoExtraction() {
    return enableEnhancedIdScan;
  }

  public static class Builder {
    private boolean enableDistanceCheck = false;
    private boolean enableEnhancedIdScan = false;

    public Builder withEnableDistanceCheck(boolean enable) {
      this.enableDistanceCheck = enable;
      return this;
    }

    public Builder withEnhanceInfoExtraction(boolean enable) {
      this.enableEnhancedIdScan = enable;
      return this;
    }

    /**
     * Copies the current flags, so later Builder changes do not affect an instance already built.
     */
    public CardDetectOptions build() {
      return new CardDetectOptions(this.enableDistanceCheck, this.enableEnhancedIdScan);
    }
  }

  /**
   * Same result as new Builder().build(): both features off.
   */
  public static CardDetectOptions defaultOptions() {
    return new CardDetectOptions(false, false);
  }
}
