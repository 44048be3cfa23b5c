/*
 * Chat screen of client 1 (ChatActivityClient2-4 are the same screen for the other slots): a row
 * of buttons for the open tabs, the messages of the selected tab, and an input with a send button.
 * Join opens a channel picked from the native channel list; Private opens a private chat with a
 * typed name or one from the VIP list. Native calls run on plain threads and only their results
 * are posted to the UI thread. Names and text from the native side are decoded as SettingsActivity
 * decodes channel names. StartupActivity calls refreshCurrentChat when the native side reports new
 * messages; it adds what came since the last update to the chat shown now.
 */
package pl.calbevel.motc;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {
    private static final String TAG = "ChatActivity";

    /**
     * The chat on screen; weak, as StartupActivity keeps currentInstance, so a destroyed chat is
     * not kept alive.
     */
    private static WeakReference<ChatActivity> currentChat = new WeakReference<>(null);

    private LinearLayout tabsContainer;
    private LinearLayout messagesContainer;
    private EditText messageInput;
    private String localName;
    /**
     * The selected tab and the time of its newest message shown; only the UI thread writes them.
     */
    private String currentTab;
    private long lastUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAwake.keepOn(this);
        EdgeToEdge.enable(this);
        setContentView(R.layout.chat_activity);

        tabsContainer = findViewById(R.id.tabsContainer);
        messagesContainer = findViewById(R.id.messagesContainer);
        messageInput = findViewById(R.id.messageInput);
        localName = getIntent().getStringExtra("localName");
        currentChat = new WeakReference<>(this);

        findViewById(R.id.sendButton).setOnClickListener(v -> sendMessage());
        findViewById(R.id.joinButton).setOnClickListener(v -> chooseChannel());
        findViewById(R.id.privateButton).setOnClickListener(v -> choosePrivateChat());
        loadTabs(null);
    }

    @Override
    protected void onDestroy() {
        if (currentChat.get() == this) {
            currentChat = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    /**
     * Adds the messages of the shown tab that are newer than its last update; does nothing when
     * no chat is open.
     */
    public static void refreshCurrentChat() {
        ChatActivity chat = currentChat.get();
        if (chat != null && chat.currentTab != null) {
            String tab = chat.currentTab;
            long since = chat.lastUpdate;
            new Thread(() -> {
                String messages = StartupActivity.getMessagesSince(tab, since);
                chat.runOnUiThread(() -> chat.addMessages(tab, messages));
            }).start();
        }
    }

    /**
     * Runs the native call, if any, then reads the tabs, and selects the given tab or, when it is
     * null or closed, the current one or else the first.
     */
    private void loadTabs(Runnable nativeCall) {
        new Thread(() -> {
            if (nativeCall != null) {
                nativeCall.run();
            }
            List<String> tabs = parseNames(StartupActivity.getTabs());
            runOnUiThread(() -> renderTabs(tabs));
        }).start();
    }

    private void renderTabs(List<String> tabs) {
        tabsContainer.removeAllViews();
        for (String tab : tabs) {
            Button button = new Button(this);
            button.setText(tab);
            button.setOnClickListener(v -> selectTab(tab));
            tabsContainer.addView(button);
        }
        if (!tabs.contains(currentTab)) {
            currentTab = null;
            messagesContainer.removeAllViews();
        }
        if (currentTab == null && !tabs.isEmpty()) {
            selectTab(tabs.get(0));
        }
    }

    private void selectTab(String tab) {
        currentTab = tab;
        lastUpdate = 0;
        messagesContainer.removeAllViews();
        new Thread(() -> {
            String messages = StartupActivity.getMessages(tab);
            runOnUiThread(() -> addMessages(tab, messages));
        }).start();
    }

    /**
     * Drops results for a tab that is no longer shown and messages not newer than the last update,
     * so a late or repeated answer adds nothing twice.
     */
    private void addMessages(String tab, String json) {
        if (!tab.equals(currentTab) || json == null || json.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject message = array.getJSONObject(i);
                long time = message.optLong("time");
                if (time <= lastUpdate) {
                    continue;
                }
                lastUpdate = time;
                String author = SettingsActivity.fromNativeEncoding(message.optString("author"));
                String text = SettingsActivity.fromNativeEncoding(message.optString("text"));
                TextView view = new TextView(this);
                view.setText(author + ": " + text);
                // Own messages are put on the right, the others on the left.
                view.setGravity(author.equals(localName) ? Gravity.END : Gravity.START);
                messagesContainer.addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } catch (Exception e) {
            Log.e(TAG, "Blad parsowania wiadomosci", e);
        }
    }

    /**
     * An empty input or no open tab sends nothing; the native side reports the message back
     * through onChatUpdated.
     */
    private void sendMessage() {
        String text = messageInput.getText().toString().trim();
        String tab = currentTab;
        if (text.isEmpty() || tab == null) {
            return;
        }
        messageInput.setText("");
        new Thread(() -> StartupActivity.sendChatMessage(text, tab)).start();
    }

    private void chooseChannel() {
        new Thread(() -> {
            List<SettingsActivity.ChannelEntry> channels = SettingsActivity.parseChannels(StartupActivity.getChannels());
            runOnUiThread(() -> {
                String[] names = new String[channels.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = channels.get(i).name;
                }
                new AlertDialog.Builder(this)
                    .setTitle(R.string.join_channel)
                    .setItems(names, (dialog, which) -> {
                        int id = channels.get(which).id;
                        loadTabs(() -> StartupActivity.joinChannelStatic(id));
                    })
                    .show();
            });
        }).start();
    }

    /**
     * Offers the VIP names as a list and a field for any other name.
     */
    private void choosePrivateChat() {
        new Thread(() -> {
            List<String> vips = parseNames(StartupActivity.getVipList());
            runOnUiThread(() -> {
                View dialogView = getLayoutInflater().inflate(R.layout.editor, null);
                EditText nameInput = dialogView.findViewById(R.id.input);
                new AlertDialog.Builder(this)
                    .setTitle(R.string.private_chat)
                    .setView(dialogView)
                    .setItems(vips.toArray(new String[0]), (dialog, which) -> openPrivateChat(vips.get(which)))
                    .setPositiveButton("OK", (dialog, which) -> openPrivateChat(nameInput.getText().toString().trim()))
                    .setNegativeButton("Cancel", null)
                    .show();
            });
        }).start();
    }

    private void openPrivateChat(String name) {
        if (!name.isEmpty()) {
            loadTabs(() -> StartupActivity.openPrivateChannelStatic(name));
        }
    }

    /**
     * Reads a JSON array of names, decoded; anything unreadable gives the names read so far.
     */
    private static List<String> parseNames(String json) {
        List<String> names = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                names.add(SettingsActivity.fromNativeEncoding(array.getString(i)));
            }
        } catch (Exception e) {
            Log.e(TAG, "Blad parsowania listy", e);
        }
        return names;
    }
}
