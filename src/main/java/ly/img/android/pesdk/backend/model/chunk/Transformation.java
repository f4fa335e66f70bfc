package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Matrix;

/**
 * The matrix that maps the image's pixels onto the screen.
 */
public class Transformation extends Matrix {

    /**
     * A scratch buffer reused by each getter, so use one instance from one thread at a time.
     */
    private final float[] values = new float[9];

    /** @return the rotation of this matrix in degrees */
    public float getRotation() {
        getValues(values);
        return (float) Math.toDegrees(Math.atan2(values[MSKEW_Y], values[MSCALE_X]));
    }

    /** @return whether this matrix mirrors, which turns angles the other way */
    public boolean isFlipped() {
        getValues(values);
        // The sign of the 2x2 determinant. For example, scale(1, -1) gives 1 * -1 - 0 = -1, which
        // is mirrored.
        return values[MSCALE_X] * values[MSCALE_Y] - values[MSKEW_X] * values[MSKEW_Y] < 0;
    }

    /**
     * @param angle
     *         an angle in the image, in degrees.
     * @return that angle as seen on screen
     */
    public float mapRotation(float angle) {
        // For example, rotation 30 and angle 10 give 40. Once mirrored by scale(1, -1), angle 10
        // gives -10.
        return isFlipped() ? getRotation() - angle : getRotation() + angle;
    }
}
