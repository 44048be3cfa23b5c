package pl.calbevel.motc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.calbevel.motc.stub.Host;

/** Starting the app's screens through the host, and waiting for work off the main thread. */
final class Hosted {
    private Hosted() {
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type) throws Exception {
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }
}
