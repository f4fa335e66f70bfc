package ly.img.android.pesdk.backend.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import ly.img.android.PESDK;

/**
 * An image in the app's resources.
 */
public class ImageSource {

    @DrawableRes
    private final int resId;

    private ImageSource(@DrawableRes int resId) {
        this.resId = resId;
    }

    /**
     * @param resId
     *         a drawable of the app.
     * @return the source of that drawable
     */
    @NonNull
    public static ImageSource create(@DrawableRes int resId) {
        return new ImageSource(resId);
    }

    /** @return the image, decoded from the app's resources */
    public Bitmap getBitmap() {
        // Decodes anew on each call, with no cache. PESDK.init must have run, or the context is
        // null and this throws.
        return BitmapFactory.decodeResource(PESDK.getAppContext().getResources(), resId);
    }
}
