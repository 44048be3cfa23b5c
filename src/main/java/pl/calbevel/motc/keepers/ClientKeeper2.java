/*
 * Runs a started, unbound Android service that keeps client #2 in the foreground under
 * notification id 102, with its own channel "notification_channel2". Every start request first
 * logs the current process id. If the request carries an intent other than ACTION_STOP_SERVICE,
 * which stops the service, the service then builds a notification whose tap opens MultiClient2
 * and calls startForeground. The "tira" extra sets the SDK level from which the typed
 * startForeground overload is used, and START_STICKY asks the system to recreate the service after
 * it is killed.
 */
package pl.calbevel.motc.keepers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import pl.calbevel.motc.MultiClient2;
import pl.calbevel.motc.R;

public class ClientKeeper2 extends Service {
    private static final String TAG = "MOTC";
    public static final String ACTION_START_SERVICE = "START_MY_SERVICE2";
    public static final String ACTION_STOP_SERVICE = "STOP_MY_SERVICE2";
    public static final String MY_CHANNEL_NAME = "Service Channel";
    public static final String MY_CHANNEL_ID = "notification_channel2";

    private static String AppName = "REXIA #2";
    private static String AppDesc = "Klient #2 Rexii jest aktywny.";
    private final int MY_SERVICE_ID = 3;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused with an exception, so clients can only start this service.
        throw new UnsupportedOperationException("onBind() called. Binding not supported");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy(): The service has been destroyed");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The PID is logged under AppName as the tag, so the log shows which process client #2's
        // service is running in.
        int pid = android.os.Process.myPid();
        Log.d(AppName, "Current process PID: " + pid);
        // A null intent comes from a system restart of the sticky service. Nothing is promoted to
        // the foreground on that path.
        if (intent == null) {
            Log.d(TAG,"Service null");
        } else if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
            stopService();
        } else {
            // "tira" holds the lowest SDK level that starts the service with a foreground service type
            final int foregroundTypeMinSdk = intent.getIntExtra("tira", 0xDEADBEEF);
            Notification notification = createNotification();
            // A missing extra leaves the negative int default 0xDEADBEEF, so the comparison holds
            // on every device and the three-argument call runs. An extra of 29 on an API 28 device
            // selects the two-argument call.
            if (Build.VERSION.SDK_INT >= foregroundTypeMinSdk) {
                // Id 102 differs from the other keepers' ids, so each client keeps its own
                // notification, and startForeground needs a non-zero id.
                startForeground(102, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(102, notification);
            }
        }
        return START_STICKY;
    }

    private Notification createNotification() {
        // Channels exist only from API 26. Re-registering the same id on every start does not
        // create duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Rexia #2 Client Notifications";

            NotificationChannel channel = new NotificationChannel(MY_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent resultIntent = new Intent(this, MultiClient2.class);
        // FLAG_IMMUTABLE satisfies the Android 12 PendingIntent mutability rule. Request code 0
        // with the same intent yields the same PendingIntent on each call.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        // The builder's channel id must equal the one registered above for the notification to
        // post on API 26 and later.
        return new NotificationCompat.Builder(this, MY_CHANNEL_ID)
                .setContentTitle(AppName)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentText(AppDesc)
                .setContentIntent(contentIntent)
                .build();
    }

    private void stopService() {
        try {
            // The notification is removed together with the foreground state. The
            // STOP_FOREGROUND_REMOVE constant needs API 24, so older devices only call stopSelf.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            }
            stopSelf();
        } catch (Exception e) {
            Log.d(TAG,"stopService(): Exception occurred during service stopping: " + e.getMessage());
        }
        Log.d(TAG,"stopService(): Service stopped");
    }

    private void startService() {
        Log.d(TAG,"startService(): Service started");
    }
}
