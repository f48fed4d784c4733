/*
 * Per-box record built by foundSteadyBox: the box center, its closeness ratio to the window
 * average on each axis, whether each axis fails the threshold, and its window position.
 */
package id.vouched.android.box;

public class BoxStats {

    float middleX;
    float middleY;
    float percentX;
    float percentY;
    boolean notPassX;
    boolean notPassY;
    /**
     * Position in the window, with the oldest box at 0.
     */
    int index;


    public BoxStats(float middleX, float middleY, float percentX, float percentY,
                     boolean notPassX, boolean notPassY, int index) {
        this.middleX = middleX;
        this.middleY = middleY;
        this.percentX = percentX;
        this.percentY = percentY;
        this.notPassX = notPassX;
        this.notPassY = notPassY;

        this.index = index;
    }
}
