/*
 * Host part, a stand-in for what the device does when a NativeActivity is created: Robolectric's
 * sandbox can't run NativeActivity.onCreate (it casts the class loader to BaseDexClassLoader and
 * loads the code natively). This shadow reads android.app.lib_name from the activity's
 * meta-data, loads that library (the stand-in in stubs/native) and runs Activity.onCreate.
 */
package pl.calbevel.motc.stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) throws PackageManager.NameNotFoundException {
        ActivityInfo info = realActivity.getPackageManager()
            .getActivityInfo(realActivity.getComponentName(), PackageManager.GET_META_DATA);
        String library = info.metaData == null ? null : info.metaData.getString(NativeActivity.META_DATA_LIB_NAME);
        System.loadLibrary(library != null ? library : "main");
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
