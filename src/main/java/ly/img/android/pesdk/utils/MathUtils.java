package ly.img.android.pesdk.utils;

/**
 * Small math helpers.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /** @return the value, kept within min and max */
    public static float clamp(float value, float min, float max) {
        // When min exceeds max, min wins. For example, clamp(5, 3, 1) is 3.
        return Math.max(min, Math.min(value, max));
    }
}
