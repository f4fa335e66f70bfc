package ly.img.android.pesdk.backend.model.state;

import android.graphics.RectF;
import android.support.annotation.NonNull;

import ly.img.android.pesdk.backend.model.chunk.MultiRect;

/**
 * What the editor shows of the image.
 */
public class ShowState {

    /** The crop region in image pixels, set by the caller */
    private final RectF cropRegion = new RectF();

    /** @param cropRegion the crop region in image pixels */
    public void setCropRegion(@NonNull RectF cropRegion) {
        // Copied, so the caller may change its rect later without moving the crop region.
        this.cropRegion.set(cropRegion);
    }

    /**
     * @param result
     *         the rect to fill.
     * @return the result, holding the crop region in image pixels
     */
    @NonNull
    public MultiRect getCropRegion(@NonNull MultiRect result) {
        // Fills the caller's rect instead of handing out the field, so the stored region cannot be
        // changed through the result.
        result.set(cropRegion);
        return result;
    }
}
