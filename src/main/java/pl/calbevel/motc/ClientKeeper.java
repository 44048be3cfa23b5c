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
        // From API 26 a notification without a registered channel is not shown, so the channel is
        // registered before building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = ChannelHelper.create();

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(this, StartupActivity.class);
        // Android 12+ rejects PendingIntents without a mutability flag. A tap opens
        // StartupActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        ArrayList<Notification.Action> actions = new ArrayList<>();
        ArrayList<Object> persons = new ArrayList<>();
        ArrayList<Notification.Action> wearActions = new ArrayList<Notification.Action>();

        Notification notification = new Notification();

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

        Notification.Builder builder;
        Bundle bundle = new Bundle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID given here must match the channel registered above.
            builder = new Notification.Builder(this, MY_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // The blank Notification leaves its fields at null or zero and its flags at 0. So ongoing,
        // auto-cancel and full-screen all end up false, and only when, icon, title, text and the
        // tap intent carry values.
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(contentTitle).setContentText(contentText).setContentInfo(null).setContentIntent(pendingIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(0, 0, false);
        Uc.b(builder, null);
        builder.setSubText(null).setUsesChronometer(false).setPriority(0);
        Iterator<Notification.Action> it = actions.iterator();
        if (it.hasNext()) {
            sg.g(it.next());
            throw null;
        }
        builder.setShowWhen(true);
        Sc.i(builder, false);
        Sc.g(builder, null);
        Sc.j(builder, null);
        Sc.h(builder, false);
        Tc.b(builder, null);
        Tc.c(builder, 0);
        Tc.f(builder, 0);
        Tc.d(builder, null);
        Tc.e(builder, notification.sound, notification.audioAttributes);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ArrayList<Object> personUris = new ArrayList<Object>(persons.size());
            Iterator<Object> it1 = persons.iterator();
            if (it1.hasNext()) {
                sg.g(it1.next());
                throw null;
            }
            L2 l2 = new L2(people.size() + personUris.size());
            l2.addAll(personUris);
            l2.addAll(people);
            people = new ArrayList<>(l2);
        }
        if (!people.isEmpty()) {
            String person = null;
            Iterator<String> it2 = people.iterator();
            while(it2.hasNext()) {
                person = it2.next();
                Tc.a(builder, person);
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
                sg.g(wearActions.get(0));
                throw null;
            }
            carExtensions.putBundle("invisible_actions", invisibleActions);
            carExtensions2.putBundle("invisible_actions", invisibleActions);
            extras.putBundle("android.car.EXTENSIONS", carExtensions);
            bundle.putBundle("android.car.EXTENSIONS", carExtensions2);
        } else {
            extras = null;
        }
        builder.setExtras(extras);
        Vc.e(builder, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Wc.b(builder, 0);
            Wc.e(builder, null);
            Wc.f(builder, null);
            Wc.g(builder, 0L);
            Wc.d(builder, 0);
            // From API 26 sound, lights and vibration come from the channel, so the
            // per-notification values are cleared. MY_CHANNEL_ID is a non-empty constant, so this
            // always runs there.
            if (!TextUtils.isEmpty(MY_CHANNEL_ID)) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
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
            builder.setAllowSystemGeneratedContextualActions(true);
            Xc.b(builder, null);
        }
        return builder.build();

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
