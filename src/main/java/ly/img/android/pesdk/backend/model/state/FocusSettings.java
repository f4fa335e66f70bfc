package ly.img.android.pesdk.backend.model.state;

import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * The focus settings. They are kept relative to the image, so one setting maps onto any image
 * size: the centre as fractions of the image's width and height, the radii as fractions of its
 * longer side, the angle in degrees.
 */
public class FocusSettings {

    /** The focus modes */
    public enum MODE {
        NO_FOCUS,
        RADIAL,
        MIRRORED,
        LINEAR
    }

    /** Is told of each change, on the thread that made it. */
    public interface Listener {
        void onFocusModeChanged();

        void onFocusIntensityChanged();

        void onFocusAdjust();
    }

    private final ArrayList<Listener> listeners = new ArrayList<>();

    private MODE focusMode = MODE.NO_FOCUS;
    private float intensity = 0.5f;

    /**
     * The defaults put the centre in the middle, the inner radius at 0.1 and the outer at 0.2 of
     * the longer side: 160 and 320 px on 1600 x 1200.
     */
    private float focusX = 0.5f;
    private float focusY = 0.5f;
    private float focusAngle = 0f;
    private float focusInnerRadius = 0.1f;
    private float focusOuterRadius = 0.2f;

    /** @param listener told of each change from now on */
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @NonNull
    public MODE getFocusMode() {
        return focusMode;
    }

    public void setFocusMode(@NonNull MODE focusMode) {
        // Listeners are told even when the mode is unchanged.
        this.focusMode = focusMode;
        // A listener must not add a listener while it is being told, or this loop throws
        // ConcurrentModificationException.
        for (Listener listener : listeners) {
            listener.onFocusModeChanged();
        }
    }

    /** @param intensity the strength of the focus effect */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
        for (Listener listener : listeners) {
            listener.onFocusIntensityChanged();
        }
    }

    /**
     * @param imageRect
     *         the image's rect in its pixels.
     * @return the settings in that image's pixels
     */
    @NonNull
    public ScaleContext generateScaledContext(@NonNull Rect imageRect) {
        return new ScaleContext(imageRect);
    }

    /**
     * The settings in the pixels of one image. Its setters write back into the settings.
     */
    public class ScaleContext {

        @NonNull
        private final Rect imageRect;
        /** The image's longer side, the unit of the radii */
        private final float size;

        private ScaleContext(@NonNull Rect imageRect) {
            // Copied, so later changes to the caller's rect do not move this context.
            this.imageRect = new Rect(imageRect);
            // For example, 1600 x 1200 gives 1600. An empty rect gives 0, and the setters then
            // store Infinity or NaN.
            size = Math.max(imageRect.width(), imageRect.height());
        }

        public float getFocusX() {
            // For example, left 0, width 1600 and focusX 0.5 give 800.
            return imageRect.left + focusX * imageRect.width();
        }

        public float getFocusY() {
            return imageRect.top + focusY * imageRect.height();
        }

        public float getFocusAngle() {
            return focusAngle;
        }

        public float getFocusInnerRadius() {
            return focusInnerRadius * size;
        }

        /** @return the outer radius as stored, even where it is less than the inner radius */
        public float getRealFocusOuterRadius() {
            return focusOuterRadius * size;
        }

        /** @return the outer radius to draw: never less than the inner radius */
        public float getFocusOuterRadius() {
            return Math.max(getFocusInnerRadius(), getRealFocusOuterRadius());
        }

        public void setFocusPosition(float x, float y, float angle, float innerRadius) {
            // Turns image pixels back into fractions of the image. This is the inverse of
            // getFocusX and getFocusY.
            focusX = (x - imageRect.left) / imageRect.width();
            focusY = (y - imageRect.top) / imageRect.height();
            focusAngle = angle;
            // Only this step tells listeners, once, after all four values are stored.
            setFocusInnerRadius(innerRadius);
        }

        public void setAngleAndRadius(float angle, float outerRadius) {
            focusAngle = angle;
            // Stored even when less than the inner radius; getFocusOuterRadius raises it for
            // drawing.
            focusOuterRadius = outerRadius / size;
            onAdjust();
        }

        public void setAngleAndRadius(float angle, float innerRadius, float outerRadius) {
            // Stored without telling listeners: the call below tells them once for both radii.
            focusInnerRadius = innerRadius / size;
            setAngleAndRadius(angle, outerRadius);
        }

        public void setFocusInnerRadius(float radius) {
            focusInnerRadius = radius / size;
            onAdjust();
        }

        private void onAdjust() {
            for (Listener listener : listeners) {
                listener.onFocusAdjust();
            }
        }
    }
}
