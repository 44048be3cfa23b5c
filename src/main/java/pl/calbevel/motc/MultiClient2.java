/*
 * Client slot 2 reuses StartupActivity, which ClientState.getClientId reports as id 2. The
 * constructor points the chat screen at ChatActivityClient2, and warning starts ClientKeeper2 as a
 * foreground service carrying the message, foregroundTypeMinSdk under the "tira" extra and the
 * action "START_MY_SERVICE2".
 */
package pl.calbevel.motc;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import pl.calbevel.motc.keepers.ClientKeeper2;

public class MultiClient2 extends StartupActivity {
    protected static Class<?> clientKeeperClass = ClientKeeper2.class;

    public MultiClient2(){
        chatActivityClass = ChatActivityClient2.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MultiClient2", "Client 2 started. PID: " + android.os.Process.myPid());
    }

    @Override
    public void warning(String message, int foregroundTypeMinSdk, int apiLevel) {
        Intent serviceIntent = new Intent(this, clientKeeperClass);
        serviceIntent.putExtra("tira", foregroundTypeMinSdk);
        serviceIntent.putExtra("message", message);
        serviceIntent.setAction("START_MY_SERVICE2");
        // If the device's SDK level is below apiLevel, nothing is started and the warning is
        // dropped.
        if (Build.VERSION.SDK_INT >= apiLevel) {
            startForegroundService(serviceIntent);
        }
    }
}
