/*
 * Client slot 3 reuses StartupActivity, which ClientState.getClientId reports as id 3. The
 * constructor points the chat screen at ChatActivityClient3, and warning starts ClientKeeper3 as a
 * foreground service carrying the message, foregroundTypeMinSdk under the "tira" extra and the
 * action "START_MY_SERVICE3".
 */
package pl.calbevel.motc;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import pl.calbevel.motc.keepers.ClientKeeper3;

public class MultiClient3 extends StartupActivity {
    protected static Class<?> clientKeeperClass = ClientKeeper3.class;

    public MultiClient3(){
        chatActivityClass = ChatActivityClient3.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MultiClient3", "Client 3 started. PID: " + android.os.Process.myPid());
    }

    @Override
    public void warning(String message, int foregroundTypeMinSdk, int apiLevel) {
        Intent serviceIntent = new Intent(this, clientKeeperClass);
        serviceIntent.putExtra("tira", foregroundTypeMinSdk);
        serviceIntent.putExtra("message", message);
        serviceIntent.setAction("START_MY_SERVICE3");
        // If the device's SDK level is below apiLevel, nothing is started and the warning is
        // dropped.
        if (Build.VERSION.SDK_INT >= apiLevel) {
            startForegroundService(serviceIntent);
        }
    }
}
