package pl.calbevel.motc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.L2;
import unnamed.Sc;
import unnamed.Tc;
import unnamed.Uc;
import unnamed.Vc;
import unnamed.Wc;
import unnamed.Xc;
import unnamed.sg;

/**
 * Started-only service that shows an ongoing notification and goes foreground on each non-null
 * start request, except that ACTION_STOP_SERVICE stops it. START_STICKY lets the system recreate
 * it after it is killed.
 */
public class ClientKeeper extends Service {
    public static final String ACTION_START_SERVICE = "START_MY_SERVICE";
    public static final String ACTION_STOP_SERVICE = "STOP_MY_SERVICE";
    public static final String MY_CHANNEL_ID = "notification_channel";
    public static final String MY_CHANNEL_NAME = "Service Channel";
    private static final String TAG = "MOTC";
    private final int MY_SERVICE_ID = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so any bind attempt throws.
        throw new UnsupportedOperationException("onBind() called. Binding not supported");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,  "onDestroy(): The service has been destroyed");
        super.onDestroy();
    }


    private Notification createNotification() {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;

        // From API 26 a notification without a registered channel is not shown, so the channel is
        // registered before building.
        if (sdkVersion >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = null;
            notificationChannel = ChannelHelper.create();

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }

        PendingIntent pendingIntent = null;
        Intent intent = new Intent(this, StartupActivity.class);
        // Android 12+ rejects PendingIntents without a mutability flag. A tap opens
        // StartupActivity.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        ArrayList<android.app.Notification.Action> actions = new ArrayList<>();
        ArrayList<Object> persons = new ArrayList<>();
        ArrayList<android.app.Notification.Action> wearActions = new ArrayList<android.app.Notification.Action>();

        android.app.Notification notification = new android.app.Notification();

        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        ArrayList<String> people = new ArrayList<>();

        CharSequence contentTitle = "REXIA";
        if (contentTitle.length() > 5120) {
            contentTitle = contentTitle.subSequence(0, 5120);
        }

        notification.icon = R.drawable.ic_stat_name;

        CharSequence contentText = "Klient Rexii jest aktywny.";
        if (contentText.length() > 5120) {
            contentText = contentText.subSequence(0, 5120);
        }

        android.app.Notification.Builder better = null;
        new ArrayList<>();
        Bundle bundle = new Bundle();
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel ID given here must match the channel registered above.
            better = new android.app.Notification.Builder(this, MY_CHANNEL_ID);
        } else {
            better = new android.app.Notification.Builder(this);
        }
        // The blank Notification leaves its fields at null or zero and its flags at 0. So ongoing,
        // auto-cancel and full-screen all end up false, and only when, icon, title, text and the
        // tap intent carry values.
        better.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & android.app.Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null).setContentIntent(pendingIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & android.app.Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(0, 0, false);
        Uc.b(better, null);
        better.setSubText(null).setUsesChronometer(false).setPriority(0);
        Iterator<android.app.Notification.Action> it = actions.iterator();
        if (it.hasNext()) {
            sg.g(it.next());
            throw null;
        }
        better.setShowWhen(true);
        Sc.i(better, false);
        Sc.g(better, null);
        Sc.j(better, null);
        Sc.h(better, false);
        Tc.b(better, null);
        Tc.c(better, 0);
        Tc.f(better, 0);
        Tc.d(better, null);
        Tc.e(better, notification.sound, notification.audioAttributes);
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            ArrayList<Object> better2 = new ArrayList<Object>(persons.size());
            Iterator<Object> it1 = persons.iterator();
            if (it1.hasNext()) {
                sg.g(it1.next());
                throw null;
            }
            L2 l2 = new L2(people.size() + better2.size());
            l2.addAll(better2);
            l2.addAll(people);
            people = new ArrayList<>(l2);
        }
        if (!people.isEmpty()) {
            String tmpName1 = null;
            Iterator<String> it2 = people.iterator();
            while(it2.hasNext()) {
                tmpName1 = it2.next();
                Tc.a(better, tmpName1);
            }
        }
        Bundle extras;
        if (wearActions.size() > 0) {
            extras = new Bundle();
            Bundle carExtensions = extras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensions2 = new Bundle(carExtensions);
            Bundle invisibleActions = new Bundle();
            if (wearActions.size() > 0) {
                Integer.toString(0);
                sg.g(wearActions.get(0));
                new Bundle();
                throw null;
            }
            carExtensions.putBundle("invisible_actions", invisibleActions);
            carExtensions2.putBundle("invisible_actions", invisibleActions);
            extras.putBundle("android.car.EXTENSIONS", carExtensions);
            bundle.putBundle("android.car.EXTENSIONS", carExtensions2);
        } else {
            extras = null;
        }
        better.setExtras(extras);
        Vc.e(better, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Wc.b(better, 0);
            Wc.e(better, null);
            Wc.f(better, null);
            Wc.g(better, 0L);
            Wc.d(better, 0);
            // From API 26 sound, lights and vibration come from the channel, so the
            // per-notification values are cleared. MY_CHANNEL_ID is a non-empty constant, so this
            // always runs there.
            if (!TextUtils.isEmpty(MY_CHANNEL_ID)) {
                better.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Iterator<Object> it3 = persons.iterator();
            if (it3.hasNext()) {
                sg.g(it3.next());
                throw null;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            better.setAllowSystemGeneratedContextualActions(true);
            Xc.b(better, null);
        }
        // Both branches build the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return better.build(); }
        return better.build();

    }

    private void startService() {
        Log.d(TAG, "startService(): Service started");
    }

    private void stopService() {

        try {
            // Removes the notification before stopping. Failures are only logged, and "stopped" is
            // logged either way.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        } catch (Exception e) {
            Log.d(TAG, "stopService(): Exception occurred during service stopping: " + e.getMessage());
        }
        Log.d(TAG, "stopService(): Service stopped");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // A sticky restart can deliver a null intent. In that case nothing is posted and the
        // service does not go foreground.
        if (intent == null) {
            Log.d(TAG, "Service null");
        } else if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
            stopService();
        } else {
            // When the "tira" extra is missing, the default is negative as an int, so the check
            // below is true and ForegroundHelper is used. Only an extra above the device's SDK
            // level takes the plain startForeground path.
            final int foregroundTypeMinSdk = intent.getIntExtra("tira", 0xDEADBEEF);
            // The notification is built before either branch, because going foreground needs it.
            // After startForegroundService this must happen within a few seconds or the app is
            // stopped.
            Notification notification = createNotification();
            if (Build.VERSION.SDK_INT >= foregroundTypeMinSdk) {
                ForegroundHelper.start(this, notification);
            } else {
                // This path posts under ID 101, not MY_SERVICE_ID.
                startForeground(101, notification);
            }
        }


        return START_STICKY;
    }
}
