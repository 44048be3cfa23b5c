/*
 * Host part: what Android does for the app and what Robolectric, running everything in one
 * process, leaves out. Before each run it installs the keystore stand-in, forgets the native
 * stand-in's state and binds the spectator services as the system would, where unbinding calls no
 * onServiceDisconnected; it starts an activity in the process that the manifest names for it and
 * reports that process to the ActivityManager.
 */
package pl.calbevel.motc.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.lang.reflect.Method;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.DefaultTestLifecycle;

import pl.calbevel.motc.SpectatorService;

public final class Host extends DefaultTestLifecycle {
    private static final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();

    @Override
    public void beforeTest(Method method) {
        super.beforeTest(method);
        Security.removeProvider(KeyStoreProvider.NAME);
        Security.addProvider(new KeyStoreProvider());
        NativeState.reset();
        processes.clear();
        Application app = RuntimeEnvironment.getApplication();
        List<Class<? extends Service>> slots = List.of(SpectatorService.One.class, SpectatorService.Two.class,
            SpectatorService.Three.class, SpectatorService.Four.class);
        for (Class<? extends Service> slot : slots) {
            Intent intent = new Intent(app, slot);
            IBinder binder = Robolectric.buildService(slot, intent).create().get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, slot), binder);
        }
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Creates and resumes the activity that the intent names, in the process of its manifest entry. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        String process = app.getPackageManager().getActivityInfo(component, 0).processName;
        boolean known = false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            known |= info.processName.equals(process);
        }
        if (!known) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.processName = process;
            info.pid = 1000 + processes.size();
            processes.add(info);
            shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setProcesses(processes);
        }
        Class<T> type = (Class<T>) Class.forName(component.getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
