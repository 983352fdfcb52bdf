/*
 * Checks MathUtil's 16.16 fixed point. It tests a negative round trip, division and multiplication
 * by a half, and adding a fractional step many times without losing the fraction.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest
{
    @Test
    public void fixedPointKeepsFractionsAndNegatives() {
        // -3 shifted left and then right by 16 gives -3 back, because >> keeps the sign.
        assertEquals(-3, MathUtil.toInt(MathUtil.toFixed(-3)));
        assertEquals(MathUtil.toFixed(1) / 2, MathUtil.divide(MathUtil.toFixed(1), MathUtil.toFixed(2)));
        assertEquals(MathUtil.toFixed(3), MathUtil.multiply(MathUtil.toFixed(6), MathUtil.toFixed(1) / 2));
    }

    @Test
    public void theProgressArrowAddsUpFractionsOfAPixel() {
        // RaceCanvas moves the arrow by 164*2/290 px a track segment, from x -3.
        final int step = MathUtil.divide(MathUtil.multiply(MathUtil.toFixed(164), MathUtil.toFixed(2)), MathUtil.toFixed(290));
        int arrow = MathUtil.toFixed(-3);
        for (int segment = 0; segment < 100; segment++) {
            // Each addition carries the fraction forward instead of truncating it each time.
            arrow += step;
        }
        // 100 * 1.131 - 3 = 110.1; whole pixels would give 97.
        assertEquals(110, MathUtil.toInt(arrow));
    }
}
