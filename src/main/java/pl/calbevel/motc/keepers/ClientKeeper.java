/*
 * Runs a started, unbound Android service that keeps client #1 in the foreground. Each start
 * request that carries an intent, other than ACTION_STOP_SERVICE, which stops the service, builds
 * a notification and promotes the service under notification id 101, and START_STICKY asks the
 * system to recreate the service after it is killed. The SDK level that decides which
 * startForeground overload is used comes from the starting intent's "tira" extra, so the caller
 * makes that choice.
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

import pl.calbevel.motc.ClientChooser;
import pl.calbevel.motc.R;

public class ClientKeeper extends Service {
    private static final String TAG = "MOTC";
    public static final String ACTION_START_SERVICE = "START_MY_SERVICE";
    public static final String ACTION_STOP_SERVICE = "STOP_MY_SERVICE";
    public static final String MY_CHANNEL_NAME = "Service Channel";
    public static final String MY_CHANNEL_ID = "notification_channel";
    private static String AppName = "REXIA #1";
    private static String AppDesc = "Klient #1 Rexii jest aktywny.";
    private final int MY_SERVICE_ID = 1;


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound, so any bind attempt fails with this
        // exception instead of returning null.
        throw new UnsupportedOperationException("onBind() called. Binding not supported");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy(): The service has been destroyed");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service after killing it, and
        // in that case no notification is posted and startForeground is not called.
        if (intent == null) {
            Log.d(TAG,"Service null");
        } else if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
            stopService();
        } else {
            // "tira" holds the lowest SDK level that starts the service with a foreground service type
            final int foregroundTypeMinSdk = intent.getIntExtra("tira", 0xDEADBEEF);
            Notification notification = createNotification();
            // If the extra is missing, the default 0xDEADBEEF is a negative Java int, so every SDK
            // level passes and the typed overload runs. With an extra of 34 on an API 33 device,
            // the two-argument call runs instead.
            if (Build.VERSION.SDK_INT >= foregroundTypeMinSdk) {
                startForeground(101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(101, notification);
            }
        }
        // START_STICKY has the system recreate the service after it is killed, which is what leads
        // to the null-intent branch above.
        return START_STICKY;
    }

    private Notification createNotification() {
        // NotificationChannel exists only from API 26. Creating a channel whose id is already
        // registered adds no second channel, so repeating this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Rexia Client Notifications";

            NotificationChannel channel = new NotificationChannel(MY_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent resultIntent = new Intent(this, ClientChooser.class);
        // Apps targeting Android 12 or later must give a PendingIntent FLAG_IMMUTABLE or
        // FLAG_MUTABLE. With request code 0, repeated calls reuse the same PendingIntent for
        // ClientChooser.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        // This channel id must match the one registered above, or on API 26 and later the
        // notification has no channel to post to.
        return new NotificationCompat.Builder(this, MY_CHANNEL_ID)
                .setContentTitle(AppName)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentText(AppDesc)
                .setContentIntent(contentIntent)
                .build();
    }

    private void stopService() {
        try {
            // STOP_FOREGROUND_REMOVE drops the notification along with the foreground state. The
            // constant dates from API 24, so older devices go straight to stopSelf.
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
