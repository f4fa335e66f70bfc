package ly.img.android.pesdk.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.layer.FocusUILayer;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.ShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * The calling app's part, with Robolectric as the Android host: a view that draws the focus layer
 * and hands it touches. Run it with {@code mvn -q test -Dtest=FocusExample}, and {@code -Dmode=LINEAR}
 * (or MIRRORED) for another mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FocusExample {

    /** The image, fitted into the view */
    public static final Rect IMAGE = new Rect(0, 0, 1600, 1200);
    /**
     * Exactly half of IMAGE, so fitting scales by 0.5 with no offset.
     */
    public static final Rect STAGE = new Rect(0, 0, 800, 600);

    /**
     * Hands the SDK the app's context and makes the edit state, with the whole image as the crop
     * region.
     */
    @NonNull
    public static StateHandler createState(@NonNull FocusSettings.MODE mode) {
        // Runs before any layer is made, since UILayer reads resources in its constructor.
        PESDK.init(RuntimeEnvironment.getApplication());
        StateHandler stateHandler = new StateHandler();
        stateHandler.getStateModel(FocusSettings.class).setFocusMode(mode);
        // The whole image is the crop region, so drags are held at the image's edges.
        stateHandler.getStateModel(ShowState.class).setCropRegion(new RectF(IMAGE));
        return stateHandler;
    }

    /** @return a view that shows the image fitted, with the layer on it activated */
    @NonNull
    public static View showLayer(@NonNull FocusUILayer layer) {
        Matrix imageToScreen = new Matrix();
        // CENTER keeps the aspect ratio. Here that gives scale 0.5 and no translation.
        imageToScreen.setRectToRect(new RectF(IMAGE), new RectF(STAGE), Matrix.ScaleToFit.CENTER);
        return showLayer(layer, imageToScreen);
    }

    /** @return a view that draws the layer and hands it its touches, with the layer activated */
    @NonNull
    public static View showLayer(@NonNull FocusUILayer layer, @NonNull Matrix imageToScreen) {
        Matrix screenToImage = new Matrix();
        // Inverted once here and shared by every event's wrapper, which copies it.
        imageToScreen.invert(screenToImage);

        View view = new View(PESDK.getAppContext()) {
            @Override
            protected void onDraw(@NonNull Canvas canvas) {
                layer.onDrawUI(canvas);
            }

            @Override
            public boolean onTouchEvent(@NonNull MotionEvent screenEvent) {
                TransformedMotionEvent event = TransformedMotionEvent.obtain(screenEvent, screenToImage);
                layer.onMotionEvent(event);
                // Frees the copy the wrapper made; the view's own event is left to its sender.
                event.recycle();
                // True, so the view keeps receiving the gesture after DOWN.
                return true;
            }
        };
        // Laid out by hand, since no window attaches this view, and drawing needs its size.
        view.layout(STAGE.left, STAGE.top, STAGE.right, STAGE.bottom);
        layer.setView(view, STAGE, imageToScreen);
        layer.setImageRect(IMAGE);
        layer.onActivated();
        return view;
    }

    /** Drags one finger over the view from (x1, y1) to (x2, y2), in screen pixels, and lifts it. */
    public static void drag(@NonNull View view, float x1, float y1, float x2, float y2) {
        // One down time for the whole drag, as in a single gesture.
        long time = SystemClock.uptimeMillis();
        touch(view, time, MotionEvent.ACTION_DOWN, x1, y1);
        for (int step = 1; step <= 4; step++) {
            // Four even steps: for example, x 400 to 560 passes 440, 480, 520 and 560.
            touch(view, time, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 4, y1 + (y2 - y1) * step / 4);
        }
        touch(view, time, MotionEvent.ACTION_UP, x2, y2);
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** @return the view as drawn now, over a dark image */
    @NonNull
    public static Bitmap draw(@NonNull View view) {
        Bitmap bitmap = Bitmap.createBitmap(STAGE.width(), STAGE.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Black ground, so the overlay's grey levels read straight from the red channel.
        canvas.drawColor(Color.BLACK);
        view.draw(canvas);
        return bitmap;
    }

    @Test
    public void run() throws IOException {
        // An unknown mode name makes valueOf throw IllegalArgumentException.
        FocusSettings.MODE mode = FocusSettings.MODE.valueOf(System.getProperty("mode", "RADIAL"));
        StateHandler stateHandler = createState(mode);
        FocusUILayer layer = new FocusUILayer(stateHandler);
        View view = showLayer(layer);
        FocusSettings.ScaleContext focus = stateHandler.getStateModel(FocusSettings.class).generateScaledContext(IMAGE);

        print("before", focus);
        // From the focus centre, in the middle of the view, to the right and down
        drag(view, 400, 300, 560, 380);
        print("after", focus);

        // Relative to the working directory; the target directory must exist for the stream to
        // open.
        File png = new File("target/focus-" + mode + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            draw(view).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Overlay drawn to " + png.getAbsolutePath());
    }

    private static void print(String when, FocusSettings.ScaleContext focus) {
        System.out.printf("Focus %s the drag: centre (%.0f, %.0f), angle %.0f, inner radius %.0f, outer radius %.0f"
                + " (image pixels)%n", when, focus.getFocusX(), focus.getFocusY(), focus.getFocusAngle(),
                focus.getFocusInnerRadius(), focus.getFocusOuterRadius());
    }
}
