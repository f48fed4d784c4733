/*
 * Contract for a view that accepts a new list of recognitions to show.
 */
package id.vouched.android.customview;

import id.vouched.android.tflite.Classifier;

import java.util.List;

public interface ResultsView {
  public void setResults(final List<Classifier.Recognition> results);
}
