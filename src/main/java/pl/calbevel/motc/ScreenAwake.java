/*
 * Sets the keep-screen-on flag on the given activity's window while that window is shown.
 */
package pl.calbevel.motc;

import android.app.Activity;
import android.view.WindowManager;

final class ScreenAwake {
    private ScreenAwake() {
    }

    static void keepOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
