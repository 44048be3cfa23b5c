/*
 * Reads and writes notification flags in one private preferences file: one flag for private
 * messages and one per channel, keyed by a prefix plus the raw channel name. Flags that were never
 * set read as enabled, and writes use apply(), so they are saved asynchronously and report no
 * failure.
 */
package pl.calbevel.motc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferencje powiadomien trzymane w prywatnym SharedPreferences aplikacji.
 */
final class SettingsStore {
    private static final String PREFS = "chat_settings";
    private static final String KEY_PRIV = "notifications_priv";
    /**
     * For example, channel "a" is stored under "notifications_channel_a".
     */
    private static final String KEY_CHANNEL_PREFIX = "notifications_channel_";

    private SettingsStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isPrivNotificationsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_PRIV, true);
    }

    static void setPrivNotificationsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_PRIV, enabled).apply();
    }

    static boolean isChannelNotificationsEnabled(Context context, String channelName) {
        return prefs(context).getBoolean(KEY_CHANNEL_PREFIX + channelName, true);
    }

    static void setChannelNotificationsEnabled(Context context, String channelName, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_CHANNEL_PREFIX + channelName, enabled).apply();
    }
}
