package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.RectF;
import android.support.annotation.NonNull;

/**
 * A {@link RectF} of the SDK.
 */
public class MultiRect extends RectF {

    /** @return a new rect that its holder keeps for good */
    @NonNull
    public static MultiRect permanent() {
        // Always a new rect: nothing here is pooled or reused.
        return new MultiRect();
    }
}
