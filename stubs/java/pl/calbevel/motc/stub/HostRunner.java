/*
 * Host part: the Robolectric runner for the tests and the start, with the Host setup that stands
 * in for the device (robolectric.properties adds the NativeActivity shadow).
 */
package pl.calbevel.motc.stub;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Host.class;
    }
}
