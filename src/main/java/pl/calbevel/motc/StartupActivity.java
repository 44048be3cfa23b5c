/*
 * Hosts the native game client in a NativeActivity and gives the native side Java services it can
 * call: dialogs, soft keyboard, chat calls with charset conversion, a key-value store and lock
 * reached through a content provider, notifications, update of client state, and client switching
 * or exit. Static entry points reach the live activity through a weak reference set in onCreate
 * and cleared in onDestroy. Lifecycle callbacks set the native frame-rate cap, record start and
 * stop in ClientState, and release audio focus and the noisy-audio receiver. UI work asked for
 * from other threads is posted to the main thread.
 */
package pl.calbevel.motc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

import pl.calbevel.motc.keepers.ClientKeeper;

public class StartupActivity extends NativeActivity {
    public static final String ACTION_START_SERVICE = "START_MY_SERVICE";
    public static final String ACTION_STOP_SERVICE = "STOP_MY_SERVICE";
    private static final String TAG = "Norvik";
    public static final String MY_CHANNEL_ID = "notification_channel";
    public static final String MY_CHANNEL_NAME = "Service Channel";
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Fair semaphore with zero permits, so displayFatalError blocks its caller until the dialog's
     * Close button releases exactly one permit.
     */
    private final Semaphore semaphore;
    protected static Class<?> clientKeeperClass = ClientKeeper.class;
    private final int MY_SERVICE_ID = 1;
    protected Class<?> chatActivityClass = ChatActivity.class;
    /**
     * Handler, flag and delay together debounce onChatUpdated so bursts of updates cause a single
     * chat refresh on the main thread.
     */
    private final android.os.Handler chatUpdateHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final java.util.concurrent.atomic.AtomicBoolean chatUpdateScheduled = new java.util.concurrent.atomic.AtomicBoolean(false);
    private static final long CHAT_UPDATE_DEBOUNCE_MS = 80L;
    private AudioManager audioManager;
    private Object audioFocusRequest;
    private boolean audioFocusGranted = false;
    private boolean spectatorDestroyed;
    private SpectatorManager spectatorManager;
    private boolean audioReceiverRegistered = false;
    private boolean activityStarted = false;
    /**
     * Process id plus a random UUID, made once per class load, so lock calls from this process
     * carry one owner id that differs from other processes and from later runs.
     */
    private static final String SECRET_LOCK_OWNER = android.os.Process.myPid() + ":" + java.util.UUID.randomUUID().toString();

    static {
        // The native library must be loaded before any of the native methods declared below can be
        // called.
        System.loadLibrary("otclientv8");
    }

    /**
     * Returns null for null input; text that windows-1252 cannot encode is returned unchanged,
     * otherwise it is converted, falling back to the input when the converter returns null.
     */
    private static String toNativeEncoding(String text) {
        if (text == null) {
            return null;
        }

        java.nio.charset.Charset windows1252 = java.nio.charset.Charset.forName("windows-1252");
        if (!windows1252.newEncoder().canEncode(text)) {
            android.util.Log.d(TAG, "Bypassing CP1250->CP1252 conversion, not encodable: " + text);
            return text;
        }

        String converted = EncodingUtil.convert(text, "windows-1250", "windows-1252");
        return converted != null ? converted : text;
    }

    /**
     * Gaining focus marks it granted and reports audio active only while the activity is started;
     * every kind of loss, including transient and duckable loss, clears the flag and reports
     * inactive.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocusGranted = true;
                notifyNativeAudioActive(activityStarted);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                audioFocusGranted = false;
                notifyNativeAudioActive(false);
                break;
        }
    };

    /**
     * Headphones being unplugged or a similar route change makes the game go quiet at once and
     * give up focus instead of playing through the speaker.
     */
    private final BroadcastReceiver audioBecomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                notifyNativeAudioActive(false);
                abandonGameAudioFocus();
            }
        }
    };

    public StartupActivity() {
        super();
        this.semaphore = new Semaphore(0, true);
    }

    private static native void setNativeAudioActive(boolean active);

    private void notifyNativeAudioActive(boolean active) {
        setNativeAudioActive(active);
    }

    private void requestGameAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        int result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? requestGameAudioFocusOreo()
            : audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        audioFocusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (audioFocusGranted && activityStarted) {
            notifyNativeAudioActive(true);
        }
    }

    /**
     * Does nothing before an AudioManager exists, and always clears the granted flag and stored
     * request afterwards, so calling it twice in a row (onStop then onDestroy) leaves the same
     * state.
     */
    private void abandonGameAudioFocus() {
        if (audioManager == null) {
            return;
        }

        // The request-object API is used only when a request object was actually stored; otherwise
        // the older listener-based call is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            abandonGameAudioFocusOreo();
        } else {
            audioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        audioFocusGranted = false;
        audioFocusRequest = null;
    }

    /**
     * Reuses a stored AudioFocusRequest when present so the object later passed to
     * abandonAudioFocusRequest is the same one that was requested; returns the AudioManager result
     * code.
     */
    private int requestGameAudioFocusOreo() {
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();

        AudioFocusRequest request = audioFocusRequest instanceof AudioFocusRequest
            ? (AudioFocusRequest) audioFocusRequest
            : new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .setWillPauseWhenDucked(true)
                .build();
        audioFocusRequest = request;
        return audioManager.requestAudioFocus(request);
    }

    private void abandonGameAudioFocusOreo() {
        audioManager.abandonAudioFocusRequest((AudioFocusRequest) audioFocusRequest);
    }

    private void registerAudioBecomingNoisyReceiver() {
        if (!audioReceiverRegistered) {
            registerReceiver(audioBecomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            audioReceiverRegistered = true;
        }
    }

    /**
     * Guarded by the flag because unregisterReceiver throws for a receiver that is not registered.
     */
    private void unregisterAudioBecomingNoisyReceiver() {
        if (!audioReceiverRegistered) {
            return;
        }

        unregisterReceiver(audioBecomingNoisyReceiver);
        audioReceiverRegistered = false;
    }

    /**
     * Synchronized with the destroy block in onDestroy: a start racing with destroy either
     * finishes before the manager is closed or throws because the activity is already destroyed.
     */
    public synchronized void startSpectator(int playerId, int socketFd) {
        if (spectatorDestroyed) {
            throw new IllegalStateException("Activity destroyed");
        }
        if (spectatorManager == null) {
            // The manager is created lazily on the first start and then reused for all later
            // players.
            spectatorManager = new SpectatorManager(this);
        }
        spectatorManager.start(playerId, socketFd);
    }

    /**
     * Before any start the manager is null and the call does nothing.
     */
    public synchronized void stopSpectator(int playerId) {
        SpectatorManager manager = spectatorManager;
        if (manager != null) {
            manager.stop(playerId);
        }
    }

    /**
     * Each secret method rejects null or empty keys locally without a provider call; a failed or
     * thrown provider call yields null, so the method returns false, or an empty string for
     * getSecretHash.
     */
    public boolean setSecretHash(String key, String value) {
        if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
            return false;
        }

        Bundle arg = new Bundle();
        arg.putString("value", value);
        Bundle response = callSecretVault("set", key, arg);
        return response != null && response.getBoolean("ok", false);
    }

    public boolean hasSecretHash(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }

        Bundle response = callSecretVault("has", key, null);
        return response != null && response.getBoolean("ok", false);
    }

    public String getSecretHash(String key) {
        if (key == null || key.isEmpty()) {
            return "";
        }

        Bundle response = callSecretVault("get", key, null);
        return response != null ? response.getString("value", "") : "";
    }

    public boolean removeSecretHash(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }

        Bundle response = callSecretVault("remove", key, null);
        return response != null && response.getBoolean("ok", false);
    }

    /**
     * Null expected or replacement values are sent as empty strings, so the provider cannot tell
     * them apart from explicit empty values.
     */
    public boolean compareAndSetSecretHash(String key, String expected, String replacement) {
        if (key == null || key.isEmpty()) {
            return false;
        }

        Bundle arg = new Bundle();
        arg.putString("expected", expected == null ? "" : expected);
        arg.putString("value", replacement == null ? "" : replacement);
        Bundle response = callSecretVault("compareAndSet", key, arg);
        return response != null && response.getBoolean("ok", false);
    }

    /**
     * The int lease is widened to a long extra; the owner id ties the lock to this process so
     * releaseSecretLock can prove ownership.
     */
    public boolean tryAcquireSecretLock(String key, int leaseMs) {
        if (key == null || key.isEmpty()) {
            return false;
        }

        Bundle arg = new Bundle();
        arg.putString("owner", SECRET_LOCK_OWNER);
        arg.putLong("leaseMs", leaseMs);
        Bundle response = callSecretVault("tryLock", key, arg);
        return response != null && response.getBoolean("ok", false);
    }

    public boolean releaseSecretLock(String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }

        Bundle arg = new Bundle();
        arg.putString("owner", SECRET_LOCK_OWNER);
        Bundle response = callSecretVault("unlock", key, arg);
        return response != null && response.getBoolean("ok", false);
    }

    /**
     * Sends the method name and key through ContentResolver.call; any exception, for example when
     * the provider cannot be reached, is logged and turned into a null result.
     */
    private Bundle callSecretVault(String method, String arg, Bundle extras) {
        try {
            return getContentResolver().call(SecretVaultProvider.URI, method, arg, extras);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Secret vault call failed: " + method, e);
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAwake.keepOn(this);
        // Static helpers such as sendChatMessage and joinChannelStatic read this reference; being
        // weak, it does not keep a destroyed activity alive.
        currentInstance = new WeakReference<>(this);
        android.util.Log.i(TAG, "StartupActivity onCreate class=" + getClass().getSimpleName() + ", pid=" + android.os.Process.myPid());
        ClientState.markStarted(this);
        // Also called from onResume; an UnsatisfiedLinkError from the native getter is logged, not
        // thrown, so startup continues.
        refreshLoggedCharacterNameFromNative();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-applied on every focus gain because the system can show the bars again, for
            // example after a dialog or the keyboard.
            hideSystemUI();
        }
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // Sticky immersive mode with layout flags so the game draws under the hidden status and
        // navigation bars and the layout does not jump when they briefly appear.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which hideKeyboard
        // does through the decor view's window token.
        imm.showSoftInput(getWindow().getDecorView(), InputMethodManager.SHOW_FORCED);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Shows a non-cancelable dialog on the UI thread and then blocks the calling thread until
     * Close is pressed; an interrupt ends the wait silently.
     */
    public void displayFatalError(final String message) {
        final StartupActivity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
                builder.setTitle("Norvik Fatal Error");
                builder.setMessage(message);
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        semaphore.release();
                    }
                });
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {}
    }

    public void updateClientInfo(String name) {
        ClientState.updateCharacterName(this, name);
    }

    private void refreshLoggedCharacterNameFromNative() {
        try {
            ClientState.updateCharacterName(this, getLoggedCharacterName());
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.w(TAG, "getLoggedCharacterName native method unavailable", e);
        }
    }

    public void changeClient() {
        Intent intent = new Intent(this, ClientChooser.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public void showChat(String localName) {
        Intent intent = new Intent(this, chatActivityClass);
        intent.putExtra("localName", localName);
        startActivity(intent);
    }

    public void onChatUpdated() {
        // Only the first call in a burst schedules work. With calls at 0, 30 and 60 ms, one
        // refresh runs at about 80 ms.
        if (!chatUpdateScheduled.compareAndSet(false, true)) {
            return;
        }

        chatUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before refreshing, so an update arriving during the refresh
                // schedules a new one rather than being lost.
                chatUpdateScheduled.set(false);
                ChatActivity.refreshCurrentChat();
            }
        }, CHAT_UPDATE_DEBOUNCE_MS);
    }

    // native chat editing
    public static native void commitText(String text);

    public static native String getChannels();

    public static native String getTabs();

    public static native String getMessages(String channel);

    public static native String getMessagesSince(String channel, long lastUpdate);

    public native void openPrivateChannel(String name);

    private static WeakReference<StartupActivity> currentInstance = new WeakReference<>(null);

    /**
     * Null arguments become empty strings; both are encoded as windows-1250 bytes, and characters
     * outside that charset are replaced with the charset's replacement byte by getBytes.
     */
    public static void sendChatMessage(String text, String receiver) {
        StartupActivity activity = currentInstance.get();
        // Without a live activity the message is dropped after a warning.
        if (activity == null) {
            android.util.Log.w(TAG, "Brak instancji StartupActivity - nie mozna wyslac wiadomosci");
            return;
        }

        String textOrEmpty = text != null ? text : "";
        String receiverOrEmpty = receiver != null ? receiver : "";
        java.nio.charset.Charset cp1250 = java.nio.charset.Charset.forName("windows-1250");
        activity.sendMessageBytes(textOrEmpty.getBytes(cp1250), receiverOrEmpty.getBytes(cp1250));
    }

    private native void sendMessageBytes(byte[] text, byte[] receiver);

    public native void joinChannel(int channelId);

    /**
     * These static wrappers do nothing when no activity is alive; only the channel name is passed
     * through toNativeEncoding.
     */
    public static void openPrivateChannelStatic(String name) {
        StartupActivity activity = currentInstance.get();
        if (activity != null) {
            activity.openPrivateChannel(toNativeEncoding(name));
        }
    }

    public static void joinChannelStatic(int channelId) {
        StartupActivity activity = currentInstance.get();
        if (activity != null) {
            activity.joinChannel(channelId);
        }
    }

    public static native String getVipList();

    public native String getLoggedCharacterName();

    private AlertDialog activeDialog = null;

    /**
     * Bit 0 of flags selects the multi-line layout. Input and description must be non-null,
     * because input.length() and description.isEmpty() are called on them.
     */
    public void showTextEdit(final String title, final String description, final String input, final int flags) {
        // Only one editor is kept at a time, so a previous dialog is dismissed before a new one is
        // built.
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        final StartupActivity activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                boolean multiLine = (flags & 1) > 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                int layout = multiLine ? R.layout.multiline_editor : R.layout.editor;
                View dialogView = LayoutInflater.from(activity).inflate(layout, findViewById(android.R.id.content), false);
                final EditText editText = dialogView.findViewById(R.id.input);
                editText.setText(input);
                // The cursor is put after the existing text so typing appends to it.
                editText.setSelection(input.length());
                if (!description.isEmpty())
                    builder.setMessage(description);
                builder.setView(dialogView);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Text is run through the Polish-to-Latin converter and trimmed before
                        // being committed to native code, so "  ąb  " reaches commitText without
                        // the surrounding spaces.
                        String converted = NativeCharactersConverter.convertPolishToLatin(editText.getText().toString());
                        commitText(converted.trim());
                        // Clears the field only if it still points at this dialog, so a newer
                        // dialog opened meanwhile stays tracked.
                        if (dialog == activeDialog) activeDialog = null;
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (dialog == activeDialog) activeDialog = null;
                    }
                });
                activeDialog = builder.show();
            }
        });
    }

    /**
     * The service is started only when the device's SDK level is at least minVersion; below that,
     * the message and foregroundTypeMinSdk are dropped.
     */
    public void warning(String message, int foregroundTypeMinSdk, int minVersion) {

        Intent serviceIntent = new Intent(this, clientKeeperClass);
        serviceIntent.putExtra("tira", foregroundTypeMinSdk);
        serviceIntent.putExtra("message", message);
        serviceIntent.setAction(ACTION_START_SERVICE);

        if (Build.VERSION.SDK_INT >= minVersion) {
            startForegroundService(serviceIntent);
        }
    }

    public void openUrl(String url) {
        if(!url.contains("://"))
            url = "http://" + url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public int getApkVersionCode() {
        PackageManager packageManager = getPackageManager();
        try {
            return packageManager.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            android.util.Log.e(TAG, "getApkVersionCode failed", e);
            // Returns 0 when the package lookup fails, which a caller cannot tell apart from a
            // real version code of 0.
            return 0;
        }
    }

    /**
     * Null text is shown as empty; the builder runs at once on the main thread and is posted there
     * from any other thread.
     */
    public void showNotify(String text) {
        final String message = text != null ? text : "";
        Runnable notifyRunnable = new Runnable() {
            @Override
            public void run() {
                // Notification channel
                android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    android.app.NotificationChannel channel = new android.app.NotificationChannel(NOTIFY_CHANNEL_ID, NOTIFY_CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                    // Creating a channel with an existing id does not replace it, so doing this on
                    // every call is harmless.
                    manager.createNotificationChannel(channel);
                }

                // Parsowanie tekstu (tytul\ntresc)
                String title = "OTClient";
                String content = message;
                // Text is split at the first newline: "Title\nLine1\nLine2" gives the title
                // "Title" and the content "Line1\nLine2". Without a newline the fixed default
                // title is used and the whole text becomes the content.
                int idx = message.indexOf('\n');
                if (idx >= 0) {
                    title = message.substring(0, idx);
                    content = message.substring(idx + 1);
                }

                // Notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(StartupActivity.this, NOTIFY_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setAutoCancel(true)
                        .setPriority(android.app.Notification.PRIORITY_DEFAULT);

                // Ids come from the clock truncated to int, so separate notifications usually get
                // different ids and do not replace each other.
                int notificationId = (int) System.currentTimeMillis();
                manager.notify(notificationId, builder.build());
            }
        };
        // Uruchamiaj na GUI-threadzie
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            notifyRunnable.run();
        } else {
            runOnUiThread(notifyRunnable);
        }
    }

    public static native void setFPSLimit(Integer fps);

    private static final String NOTIFY_CHANNEL_ID = "motc_notify";
    private static final String NOTIFY_CHANNEL_NAME = "Game Notifications";

    /**
     * This and the three methods below only post to the UI thread, so they can be called from any
     * thread; the work is done by ClientState or moveTaskToBack.
     */
    public void exitClient() {
        android.util.Log.i(TAG, "exitClient called from native");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClientState.confirmExit(StartupActivity.this);
            }
        });
    }

    public void closeCurrentClient() {
        android.util.Log.i(TAG, "closeCurrentClient called from native");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClientState.killCurrentClient(StartupActivity.this);
            }
        });
    }

    public void closeAllClients() {
        android.util.Log.i(TAG, "closeAllClients called from native");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClientState.exitApplication(StartupActivity.this);
            }
        });
    }

    public void minimizeClient() {
        android.util.Log.i(TAG, "minimizeClient called from native");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sends the whole task to the background without finishing the activity.
                moveTaskToBack(true);
            }
        });
    }

    // Ograniczenie FPS w trybie pause
    @Override
    protected void onPause() {
        super.onPause();
        // Caps rendering at 5 FPS while paused; onResume raises it back to 60.
        setFPSLimit(5);
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStarted = true;
        registerAudioBecomingNoisyReceiver();
    }

    @Override
    protected void onStop() {
        // The started flag is cleared first so a focus-gain callback arriving during teardown does
        // not report audio as active.
        activityStarted = false;
        notifyNativeAudioActive(false);
        abandonGameAudioFocus();
        unregisterAudioBecomingNoisyReceiver();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        android.util.Log.i(TAG, "StartupActivity onResume class=" + getClass().getSimpleName() + ", pid=" + android.os.Process.myPid());
        ClientState.markStarted(this);
        // Focus is requested on resume while it is released in onStop, so a pause without stop
        // keeps whatever focus is held.
        requestGameAudioFocus();
        refreshLoggedCharacterNameFromNative();
        setFPSLimit(60);
    }

    @Override
    protected void onDestroy() {
        // Same monitor as startSpectator and stopSpectator, so no start can create or reuse the
        // manager after it is closed.
        synchronized (this) {
            spectatorDestroyed = true;
            if (spectatorManager != null) {
                spectatorManager.close();
            }
        }
        android.util.Log.i(TAG, "StartupActivity onDestroy class=" + getClass().getSimpleName() + ", pid=" + android.os.Process.myPid());
        ClientState.markStopped(this);
        activityStarted = false;
        notifyNativeAudioActive(false);
        abandonGameAudioFocus();
        unregisterAudioBecomingNoisyReceiver();
        super.onDestroy();
        // Cleared only if it still refers to this instance, so a newer activity that has already
        // run onCreate keeps its reference.
        if (currentInstance.get() == this) {
            currentInstance = new WeakReference<>(null);
        }
    }
}
