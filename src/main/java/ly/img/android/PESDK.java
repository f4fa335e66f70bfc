package ly.img.android;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The SDK's entry: the app hands it its context before any layer is made.
 */
public final class PESDK {

    private static Context appContext;

    private PESDK() {
    }

    /**
     * Hands the SDK the app's context, whose resources and theme the layers use.
     *
     * @param context
     *         any context of the app.
     */
    public static void init(@NonNull Context context) {
        // Keeps the application context rather than the one given, so this static field never
        // holds an activity alive.
        appContext = context.getApplicationContext();
    }

    /** @return the application context given to {@link #init(Context)} */
    public static Context getAppContext() {
        // Null until init has run.
        return appContext;
    }
}
