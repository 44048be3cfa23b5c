/*
 * Shows the notification settings screen: one switch for private messages and one row with a
 * switch per chat channel. The channel string from StartupActivity is fetched and parsed on a
 * background thread, then rendered on the UI thread, replacing previous rows. Each switch reads
 * its initial state from SettingsStore and writes changes back at once, with channel flags keyed
 * by the decoded channel name.
 */
package pl.calbevel.motc;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";

    private LinearLayout channelsContainer;
    private ProgressBar channelsLoading;
    private TextView channelsEmpty;
    private Switch privSwitch;

    /**
     * Mirrors the rows on screen; only renderChannels, running on the UI thread, writes it.
     */
    private final List<ChannelEntry> channels = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAwake.keepOn(this);
        EdgeToEdge.enable(this);
        setContentView(R.layout.settings_activity);

        channelsContainer = findViewById(R.id.channelsContainer);
        channelsLoading = findViewById(R.id.channelsLoading);
        channelsEmpty = findViewById(R.id.channelsEmpty);
        privSwitch = findViewById(R.id.privSwitch);

        setupPrivSwitch();
        loadChannels();
    }

    private void setupPrivSwitch() {
        boolean enabled = SettingsStore.isPrivNotificationsEnabled(this);
        // The stored state is applied before the listener is attached, so restoring it does not
        // trigger a write.
        privSwitch.setChecked(enabled);
        privSwitch.setOnCheckedChangeListener((button, isChecked) ->
            SettingsStore.setPrivNotificationsEnabled(this, isChecked));
    }

    /**
     * Shows the spinner and clears old rows first, then runs the fetch and parsing on a plain
     * thread; only renderChannels, posted back with runOnUiThread, touches views.
     */
    private void loadChannels() {
        channelsLoading.setVisibility(View.VISIBLE);
        channelsEmpty.setVisibility(View.GONE);
        channelsContainer.removeAllViews();

        new Thread(() -> {
            List<ChannelEntry> loaded = parseChannels(StartupActivity.getChannels());
            runOnUiThread(() -> renderChannels(loaded));
        }).start();
    }

    /**
     * Accepts a JSON array whose items are objects with "id" and "name", [id, name] pairs, or bare
     * name strings (id -1). Other items, id 65535 and names that decode empty are skipped. Any
     * exception is logged and the entries gathered so far are returned. Example: in
     * [{"id":1,"name":"Trade"},[65535,"X"],"Help"] the pair is dropped before decoding; the others
     * become ids 1 and -1 if their names decode non-empty.
     */
    static List<ChannelEntry> parseChannels(String serverList) {
        List<ChannelEntry> result = new ArrayList<>();
        if (serverList == null || serverList.isEmpty()) return result;

        try {
            Object parsed = new JSONTokener(serverList).nextValue();
            // A top-level value that is not an array, such as an object, gives an empty list.
            if (!(parsed instanceof JSONArray)) return result;
            JSONArray array = (JSONArray) parsed;

            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                if (item instanceof JSONObject) {
                    JSONObject object = (JSONObject) item;
                    // A missing id defaults to -1.
                    int id = object.optInt("id", -1);
                    if (id == 65535) continue;
                    String name = fromNativeEncoding(object.optString("name", ""));
                    if (!name.isEmpty()) result.add(new ChannelEntry(id, name));
                } else if (item instanceof JSONArray) {
                    JSONArray pair = (JSONArray) item;
                    int id = pair.optInt(0, -1);
                    if (id == 65535) continue;
                    String name = fromNativeEncoding(pair.optString(1, ""));
                    if (!name.isEmpty()) result.add(new ChannelEntry(id, name));
                } else if (item instanceof String) {
                    String name = fromNativeEncoding((String) item);
                    if (!name.isEmpty()) result.add(new ChannelEntry(-1, name));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Blad parsowania listy kanalow w ustawieniach", e);
        }
        return result;
    }

    /**
     * Clears rows and the cached list on each call, so reloading never duplicates rows; a null or
     * empty list shows the empty label instead.
     */
    private void renderChannels(List<ChannelEntry> loaded) {
        channelsLoading.setVisibility(View.GONE);
        channelsContainer.removeAllViews();
        channels.clear();

        if (loaded == null || loaded.isEmpty()) {
            channelsEmpty.setVisibility(View.VISIBLE);
            return;
        }
        channelsEmpty.setVisibility(View.GONE);
        channels.addAll(loaded);

        for (ChannelEntry channel : loaded) {
            channelsContainer.addView(buildChannelRow(channel));
        }
    }

    /**
     * The name view has zero width with weight 1, so it takes all spare width and pushes the
     * switch to the right edge; padding and margin are given in dp and converted by dpToPx.
     */
    private View buildChannelRow(ChannelEntry channel) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        row.setBackgroundResource(R.drawable.chat_button_background);

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dpToPx(8);
        row.setLayoutParams(rowParams);

        TextView nameView = new TextView(this);
        nameView.setText(channel.name);
        nameView.setTextColor(ContextCompat.getColor(this, R.color.white));
        nameView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(nameView);

        Switch channelSwitch = new Switch(this);
        // As with the private switch, the state is set before the listener exists; channels with
        // the same name share one stored flag.
        channelSwitch.setChecked(SettingsStore.isChannelNotificationsEnabled(this, channel.name));
        channelSwitch.setOnCheckedChangeListener((button, isChecked) ->
            SettingsStore.setChannelNotificationsEnabled(this, channel.name, isChecked));
        row.addView(channelSwitch);
        return row;
    }

    /**
     * Converts with EncodingUtil.convert from "windows-1252" to "windows-1250" and keeps the raw
     * string when that returns null.
     */
    static String fromNativeEncoding(String value) {
        String decoded = EncodingUtil.convert(value, "windows-1252", "windows-1250");
        return decoded != null ? decoded : value;
    }

    /**
     * Rounds to the nearest pixel; 12 dp at density 2.75 gives 33 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Immutable id and name pair; id is -1 when the source item carried none.
     */
    static class ChannelEntry {
        final int id;
        final String name;

        ChannelEntry(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
