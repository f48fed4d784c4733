/*
 * Mutable sums of box-center coordinates, used by foundSteadyBox for averages.
 */
package id.vouched.android.box;

public class PositionsTotal {

    float x = 0;
    float y = 0;

    @Override
    public String toString() {
        return "PositionsTotal{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }
}
