/*
 * Client slot 4 reuses StartupActivity, which ClientState.getClientId reports as id 4. The
 * constructor points the chat screen at ChatActivityClient4, and warning starts ClientKeeper4 as a
 * foreground service carrying the message, foregroundTypeMinSdk under the "tira" extra and the
 * action "START_MY_SERVICE4".
 */
package pl.calbevel.motc;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import pl.calbevel.motc.keepers.ClientKeeper4;

public class MultiClient4 extends StartupActivity {
    protected static Class<?> clientKeeperClass = ClientKeeper4.class;

    public MultiClient4(){
        chatActivityClass = ChatActivityClient4.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MultiClient4", "Client 4 started. PID: " + android.os.Process.myPid());
    }

    @Override
    public void warning(String message, int foregroundTypeMinSdk, int apiLevel) {
        Intent serviceIntent = new Intent(this, clientKeeperClass);
        serviceIntent.putExtra("tira", foregroundTypeMinSdk);
        serviceIntent.putExtra("message", message);
        serviceIntent.setAction("START_MY_SERVICE4");
        // If the device's SDK level is below apiLevel, nothing is started and the warning is
        // dropped.
        if (Build.VERSION.SDK_INT >= apiLevel) {
            startForegroundService(serviceIntent);
        }
    }
}
