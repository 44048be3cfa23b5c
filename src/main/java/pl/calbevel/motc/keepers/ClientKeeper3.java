/*
 * Runs a started, unbound Android service that keeps client #3 in the foreground under
 * notification id 103 on channel "notification_channel3". Each start logs the process id. A
 * non-null intent other than ACTION_STOP_SERVICE, which stops the service, then leads to building
 * a notification that opens MultiClient3 and promoting the service, using the typed
 * startForeground overload from the SDK level given in the "tira" extra. START_STICKY has the
 * system recreate the service after it is killed.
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

import pl.calbevel.motc.MultiClient3;
import pl.calbevel.motc.R;

public class ClientKeeper3 extends Service {
    private static final String TAG = "MOTC";
    public static final String ACTION_START_SERVICE = "START_MY_SERVICE3";
    public static final String ACTION_STOP_SERVICE = "STOP_MY_SERVICE3";
    public static final String MY_CHANNEL_NAME = "Service Channel";
    public static final String MY_CHANNEL_ID = "notification_channel3";

    private static String AppName = "REXIA #3";
    private static String AppDesc = "Klient #3 Rexii jest aktywny.";
    private final int MY_SERVICE_ID = 4;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so this service is reachable only through start requests.
        throw new UnsupportedOperationException("onBind() called. Binding not supported");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy(): The service has been destroyed");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The PID is logged under AppName as the tag, marking which process client #3's service
        // runs in.
        int pid = android.os.Process.myPid();
        Log.d(AppName, "Current process PID: " + pid);
        // A sticky restart delivers a null intent. The service then stays running without calling
        // startForeground.
        if (intent == null) {
            Log.d(TAG,"Service null");
        } else if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
            stopService();
        } else {
            // "tira" holds the lowest SDK level that starts the service with a foreground service type
            final int foregroundTypeMinSdk = intent.getIntExtra("tira", 0xDEADBEEF);
            Notification notification = createNotification();
            // The default 0xDEADBEEF is negative as a Java int, so a missing extra always selects
            // the typed overload. For example, an extra of 31 on an API 30 device uses the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= foregroundTypeMinSdk) {
                // Id 103 keeps this client's notification apart from the other keepers (101, 102,
                // 104). startForeground rejects an id of 0.
                startForeground(103, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(103, notification);
            }
        }
        return START_STICKY;
    }

    private Notification createNotification() {
        // NotificationChannel needs API 26. Registering an existing id again leaves a single
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Rexia #3 Client Notifications";

            NotificationChannel channel = new NotificationChannel(MY_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent resultIntent = new Intent(this, MultiClient3.class);
        // FLAG_IMMUTABLE is required when targeting Android 12 or later. A fixed request code 0
        // makes later calls return the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        // The channel id here has to match the registered channel, or the notification cannot post
        // on API 26 and later.
        return new NotificationCompat.Builder(this, MY_CHANNEL_ID)
                .setContentTitle(AppName)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentText(AppDesc)
                .setContentIntent(contentIntent)
                .build();
    }

    private void stopService() {
        try {
            // The removal flag clears the notification as the service leaves the foreground. It
            // exists from API 24, so older devices skip straight to stopSelf.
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
