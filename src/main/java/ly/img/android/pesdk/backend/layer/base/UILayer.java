package ly.img.android.pesdk.backend.layer.base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.view.View;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.ShowState;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * A layer of on-screen UI over the image, drawn into and touched through the caller's view.
 */
public abstract class UILayer {

    @NonNull
    private final StateHandler stateHandler;

    /** Maps the image's pixels onto the screen */
    @NonNull
    protected final Transformation transformation = new Transformation();
    /** The view's area on screen */
    @NonNull
    protected final Rect stage = new Rect();
    @NonNull
    protected final ShowState showState;
    protected final float uiDensity;

    private View view;
    /**
     * False until onActivated is called, so a new layer starts inactive.
     */
    private boolean enabled;

    public UILayer(@NonNull StateHandler stateHandler) {
        this.stateHandler = stateHandler;
        // This is the handler's single ShowState, so a crop region set through the same handler
        // elsewhere is seen here.
        showState = stateHandler.getStateModel(ShowState.class);
        // Read in the constructor, so PESDK.init must run before any layer is made.
        uiDensity = getResources().getDisplayMetrics().density;
    }

    /**
     * Shows this layer in a view. Call it again when the view's size or the image's place changes.
     *
     * @param view
     *         the view that draws this layer and hands it its touches.
     * @param stage
     *         the view's area on screen.
     * @param imageToScreen
     *         the matrix from the image's pixels to the screen.
     */
    public void setView(@NonNull View view, @NonNull Rect stage, @NonNull Matrix imageToScreen) {
        this.view = view;
        // Copied into the layer's own rect and matrix, so the caller may reuse its objects
        // afterwards.
        this.stage.set(stage);
        transformation.set(imageToScreen);
        // Redraws at once in the new place. This calls invalidate, so setView belongs on the main
        // thread.
        renderUi();
    }

    @NonNull
    public StateHandler getStateHandler() {
        return stateHandler;
    }

    @NonNull
    public Resources getResources() {
        return PESDK.getAppContext().getResources();
    }

    /** @return whether the layer is active: shown and touchable */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Overrides must call super, or isEnabled no longer matches the activation.
     */
    @CallSuper
    public void onActivated() {
        enabled = true;
    }

    @CallSuper
    public void onDeactivated() {
        enabled = false;
    }

    /**
     * Redraws the view from any thread. Only the overlay is redrawn: no renderer of the image is
     * part of this project.
     */
    public void postInvalidateUi() {
        // Null until setView is called, so redraws asked for before then are dropped.
        if (view != null) {
            view.postInvalidate();
        }
    }

    /** Redraws the view, on the main thread. */
    public void renderUi() {
        if (view != null) {
            view.invalidate();
        }
    }

    /** @return whether the layer's positions are relative to the crop region */
    public boolean isRelativeToCrop() {
        return true;
    }

    public abstract boolean doRespondOnClick(@NonNull TransformedMotionEvent event);

    public abstract void onMotionEvent(@NonNull TransformedMotionEvent event);

    public abstract void onDrawUI(@NonNull Canvas canvas);
}
