package ly.img.android.pesdk.backend.layer;

import android.animation.ValueAnimator;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.view.MotionEvent;

import java.util.ArrayList;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.focus.R;
import ly.img.android.pesdk.backend.layer.base.UILayer;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.ImgLyActivity;
import ly.img.android.pesdk.utils.MathUtils;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * Handles the rendering of the current focus settings.
 */
public class FocusUILayer extends UILayer {

    /** Focus modes whose UI can be touched on the stage. */
    private static final ArrayList<FocusSettings.MODE> TOUCHABLE_FOCUS_MODES = new ArrayList<>();

    static {
        // Add here touchable modes for the UI
        TOUCHABLE_FOCUS_MODES.add(FocusSettings.MODE.LINEAR);
        TOUCHABLE_FOCUS_MODES.add(FocusSettings.MODE.MIRRORED);
        TOUCHABLE_FOCUS_MODES.add(FocusSettings.MODE.RADIAL);
    }

    /** The touch tolerance around the focus thumbs */
    private static final float TOUCH_OFFSET_IN_PIXEL = 24;

    private static final int INDICATOR_SHOW_TIME = 2000;
    private static final int INDICATOR_FADE_TIME = 500;

    private static final int X = 0;
    private static final int Y = 1;
    private final ValueAnimator indicatorAnimation;
    @NonNull
    private final Paint uiPaintHandle;
    @NonNull
    private final Paint uiPaintLine;

    private final float density;

    /** Default colors used if nothing other is set by styles */
    private static int HANDLE_THUMB_COLOR = 0x60ffffff;
    private static int INDICATOR_LINE_COLOR = 0x60ffffff;

    /** Alignment of the outer radius thumb. */
    private enum THUMB_ALIGNMENT {
        CENTER,
        BOTTOM
    }

    /** finger point modes */
    private enum FOCUS_THUMB_TYPE {
        NONE,
        INNER_RADIUS,
        OUTER_RADIUS
    }

    /** Current opacity of the focus indicator */
    private float indicatorAlpha;

    /**
     * Constructor of the focus UI Layer.<br/>
     * This class needs a {@link StateHandler} witch knows the current edit state.<br/>
     *
     * @param stateHandler
     *         the state handler of the editor.<br/>
     */
    public FocusUILayer(StateHandler stateHandler) {
        super(stateHandler);
        density = getResources().getDisplayMetrics().density;

        // Theme colors replace the static defaults for every instance, with white as the fallback.
        TypedArray array = PESDK.getAppContext().obtainStyledAttributes(ImgLyActivity.getThemeResource(), new int[]{
                ly.img.android.R.attr.imgly_sprite_handle_thumb_color});
        HANDLE_THUMB_COLOR = array.getColor(0, Color.WHITE);
        array.recycle();

        array = PESDK.getAppContext().obtainStyledAttributes(ImgLyActivity.getThemeResource(), new int[]{
                ly.img.android.R.attr.imgly_sprite_handle_line_color});
        INDICATOR_LINE_COLOR = array.getColor(0, Color.WHITE);

        array.recycle();

        uiPaintHandle = new Paint();
        uiPaintHandle.setAlpha(0xff);
        uiPaintHandle.setStyle(Paint.Style.STROKE);
        uiPaintHandle.setAntiAlias(true);
        uiPaintHandle.setFilterBitmap(true);

        uiPaintLine = new Paint();
        uiPaintLine.setAlpha(0xff);
        uiPaintLine.setStyle(Paint.Style.STROKE);
        uiPaintLine.setAntiAlias(true);
        uiPaintLine.setFilterBitmap(true);

        // The alpha goes from 1 to 0 over the fade time, after a show-time delay. Each update
        // redraws the UI.
        indicatorAnimation = ValueAnimator.ofFloat(1f, 0f);
        indicatorAnimation.setDuration(INDICATOR_FADE_TIME);
        indicatorAnimation.setStartDelay(INDICATOR_SHOW_TIME);

        focusSettings = getStateHandler().getStateModel(FocusSettings.class);
        focusSettings.addListener(new FocusSettings.Listener() {
            @Override
            public void onFocusModeChanged() {
                FocusUILayer.this.onFocusModeChanged();
            }

            @Override
            public void onFocusIntensityChanged() {
                FocusUILayer.this.onFocusIntensityChanged();
            }

            @Override
            public void onFocusAdjust() {
                FocusUILayer.this.onFocusAdjust();
            }
        });

        indicatorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                indicatorAlpha = (float) animation.getAnimatedValue();
                postInvalidateUi();
            }
        });
    }

    /** The current focus settings */
    private FocusSettings focusSettings;

    /** Bitmap of the center thumb*/
    private Bitmap centerThumbBitmap = ImageSource.create(R.drawable.imgly_icon_focus_center_thumb).getBitmap();
    /** Bitmap of the gradient thumb*/
    private Bitmap gradientThumbBitmap = ImageSource.create(R.drawable.imgly_icon_focus_gradient_thumb).getBitmap();

    private Matrix uiMatrixDummy = new Matrix();
    private RectF uiDummyRect = new RectF();

    private FocusSettings.ScaleContext imageContext;

    private final RectF focusInnerRect = new RectF();
    private MultiRect cropRegionDummy = MultiRect.permanent();

    /**
     * Set the current image size witch a given {@link Rect}.
     *
     * @param imageRect
     *         the new size
     */
    public void setImageRect(@NonNull Rect imageRect) {
        imageContext = focusSettings.generateScaledContext(imageRect);
        renderUi();
    }

    /** Stores the current mode a thumb of the focus */
    private FOCUS_THUMB_TYPE startThumbMode = FOCUS_THUMB_TYPE.NONE;

    /** Stores the radius of the inner circle at the start of the touch gesture */
    private float startFocusInnerRadius = 0;
    /** Stores the radius of the outer circle at the start of the touch gesture */
    private float startFocusOuterRadius = 0;

    /** Stores the angle of the focus at the start of the touch gesture */
    private float startFocusAngle = 0;

    /** Stores the x location of the focus center at the start of the touch gesture */
    private float startFocusCenterX = 0;
    /** Stores the y location of the focus center at the start of the touch gesture */
    private float startFocusCenterY = 0;

    @Override
    public boolean doRespondOnClick(@NonNull TransformedMotionEvent touchEvent) {
        return false;
    }

    @MainThread
    @Override
    public void onMotionEvent(@NonNull TransformedMotionEvent event) {
        // Touches are ignored while disabled or when the mode has no touchable UI, so no indicator
        // is shown for modes such as NO_FOCUS.
        if (!isEnabled() || !TOUCHABLE_FOCUS_MODES.contains(focusSettings.getFocusMode())) {
            return;
        }

        FocusSettings.ScaleContext focusContext = imageContext;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Holding a finger down keeps the indicator fully visible. Lifting it starts the
                // delayed fade.
                showIndicator(true);
                break;
            case MotionEvent.ACTION_UP:
                showIndicator(false);
                break;
        }

        // A checkpoint starts a new gesture segment. The current focus values are saved so later
        // diffs are applied to them and not added up over many events.
        if (event.isCheckpoint()) {
            startFocusAngle = focusContext.getFocusAngle();
            startFocusCenterX = focusContext.getFocusX();
            startFocusCenterY = focusContext.getFocusY();
            startFocusInnerRadius = focusContext.getFocusInnerRadius();
            // The real outer radius is stored here. The drawing code uses getFocusOuterRadius
            // instead.
            startFocusOuterRadius = focusContext.getRealFocusOuterRadius();

            // A thumb is only hit-tested for single-finger gestures. With more pointers, the thumb
            // mode from the last checkpoint is kept.
            if (event.getPointerCount() == 1) {
                TransformedMotionEvent screenEvent = event.getScreenEvent();
                startThumbMode = getTouchedThumbType(screenEvent.getPosition(0));
                screenEvent.recycle();

                // A drag on the outer thumb, or on the inner ring in radial mode, must rotate and
                // scale around the focus centre instead of around the finger, or the radius would
                // change as the centre moved.
                if (startThumbMode == FOCUS_THUMB_TYPE.INNER_RADIUS && focusSettings.getFocusMode() ==
                        FocusSettings.MODE.RADIAL ||
                        startThumbMode == FOCUS_THUMB_TYPE.OUTER_RADIUS) {
                    // Rotate and scale around the focus center
                    event.setFixedCenterPoint(startFocusCenterX, startFocusCenterY);
                }
            }
        } else {
            // The fixed centre is set again on every non-checkpoint event, because the transform
            // difference below is measured against it.
            if (startThumbMode == FOCUS_THUMB_TYPE.INNER_RADIUS && focusSettings.getFocusMode() ==
                    FocusSettings.MODE.RADIAL ||
                    startThumbMode == FOCUS_THUMB_TYPE.OUTER_RADIUS) {
                // Rotate and scale around the focus center
                event.setFixedCenterPoint(startFocusCenterX, startFocusCenterY);
            }

            TransformedMotionEvent.TransformDiff diff = event.getTransformDifference();

            if (startThumbMode == FOCUS_THUMB_TYPE.OUTER_RADIUS) {

                float currentFocusAngle = startFocusAngle + diff.angleDiff;
                float currentFocusRadius = startFocusOuterRadius + diff.distanceDiff;
                if (focusSettings.getFocusMode() == FocusSettings.MODE.LINEAR) {
                    // In linear mode the inner radius is always kept at half the outer radius. For
                    // example, an outer radius of 200 gives an inner radius of 100.
                    focusContext.setAngleAndRadius(currentFocusAngle, currentFocusRadius / 2f, currentFocusRadius);
                } else {
                    focusContext.setAngleAndRadius(currentFocusAngle, currentFocusRadius);
                }

            } else if (startThumbMode == FOCUS_THUMB_TYPE.INNER_RADIUS) {
                if (focusSettings.getFocusMode() == FocusSettings.MODE.RADIAL) {
                    float radiusDistance = startFocusInnerRadius + diff.distanceDiff;
                    focusContext.setFocusInnerRadius(radiusDistance);
                } else if (focusSettings.getFocusMode() == FocusSettings.MODE.MIRRORED) {
                    // Rotate the current and start touch points by the negated focus angle so the
                    // mirrored band lies horizontal. After that, only the y difference changes the
                    // band's half width.
                    float[] normalPos = rotatePointsAroundCenter(
                            startFocusCenterX,
                            startFocusCenterY,
                            -startFocusAngle,
                            new float[]{diff.currentX, diff.currentY, diff.startX, diff.startY}
                    );

                    // Convert the rotated touch into a signed pull away from the centre line. When
                    // the gesture started above the centre, dragging up must grow the radius, so
                    // the sign flips. The points are in image pixels, so a flipped screen changes
                    // nothing.
                    boolean isInverted = normalPos[3] < startFocusCenterY;
                    float yDifference = isInverted ? normalPos[3] - normalPos[1] : normalPos[1] - normalPos[3];
                    // Use the value after rotation now.
                    focusContext.setFocusInnerRadius(startFocusInnerRadius + yDifference);
                }
            } else {
                // Update center point
                float[] currentFocusCenter = {startFocusCenterX + diff.xDiff, startFocusCenterY + diff.yDiff};
                float currentFocusAngle = startFocusAngle + diff.angleDiff;

                // This call can also change startFocusCenterX and startFocusCenterY.
                keepPositionsInCropRange(currentFocusCenter);

                focusContext.setFocusPosition(
                        currentFocusCenter[X],
                        currentFocusCenter[Y],
                        currentFocusAngle,
                        startFocusInnerRadius * diff.scale
                );
            }

            diff.recycle();
        }

        renderUi();
    }

    /**
     * Limits the given touch events to the crop rect
     *
     * @param positions the positions to limit
     */
    protected void keepPositionsInCropRange(@Size(2) float[] positions) {
        RectF cropRegionRect = showState.getCropRegion(cropRegionDummy);
        float transformRotation = transformation.getRotation();

        // 1. First rotate positions to Crop axes
        float[] alignedTouchPos = rotatePointsAroundCenter(
                cropRegionRect.centerX(),
                cropRegionRect.centerY(),
                transformRotation,
                new float[]{positions[X], positions[Y]}
        );

        // 2. The clamp positions to crop rect
        alignedTouchPos[X] = MathUtils.clamp(alignedTouchPos[X], cropRegionRect.left, cropRegionRect.right);
        alignedTouchPos[Y] = MathUtils.clamp(alignedTouchPos[Y], cropRegionRect.top, cropRegionRect.bottom);

        // 3. Roate them back to normal space
        rotatePointsAroundCenter(cropRegionRect.centerX(), cropRegionRect.centerY(), -transformRotation,
                alignedTouchPos);

        // .. and apply the clamped values instead
        startFocusCenterX += alignedTouchPos[X] - positions[X];
        startFocusCenterY += alignedTouchPos[Y] - positions[Y];
        positions[X] = alignedTouchPos[X];
        positions[Y] = alignedTouchPos[Y];
    }

    /**
     * Returns the type of the currently touched focus thumb
     *
     * @param screenTouchPos the touch positions in screen coordinates
     * @return The touched thumb
     */
    protected FOCUS_THUMB_TYPE getTouchedThumbType(final float[] screenTouchPos) {
        if (isOnOuterRadiusThumb(screenTouchPos)) {
            return FOCUS_THUMB_TYPE.OUTER_RADIUS;
        }
        if (isOnInnerRadiusThumb(screenTouchPos)) {
            return FOCUS_THUMB_TYPE.INNER_RADIUS;
        }
        return FOCUS_THUMB_TYPE.NONE;
    }

    /**
     * Returns if the current touch event is near at the inner focus radius thumb
     *
     * @param screenTouchPos The touch positions in screen coordinates
     * @return If the touch event is near at the inner focus radius thumb
     */
    protected boolean isOnInnerRadiusThumb(float[] screenTouchPos) {
        float[] screenCenterPos = {startFocusCenterX, startFocusCenterY};
        transformation.mapPoints(screenCenterPos);
        float screenInnerRadius = transformation.mapRadius(startFocusInnerRadius);
        float screenFocusTargetAngle = transformation.mapRotation(startFocusAngle);
        float distanceToCircleLine;

        // In radial mode a hit is a touch within the tolerance of the circle line itself, not
        // anywhere inside the circle.
        if (focusSettings.getFocusMode() == FocusSettings.MODE.RADIAL) {
            // If the positions are only near at the center circle line, the positions are marked as 'hit'
            distanceToCircleLine = Math.abs(
                    TransformedMotionEvent.distance(screenTouchPos, screenCenterPos) - screenInnerRadius);
        } else if (focusSettings.getFocusMode() == FocusSettings.MODE.MIRRORED) {

            // calculate aligned position
            float[] alignedTouchPos = rotatePointsAroundCenter(
                    screenCenterPos[X],
                    screenCenterPos[Y],
                    -screenFocusTargetAngle,
                    new float[]{screenTouchPos[X], screenTouchPos[Y]}
            );

            // If the positions near at the upper or lower center line, the positions are marked as 'hit'
            // since we are using the alignedTouchPos we can do that only with the y coordinate
            distanceToCircleLine = Math.min(
                    Math.abs(alignedTouchPos[Y] - screenCenterPos[Y] + screenInnerRadius),
                    Math.abs(alignedTouchPos[Y] - screenCenterPos[Y] - screenInnerRadius)
            );
        } else {
            // in this mode we do not have a inner radius
            return false;
        }

        // Check if the requirement
        return TOUCH_OFFSET_IN_PIXEL * uiDensity >= distanceToCircleLine;
    }

    /**
     * Returns if the current touch event is near at the outer focus radius thumb
     *
     * @param touchPos The touch positions in screen coordinates
     * @return If the touch event is near at the outer focus radius thumb
     */
    protected boolean isOnOuterRadiusThumb(float[] touchPos) {
        float[] alignedOutRadThumbPos = rotatePointsAroundCenter(
                startFocusCenterX,
                startFocusCenterY,
                startFocusAngle,
                new float[]{
                        startFocusCenterX,
                        startFocusCenterY - startFocusOuterRadius,
                        startFocusCenterX,
                        startFocusCenterY + startFocusOuterRadius
                }
        );

        transformation.mapPoints(alignedOutRadThumbPos);

        float distanceToTop = TransformedMotionEvent.distance(
                alignedOutRadThumbPos[X],
                alignedOutRadThumbPos[Y],
                touchPos[X],
                touchPos[Y]);
        // Linear mode draws only one outer thumb, so only the first point is tested.
        boolean hasThumbOnBothSides = focusSettings.getFocusMode() != FocusSettings.MODE.LINEAR;

        if (hasThumbOnBothSides) {
            distanceToTop = Math.min(distanceToTop, TransformedMotionEvent.distance(
                    alignedOutRadThumbPos[2],
                    alignedOutRadThumbPos[3],
                    touchPos[X],
                    touchPos[Y])
            );
        }

        return TOUCH_OFFSET_IN_PIXEL * uiDensity >= distanceToTop;
    }

    /**
     * Generate a rotated points array by the given information
     *
     * @param centerX       The rotation center X value
     * @param centerY       The rotation center Y value
     * @param rotationAngle The angle of the rotation
     * @param points        The points array what will be rotated
     * @return The given rotated points array
     */
    protected synchronized float[] rotatePointsAroundCenter(float centerX, float centerY, float rotationAngle,
                                                            float[] points) {
        uiMatrixDummy.reset();
        uiMatrixDummy.preRotate(rotationAngle, centerX, centerY);
        uiMatrixDummy.mapPoints(points);
        return points;
    }

    public void onDrawUI(@NonNull Canvas canvas) {
        if (!isEnabled() || !TOUCHABLE_FOCUS_MODES.contains(focusSettings.getFocusMode())) {
            return;
        }

        FocusSettings.ScaleContext focusContext = imageContext;

        // remap settings for the UI view
        float[] screenCenterPos = {
                focusContext.getFocusX(),
                focusContext.getFocusY(),
        };

        float innerRadius = focusContext.getFocusInnerRadius();
        float outerRadius = focusContext.getFocusOuterRadius();
        float focusAngle = focusContext.getFocusAngle();

        transformation.mapPoints(screenCenterPos);
        innerRadius = transformation.mapRadius(innerRadius);
        outerRadius = transformation.mapRadius(outerRadius);
        focusAngle = transformation.mapRotation(focusAngle);

        // Render lines only, if the indicator is visible
        if (indicatorAlpha > 0) {
            uiPaintLine.setStrokeWidth(2 * density);
            // The lines fade with the indicator
            uiPaintLine.setColor(INDICATOR_LINE_COLOR);
            uiPaintLine.setAlpha(Math.round(Color.alpha(INDICATOR_LINE_COLOR) * indicatorAlpha));
            if (focusSettings.getFocusMode().equals(FocusSettings.MODE.RADIAL)) {
                // Draw a radius circle
                focusInnerRect.set(
                        screenCenterPos[X] - innerRadius,
                        screenCenterPos[Y] - innerRadius,
                        screenCenterPos[X] + innerRadius,
                        screenCenterPos[Y] + innerRadius
                );

                canvas.drawOval(focusInnerRect, uiPaintLine);

                // Draw center thumb
                drawFocusCenter(canvas, screenCenterPos[X], screenCenterPos[Y], focusAngle, innerRadius);

                drawFocusOuterRadiusThumb(canvas, screenCenterPos[X], screenCenterPos[Y],
                        focusAngle, outerRadius, THUMB_ALIGNMENT.BOTTOM
                );
                drawFocusOuterRadiusThumb(canvas, screenCenterPos[X], screenCenterPos[Y],
                        focusAngle + 180, outerRadius, THUMB_ALIGNMENT.BOTTOM
                );

            } else if (focusSettings.getFocusMode().equals(FocusSettings.MODE.MIRRORED)) {

                // Five times the larger stage side makes the lines reach past every edge at any
                // angle and offset.
                float lineWidth = Math.max(stage.width(), stage.height()) * 5;

                // Lines are built in image space and mapped to the screen afterwards
                float[] outerLinePoints = {
                        focusContext.getFocusX() - lineWidth,
                        focusContext.getFocusY() - focusContext.getFocusInnerRadius(),
                        focusContext.getFocusX() + lineWidth,
                        focusContext.getFocusY() - focusContext.getFocusInnerRadius(),
                        focusContext.getFocusX() - lineWidth,
                        focusContext.getFocusY() + focusContext.getFocusInnerRadius(),
                        focusContext.getFocusX() + lineWidth,
                        focusContext.getFocusY() + focusContext.getFocusInnerRadius(),
                };

                outerLinePoints = rotatePointsAroundCenter(
                        focusContext.getFocusX(),
                        focusContext.getFocusY(),
                        focusContext.getFocusAngle(),
                        outerLinePoints
                );
                transformation.mapPoints(outerLinePoints);

                canvas.drawLine(outerLinePoints[0], outerLinePoints[1], outerLinePoints[2], outerLinePoints[3],
                        uiPaintLine);
                canvas.drawLine(outerLinePoints[4], outerLinePoints[5], outerLinePoints[6], outerLinePoints[7],
                        uiPaintLine);

                // Draw center thumb
                drawFocusCenter(canvas, screenCenterPos[X], screenCenterPos[Y], focusAngle, innerRadius);

                drawFocusOuterRadiusThumb(canvas, screenCenterPos[X], screenCenterPos[Y],
                        focusAngle, outerRadius, THUMB_ALIGNMENT.BOTTOM
                );
                drawFocusOuterRadiusThumb(canvas, screenCenterPos[X], screenCenterPos[Y],
                        focusAngle + 180, outerRadius, THUMB_ALIGNMENT.BOTTOM
                );

            } else if (focusSettings.getFocusMode().equals(FocusSettings.MODE.LINEAR)) {
                float lineWidth = Math.max(stage.width(), stage.height()) * 5f;

                // These points are already in screen space, so they are rotated by the mapped focus
                // angle.
                float[] outerLinePoints = {
                        screenCenterPos[X] - lineWidth,
                        screenCenterPos[Y],
                        screenCenterPos[X] + lineWidth,
                        screenCenterPos[Y],
                };

                outerLinePoints = rotatePointsAroundCenter(
                        screenCenterPos[X],
                        screenCenterPos[Y],
                        focusAngle,
                        outerLinePoints
                );

                drawFocusCenter(canvas, screenCenterPos[X], screenCenterPos[Y], focusAngle, innerRadius);

                canvas.drawLine(outerLinePoints[0], outerLinePoints[1], outerLinePoints[2], outerLinePoints[3],
                        uiPaintLine);

                drawFocusOuterRadiusThumb(canvas, screenCenterPos[X], screenCenterPos[Y],
                        focusAngle, outerRadius, THUMB_ALIGNMENT.CENTER);
            }
        }
    }

    /**
     * Draws the outer radius thumb at a given position
     *
     * @param canvas the canvas to draw on
     * @param centerX The center of the thumb
     * @param centerY The center of the thumb
     * @param angle   The rotation of the gradient center
     * @param focusCenterOffset The distance of the thumb from the center
     * @param thumbAlignment  The alignment of the thumb
     */
    public void drawFocusOuterRadiusThumb(Canvas canvas, float centerX, float centerY, float angle, float focusCenterOffset,
                                          THUMB_ALIGNMENT thumbAlignment) {
        uiMatrixDummy.reset();

        // The canvas is saved before the rotation is concatenated and restored at the end, so the
        // rotation never leaks into later drawing.
        canvas.save();
        uiMatrixDummy.setRotate(angle, centerX, centerY);
        canvas.concat(uiMatrixDummy);

        switch (thumbAlignment) {
            case BOTTOM:
                // BOTTOM places the thumb's bottom edge at the offset distance. CENTER places its
                // middle at that distance.
                uiDummyRect.set(
                        centerX - gradientThumbBitmap.getWidth() / 2f,
                        centerY - gradientThumbBitmap.getHeight() - focusCenterOffset,
                        centerX + gradientThumbBitmap.getWidth() / 2f,
                        centerY - focusCenterOffset
                );
                break;
            case CENTER:
                uiDummyRect.set(
                        centerX - gradientThumbBitmap.getWidth() / 2f,
                        centerY - gradientThumbBitmap.getHeight() / 2f - focusCenterOffset,
                        centerX + gradientThumbBitmap.getWidth() / 2f,
                        centerY + gradientThumbBitmap.getHeight() / 2f - focusCenterOffset
                );
                break;
            default:
                // Only the two alignments are handled. Any new value throws here.
                throw new RuntimeException("Unsupported Alignment");
        }

        setPaintColorFilter(HANDLE_THUMB_COLOR);
        canvas.drawBitmap(gradientThumbBitmap, null, uiDummyRect, uiPaintHandle);

        canvas.restore();
    }

    /**
     * Draws the center thumb at a given position
     * @param canvas the canvas to draw on
     * @param centerX The center of the thumb
     * @param centerY The center of the thumb
     * @param angle   The rotation of the thumb
     * @param maxSize The maximal size of the thumb
     */
    public void drawFocusCenter(Canvas canvas, float centerX, float centerY, float angle, float maxSize) {
        uiMatrixDummy.reset();

        canvas.save();
        uiMatrixDummy.setRotate(angle, centerX, centerY);
        canvas.concat(uiMatrixDummy);

        // The thumb is drawn at half the bitmap size, so half the width and height act as half
        // extents. They are capped by the inner radius so the thumb never grows past the ring.
        float rectWidth = Math.min(centerThumbBitmap.getWidth() / 2f, maxSize);
        float rectHeight = Math.min(centerThumbBitmap.getHeight() / 2f, maxSize);

        uiDummyRect.set(
                centerX - rectWidth,
                centerY - rectHeight,
                centerX + rectWidth,
                centerY + rectHeight
        );

        setPaintColorFilter(HANDLE_THUMB_COLOR);
        canvas.drawBitmap(centerThumbBitmap, null, uiDummyRect, uiPaintHandle);

        canvas.restore();
    }

    private ColorMatrix inkColorMatrix = new ColorMatrix();

    private ColorMatrix colorMatrix = new ColorMatrix();

    private void setPaintColorFilter(int color) {
        // Saturation 1 resets colorMatrix to identity. Without this reset, the tone would build up
        // across calls.
        colorMatrix.setSaturation(1f);
        // This scales each channel, alpha included, by the theme color. A translucent theme color
        // therefore fades the thumb bitmap.
        ColorMatrix colorTone = new ColorMatrix(new float[]{
                Color.red(color) / 255f, 0f, 0f, 0f, 0f,
                0f, Color.green(color) / 255f, 0f, 0f, 0f,
                0f, 0f, Color.blue(color) / 255f, 0f, 0f,
                0f, 0f, 0f, Color.alpha(color) / 255f, 0f,
        });
        colorMatrix.postConcat(colorTone);
        colorMatrix.postConcat(inkColorMatrix);

        uiPaintHandle.setColor(color);
        uiPaintHandle.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    }

    @Override
    public void onActivated() {
        super.onActivated();
        postInvalidateUi();
    }

    @Override
    public void onDeactivated() {
        super.onDeactivated();
        postInvalidateUi();
    }

    /**
     * This layer maps its positions itself
     *
     * @return false
     */
    @Override
    public boolean isRelativeToCrop() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances of the same class count as equal. hashCode is not overridden.
        return o != null && this.getClass() == o.getClass();
    }

    @MainThread
    protected void onFocusModeChanged() {
        // Changing to any mode except NO_FOCUS briefly shows the indicator, then fades it.
        if (focusSettings.getFocusMode() != FocusSettings.MODE.NO_FOCUS) {
            showIndicator(false);
        }
        renderUi();
    }

    @MainThread
    protected void onFocusIntensityChanged() {
        renderUi();
    }

    protected void onFocusAdjust() {
        showIndicator(true);
    }

    public void showIndicator(boolean endless) {
        // When endless is set, the fade is cancelled and the alpha stays at 1 until the next
        // non-endless call.
        if (endless) {
            //Show indicator endless
            indicatorAnimation.cancel();
            indicatorAlpha = 1f;
        } else {
            // Start the indicator fade in and out
            indicatorAlpha = 1f;
            // The animation is restarted from the beginning, so repeated calls lengthen the
            // visible time.
            indicatorAnimation.cancel();
            indicatorAnimation.start();
        }
        postInvalidateUi();
    }
}
