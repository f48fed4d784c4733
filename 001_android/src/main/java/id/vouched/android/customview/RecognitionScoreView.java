/*
 * Shows classifier recognitions as stacked text over a translucent blue fill. setResults keeps the
 * list and calls postInvalidate, so it may be called off the UI thread; onDraw then repaints
 * everything from that list.
 */
package id.vouched.android.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import id.vouched.android.tflite.Classifier;

import java.util.List;

public class RecognitionScoreView extends View implements ResultsView {
  private static final float TEXT_SIZE_DIP = 14f;
  /**
   * Runs after the View constructor, so resources exist; at density 2.0 the 14dp size becomes 28
   * pixels.
   */
  private final float textSizePx =
      TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, getResources().getDisplayMetrics());
  private final Paint fgPaint;
  private final Paint bgPaint;
  private List<Classifier.Recognition> results;

  public RecognitionScoreView(final Context context, final AttributeSet set) {
    super(context, set);

    fgPaint = new Paint();
    fgPaint.setTextSize(textSizePx);

    bgPaint = new Paint();
    bgPaint.setColor(0xcc4285f4);
  }

  @Override
  public void setResults(final List<Classifier.Recognition> results) {
    this.results = results;
    postInvalidate();
  }

  @Override
  public void onDraw(final Canvas canvas) {
    final int x = 10;
    // Baselines step by 1.5 text heights: with 28px text they fall at 42, 84 and 126.
    int y = (int) (fgPaint.getTextSize() * 1.5f);

    canvas.drawPaint(bgPaint);

    if (results != null) {
      for (final Classifier.Recognition recog : results) {
        canvas.drawText(recog.getTitle() + ": " + recog.getConfidence(), x, y, fgPaint);
        y += (int) (fgPaint.getTextSize() * 1.5f);
      }
    }
  }
}
