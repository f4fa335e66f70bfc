package ly.img.android.pesdk.utils;

import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.view.MotionEvent;

/**
 * A screen {@link MotionEvent} whose positions read in image pixels. It also measures the
 * gesture since its last checkpoint, the last change of the set of fingers.
 */
public class TransformedMotionEvent {

    /**
     * The gesture's start in image pixels: the first two fingers at the last checkpoint. It is
     * kept here because the caller wraps each event anew.
     */
    private static final float[] startPoints = new float[4];
    /**
     * Shared by every instance, so only one gesture is measured at a time, and events must arrive
     * in order from one view.
     */
    private static int startPointCount;

    /** A recycled diff, taken by the next {@link #getTransformDifference()} */
    private static TransformDiff pooledDiff;

    @NonNull
    private final MotionEvent event;
    @NonNull
    private final Matrix screenToImage;

    /** The point that angle and distance are measured from, in image pixels, or null */
    private float[] fixedCenterPoint;

    private TransformedMotionEvent(@NonNull MotionEvent screenEvent, @NonNull Matrix screenToImage) {
        // Copies the event, since the caller may recycle its own after dispatch; recycle() frees
        // this copy.
        event = MotionEvent.obtain(screenEvent);
        this.screenToImage = screenToImage;
    }

    /**
     * Wraps a screen event; a checkpoint records the gesture's start.
     *
     * @param screenEvent
     *         the event in screen pixels.
     * @param screenToImage
     *         the matrix from the screen to the image's pixels.
     * @return the event in image pixels, to {@link #recycle()} after use
     */
    @NonNull
    public static TransformedMotionEvent obtain(@NonNull MotionEvent screenEvent, @NonNull Matrix screenToImage) {
        // The matrix is copied, so later changes by the caller do not shift this event.
        TransformedMotionEvent transformed = new TransformedMotionEvent(screenEvent, new Matrix(screenToImage));
        // Re-recorded whenever fingers join or leave, so later moves are measured from the current
        // set of fingers rather than jumping.
        if (transformed.isCheckpoint()) {
            transformed.recordStart();
        }
        return transformed;
    }

    /** Records the fingers that stay, without the one that leaves. */
    private void recordStart() {
        int action = getActionMasked();
        // On POINTER_UP the lifting finger is still in this event. It is skipped so that only the
        // fingers that stay become the start.
        int leaving = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        // After UP or CANCEL no finger stays, and the count is left at 0.
        boolean allLeave = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        startPointCount = 0;
        // Only the first two staying fingers are kept; a third is never measured.
        for (int i = 0; i < getPointerCount() && startPointCount < 2 && !allLeave; i++) {
            if (i != leaving) {
                // For example, with fingers 0, 1 and 2 where 1 lifts, the start holds 0 and 2 in
                // image pixels.
                System.arraycopy(getPosition(i), 0, startPoints, 2 * startPointCount++, 2);
            }
        }
    }

    public int getActionMasked() {
        return event.getActionMasked();
    }

    public int getPointerCount() {
        return event.getPointerCount();
    }

    /** @return the position of that finger in image pixels */
    @NonNull
    @Size(2)
    public float[] getPosition(int index) {
        float[] position = {event.getX(index), event.getY(index)};
        screenToImage.mapPoints(position);
        return position;
    }

    /** @return the same event in screen pixels, to {@link #recycle()} after use */
    @NonNull
    public TransformedMotionEvent getScreenEvent() {
        // An identity matrix, so positions read in screen pixels. It copies the event again and
        // records no checkpoint.
        return new TransformedMotionEvent(event, new Matrix());
    }

    public void recycle() {
        event.recycle();
    }

    /** @return whether the set of fingers changes with this event */
    public boolean isCheckpoint() {
        switch (getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Angle and distance are measured from this point to the fingers' centre, not between two
     * fingers.
     */
    public void setFixedCenterPoint(float x, float y) {
        // Held per wrapper, and each event gets a new wrapper, so set it on every event before
        // getTransformDifference.
        fixedCenterPoint = new float[]{x, y};
    }

    /** @return the change from the gesture's start to now, to {@link TransformDiff#recycle()} after use */
    @NonNull
    public TransformDiff getTransformDifference() {
        // Takes the pooled diff and empties the pool, so two calls without a recycle in between
        // never share one.
        TransformDiff diff = pooledDiff != null ? pooledDiff : new TransformDiff();
        pooledDiff = null;
        // Slots beyond the recorded count stay 0.
        float[] current = new float[4];
        // Reads the first indices of this event. After a finger lifts, the later fingers move down
        // one index, matching what the checkpoint recorded.
        for (int i = 0; i < startPointCount; i++) {
            System.arraycopy(getPosition(i), 0, current, 2 * i, 2);
        }
        float[] startCenter = centerOf(startPoints);
        float[] currentCenter = centerOf(current);
        diff.startX = startCenter[0];
        diff.startY = startCenter[1];
        diff.currentX = currentCenter[0];
        diff.currentY = currentCenter[1];
        diff.xDiff = diff.currentX - diff.startX;
        diff.yDiff = diff.currentY - diff.startY;

        // From the fixed point to the fingers' centre, else between two fingers
        float[] from = startPoints;
        float[] to = current;
        if (fixedCenterPoint != null) {
            // With a fixed point, one finger can turn and scale: the line runs from that point to
            // the fingers' centre.
            from = new float[]{fixedCenterPoint[0], fixedCenterPoint[1], startCenter[0], startCenter[1]};
            to = new float[]{fixedCenterPoint[0], fixedCenterPoint[1], currentCenter[0], currentCenter[1]};
        }
        // With one finger and no fixed point there is no line, so angle, distance and scale stay
        // neutral.
        boolean measured = fixedCenterPoint != null || startPointCount == 2;
        float startDistance = distance(from[0], from[1], from[2], from[3]);
        float currentDistance = distance(to[0], to[1], to[2], to[3]);
        // Not wrapped, so it lies in -360..360. For example, going from 170 to -170 gives -340.
        diff.angleDiff = measured ? angle(to) - angle(from) : 0;
        diff.distanceDiff = measured ? currentDistance - startDistance : 0;
        // For example, fingers 100 apart, then 200, give 2. A start distance of 0 gives 1 instead
        // of a division by zero.
        diff.scale = measured && startDistance != 0 ? currentDistance / startDistance : 1;
        return diff;
    }

    /** @return the centre of the first fingers */
    @Size(2)
    private static float[] centerOf(float[] points) {
        // Uses the recorded count for both arrays, since current holds exactly that many fingers.
        if (startPointCount < 2) {
            return new float[]{points[0], points[1]};
        }
        return new float[]{(points[0] + points[2]) / 2, (points[1] + points[3]) / 2};
    }

    /** @return the angle of the line from the first to the second point, in degrees */
    private static float angle(float[] points) {
        // The y axis grows downwards, so (0, 0) to (0, 1) is 90 degrees.
        return (float) Math.toDegrees(Math.atan2(points[3] - points[1], points[2] - points[0]));
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static float distance(@Size(2) float[] a, @Size(2) float[] b) {
        return distance(a[0], a[1], b[0], b[1]);
    }

    /**
     * The change of a gesture from its start to now; positions in image pixels, angles in
     * degrees.
     */
    public static class TransformDiff {
        public float startX;
        public float startY;
        public float currentX;
        public float currentY;
        public float xDiff;
        public float yDiff;
        public float angleDiff;
        public float distanceDiff;
        /** The current distance over the start distance */
        public float scale;

        /** Hands this diff back for the next {@link #getTransformDifference()}. */
        public void recycle() {
            // Only one diff is pooled, so recycling a second drops the first. A recycled diff is
            // overwritten by the next call.
            pooledDiff = this;
        }
    }
}
