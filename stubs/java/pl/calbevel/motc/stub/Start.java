/*
 * Host part: starts the app under Robolectric from the launcher that the manifest declares,
 * presses client 1's button, and prints what the chooser shows once the client runs.
 */
package pl.calbevel.motc.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.calbevel.motc.R;

public final class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(HostRunner.class)
    public static final class Launch {
        @Test
        public void launch() throws Exception {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
            main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            ActivityController<Activity> chooser = Host.start(main);
            chooser.get().findViewById(R.id.button1).performClick();
            chooser.pause().stop();
            ActivityController<Activity> client = Host.start(shadowOf(chooser.get()).getNextStartedActivity());
            System.out.println("Started " + client.get().getClass().getSimpleName()
                + ", FPS cap " + NativeState.fpsLimit() + ", audio " + (NativeState.audioActive() ? "on" : "off"));
            client.pause().stop();
            chooser.restart().start().resume();
            print(chooser.get(), R.id.version);
            for (int id : new int[] {R.id.status1, R.id.status2, R.id.status3, R.id.status4}) {
                print(chooser.get(), id);
            }
        }

        private static void print(Activity activity, int id) {
            TextView view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                + view.getText().toString().replace('\n', ' '));
        }
    }
}
