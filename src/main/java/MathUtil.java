/**
 * Fixed-point arithmetic with 16 fraction bits.
 */
public final class MathUtil
{
    public static int toFixed(final int value) {
        return value << 16;
    }

    public static int toInt(final int fixed) {
        return fixed >> 16;
    }

    public static int multiply(final int a, final int b) {
        // The product is formed in a long, so multiplying two 16.16 values doesn't overflow before
        // the shift scales it back.
        return (int)((long)a * b >> 16);
    }

    public static int divide(final int a, final int b) {
        // The dividend is shifted in a long to keep the result's 16 fraction bits; a zero divisor
        // throws ArithmeticException.
        return (int)(((long)a << 16) / b);
    }
}
