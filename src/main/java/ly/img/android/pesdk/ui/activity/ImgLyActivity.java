package ly.img.android.pesdk.ui.activity;

import android.app.Activity;

import ly.img.android.R;

/**
 * The editor's activity.
 */
public class ImgLyActivity extends Activity {

    /** @return the theme style whose attributes colour the editor's UI */
    public static int getThemeResource() {
        // Static, so it is usable before any activity exists.
        return R.style.ImglyTheme;
    }
}
