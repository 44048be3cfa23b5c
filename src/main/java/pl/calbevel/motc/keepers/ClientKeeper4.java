/*
 * Runs a started, unbound Android service that keeps client #4 in the foreground under
 * notification id 104 on channel "notification_channel4". Start requests log the process id. When
 * an intent other than ACTION_STOP_SERVICE, which stops the service, is present, the service
 * builds a notification that opens MultiClient4 on tap and calls startForeground, choosing the
 * typed overload when the device SDK is at least the "tira" extra. START_STICKY requests
 * recreation of the service after it is killed.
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

import pl.calbevel.motc.MultiClient4;
import pl.calbevel.motc.R;

public class ClientKeeper4 extends Service {
    private static final String TAG = "MOTC";
    public static final String ACTION_START_SERVICE = "START_MY_SERVICE4";
    public static final String ACTION_STOP_SERVICE = "STOP_MY_SERVICE4";
    public static final String MY_CHANNEL_NAME = "Service Channel";
    public static final String MY_CHANNEL_ID = "notification_channel4";

    private static String AppName = "REXIA #4";
    private static String AppDesc = "Klient #4 Rexii jest aktywny.";
    private final int MY_SERVICE_ID = 5;


    @Override
    public IBinder onBind(Intent intent) {
        // The service does not support binding, so any bind request fails here.
        throw new UnsupportedOperationException("onBind() called. Binding not supported");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy(): The service has been destroyed");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The PID is logged with AppName as the tag, so client #4's process can be told apart in
        // the log.
        int pid = android.os.Process.myPid();
        Log.d(AppName, "Current process PID: " + pid);
        // The system sends a null intent when it recreates the sticky service. In that case the
        // notification is skipped and the service is not put into the foreground.
        if (intent == null) {
            Log.d(TAG,"Service null");
        } else if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
            stopService();
        } else {
            // "tira" holds the lowest SDK level that starts the service with a foreground service type
            final int foregroundTypeMinSdk = intent.getIntExtra("tira", 0xDEADBEEF);
            Notification notification = createNotification();
            // Without the extra, the default 0xDEADBEEF is a negative int and every SDK level
            // passes. An extra of 34 on an API 34 device also passes, since the test is >=, while
            // the same value on API 33 falls to the two-argument call.
            if (Build.VERSION.SDK_INT >= foregroundTypeMinSdk) {
                // Id 104 gives client #4 its own notification, separate from ids 101 to 103. The
                // id must be non-zero.
                startForeground(104, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(104, notification);
            }
        }
        return START_STICKY;
    }

    private Notification createNotification() {
        // Channels exist only from API 26, and creating one whose id is already registered does
        // not add another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Rexia #4 Client Notifications";

            NotificationChannel channel = new NotificationChannel(MY_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent resultIntent = new Intent(this, MultiClient4.class);
        // FLAG_IMMUTABLE meets the Android 12 mutability requirement. Request code 0 means
        // repeated builds share one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        // The builder must name the same channel id that was registered above, or the notification
        // will not post on API 26 and later.
        return new NotificationCompat.Builder(this, MY_CHANNEL_ID)
                .setContentTitle(AppName)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentText(AppDesc)
                .setContentIntent(contentIntent)
                .build();
    }

    private void stopService() {
        try {
            // STOP_FOREGROUND_REMOVE, available from API 24, takes the notification down. Earlier
            // devices only call stopSelf.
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
