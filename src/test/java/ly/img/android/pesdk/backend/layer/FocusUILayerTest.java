package ly.img.android.pesdk.backend.layer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.FocusSettings.MODE;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.example.FocusExample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The focus layer as the example joins it: the 1600 x 1200 image fitted at half size, so that the
 * default focus has its centre at (400, 300) on screen, its inner radius at 80 and its outer at 160.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FocusUILayerTest {

    /** The theme's line and thumb colours as drawn over the black image */
    private static final int LINE = 0x99;
    private static final int THUMB = 0xff;

    private FocusUILayer layer;
    private FocusSettings settings;
    private FocusSettings.ScaleContext focus;
    private View view;

    /** Shows the layer, then sets the mode, which flashes the indicator. */
    private void show(MODE mode) {
        // Frames run as the test moves the clock, not ahead of it
        ShadowChoreographer.setPaused(true);
        // Starts without focus, so that setting the mode below is a change the layer sees.
        StateHandler stateHandler = FocusExample.createState(MODE.NO_FOCUS);
        layer = new FocusUILayer(stateHandler);
        view = FocusExample.showLayer(layer);
        settings = stateHandler.getStateModel(FocusSettings.class);
        // In image pixels; the view shows these at half size.
        focus = settings.generateScaledContext(FocusExample.IMAGE);
        settings.setFocusMode(mode);
    }

    /** Asserts the grey level of each point (x, y, grey) of the view as drawn now. */
    private void assertDrawn(int... points) {
        Bitmap bitmap = FocusExample.draw(view);
        for (int i = 0; i < points.length; i += 3) {
            // Only red is read, as the ground and colours are grey, and it is allowed 16 levels of
            // difference.
            assertEquals("at " + points[i] + ", " + points[i + 1], points[i + 2],
                    Color.red(bitmap.getPixel(points[i], points[i + 1])), 16);
        }
    }

    private void assertFocus(float x, float y, float angle, float innerRadius, float outerRadius) {
        assertEquals(x, focus.getFocusX(), 0.5f);
        assertEquals(y, focus.getFocusY(), 0.5f);
        assertEquals(angle, focus.getFocusAngle(), 0.5f);
        assertEquals(innerRadius, focus.getFocusInnerRadius(), 0.5f);
        assertEquals(outerRadius, focus.getFocusOuterRadius(), 0.5f);
    }

    /** Moves the clock on in steps of 10 ms: the paused choreographer runs one frame per step. */
    private static void idle(long millis) {
        // Rounds up to whole steps: 15 ms runs two steps, 20 ms in all.
        for (long time = 0; time < millis; time += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Hands the view an event of the fingers at the screen points x, y, ... */
    private void touch(int action, float... points) {
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids run 0, 1, ... in order, so a pointer's index equals its id.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
        }
        // Down and event time are 0, x and y precision are 1, and everything else is 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void drawsTheOverlayOfEachMode() {
        show(MODE.RADIAL);
        // The ring, the centre thumb and two outer thumbs, with nothing between them
        assertDrawn(480, 300, LINE, 400, 300, THUMB, 400, 132, THUMB, 400, 468, THUMB, 440, 300, 0);
        settings.setFocusMode(MODE.MIRRORED);
        assertDrawn(100, 220, LINE, 100, 380, LINE, 400, 300, THUMB, 400, 132, THUMB, 400, 468, THUMB, 480, 300, 0);
        settings.setFocusMode(MODE.LINEAR);
        assertDrawn(100, 300, LINE, 400, 300, THUMB, 400, 140, THUMB, 400, 468, 0, 100, 220, 0);

        settings.setFocusMode(MODE.NO_FOCUS);
        assertDrawn(400, 300, 0, 100, 300, 0);
        settings.setFocusMode(MODE.RADIAL);
        layer.onDeactivated();
        assertDrawn(400, 300, 0, 480, 300, 0);
        layer.onActivated();
        assertDrawn(400, 300, THUMB, 480, 300, LINE);
    }

    @Test
    public void oneFingerMovesTheCentreWithinTheCropRegion() {
        show(MODE.RADIAL);
        FocusExample.drag(view, 400, 300, 560, 380);
        // Moved (160, 80) on screen, which is twice that in the image: 800 + 320 and 600 + 160.
        assertFocus(1120, 760, 0, 160, 320);
        // Past the image's right edge, the whole image being the crop region
        FocusExample.drag(view, 560, 380, 900, 380);
        // Screen x 900 is image x 1800, held at the crop region's right edge, 1600.
        assertFocus(1600, 760, 0, 160, 320);
    }

    @Test
    public void twoFingersTurnAndPinchAndTheFingerThatStaysMovesOn() {
        show(MODE.RADIAL);
        touch(MotionEvent.ACTION_DOWN, 350, 300);
        // The second finger goes down at index 1, set in the action's pointer-index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 350, 300, 450, 300);
        // A quarter turn round the centre, the fingers twice as far apart
        touch(MotionEvent.ACTION_MOVE, 400, 200, 400, 400);
        // Scale 2 doubles the inner radius from 160 to 320. The stored outer radius stays 320.
        assertFocus(800, 600, 90, 320, 320);
        touch(MotionEvent.ACTION_POINTER_UP, 400, 200, 400, 400);
        // The finger that stays is now index 0. Its 40 px move on screen is 80 in the image: 800 +
        // 80.
        touch(MotionEvent.ACTION_MOVE, 440, 400);
        touch(MotionEvent.ACTION_UP, 440, 400);
        assertFocus(880, 600, 90, 320, 320);
    }

    @Test
    public void outerThumbTurnsTheFocusAndSetsTheOuterRadius() {
        show(MODE.RADIAL);
        // From the upper thumb a quarter turn round the centre, to 240 px from it
        FocusExample.drag(view, 400, 140, 640, 300);
        assertFocus(800, 600, 90, 160, 480);
        // In LINEAR mode the inner radius follows as half the outer
        settings.setFocusMode(MODE.LINEAR);
        // To 200 above the centre: angle 0, outer radius 400, and inner radius half of that.
        FocusExample.drag(view, 640, 300, 400, 100);
        assertFocus(800, 600, 0, 200, 400);
    }

    @Test
    public void innerEdgeSetsTheRingsRadiusAndTheBandsHalfWidth() {
        show(MODE.RADIAL);
        // The ring's edge is moved from 480 to 520, a screen radius of 120, or 240 in the image.
        FocusExample.drag(view, 480, 300, 520, 300);
        assertFocus(800, 600, 0, 240, 320);
        // The band's edges at 300 -/+ 120: each pulled outwards
        settings.setFocusMode(MODE.MIRRORED);
        // The lower edge is moved from 420 to 440: a half-width of 140 on screen, 280 in the
        // image.
        FocusExample.drag(view, 250, 420, 250, 440);
        assertFocus(800, 600, 0, 280, 320);
        // The upper edge is moved from 160 to 150: 150 on screen, 300 in the image.
        FocusExample.drag(view, 250, 160, 250, 150);
        assertFocus(800, 600, 0, 300, 320);
    }

    @Test
    public void indicatorFadesAfterTheFingerLiftsAndShowsOnChanges() {
        show(MODE.RADIAL);
        // Long enough for the flash from setting the mode to fade out completely.
        idle(2700);
        assertDrawn(400, 300, 0);
        FocusExample.drag(view, 400, 300, 400, 300);
        // Still fully shown 1900 ms after the lift, half at 2270, and gone by 2670.
        idle(1900);
        assertDrawn(400, 300, THUMB, 480, 300, LINE);
        // Halfway through the fade, which starts at the first frame after the finger lifts
        idle(370);
        assertDrawn(400, 300, THUMB, 480, 300, LINE / 2);
        idle(400);
        assertDrawn(400, 300, 0, 480, 300, 0);

        settings.setFocusMode(MODE.MIRRORED);
        assertDrawn(400, 300, THUMB);
        idle(2700);
        assertDrawn(400, 300, 0);
        // An adjustment shows it until the next fade starts
        focus.setFocusInnerRadius(100);
        idle(5000);
        assertDrawn(400, 300, THUMB);

        // Cleared, so that only the intensity change can set the flag.
        shadowOf(view).clearWasInvalidated();
        settings.setIntensity(1f);
        assertTrue(shadowOf(view).wasInvalidated());
    }

    @Test
    public void oneSettingMapsOntoAnyImageSize() {
        show(MODE.RADIAL);
        FocusExample.drag(view, 400, 300, 500, 350);
        // Twice the image size doubles every pixel value, because the fractions are the same.
        FocusSettings.ScaleContext twice = settings.generateScaledContext(new Rect(0, 0, 3200, 2400));
        assertEquals(2 * 1000, twice.getFocusX(), 0.5f);
        assertEquals(2 * 700, twice.getFocusY(), 0.5f);
        // The radii scale with the longer side, 3200 against 1600.
        assertEquals(2 * 160, twice.getFocusInnerRadius(), 0.5f);
        assertEquals(2 * 320, twice.getFocusOuterRadius(), 0.5f);
    }

    @Test
    public void outerRadiusIsDrawnNeverBelowTheInnerRadius() {
        show(MODE.RADIAL);
        // An inner radius of 400 against the stored outer radius of 320.
        focus.setFocusInnerRadius(400);
        assertEquals(320, focus.getRealFocusOuterRadius(), 0.5f);
        assertEquals(400, focus.getFocusOuterRadius(), 0.5f);
    }

    @Test
    public void transformationTellsItsRotationFlipAndMappedAngles() {
        Transformation transformation = new Transformation();
        // Scale only: rotation 0 and not flipped, so angles pass through unchanged.
        transformation.setScale(2, 3);
        assertEquals(10, transformation.mapRotation(10), 0.01f);
        transformation.postRotate(30);
        assertEquals(30, transformation.getRotation(), 0.01f);
        assertFalse(transformation.isFlipped());
        assertEquals(40, transformation.mapRotation(10), 0.01f);
        // setScale replaces the whole matrix, dropping the rotation.
        transformation.setScale(1, -1);
        assertTrue(transformation.isFlipped());
        assertEquals(-10, transformation.mapRotation(10), 0.01f);
    }

    @Test
    public void linesAndDragsFollowATurnedOrMirroredScreen() {
        show(MODE.LINEAR);
        Matrix imageToScreen = new Matrix();
        imageToScreen.setScale(0.5f, 0.5f);
        // A quarter turn about the view's centre, so LINEAR's horizontal line shows upright.
        imageToScreen.postRotate(90, 400, 300);
        view = FocusExample.showLayer(layer, imageToScreen);
        // The line turns with the image, the thumb to the right of the centre
        assertDrawn(400, 100, LINE, 100, 300, 0, 560, 300, THUMB);

        settings.setFocusMode(MODE.MIRRORED);
        imageToScreen.setScale(-0.5f, 0.5f);
        // Mirrored horizontally and moved back into the view: image x maps to 800 - x / 2.
        imageToScreen.postTranslate(800, 0);
        view = FocusExample.showLayer(layer, imageToScreen);
        // The lower band edge is at 300 + 80 on screen, and it is moved to 400: 100 on screen, 200
        // in the image.
        FocusExample.drag(view, 300, 380, 300, 400);
        assertFocus(800, 600, 0, 200, 320);
    }
}
