package pl.calbevel.motc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.calbevel.motc.stub.Host;
import pl.calbevel.motc.stub.HostRunner;

@RunWith(HostRunner.class)
public class ChatTest {
    private static List<String> texts(LinearLayout container) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            texts.add(((TextView) container.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static ChatActivity openChat() throws Exception {
        StartupActivity client = Hosted.start(StartupActivity.class).get();
        client.showChat("Rexia Knight");
        ChatActivity chat = (ChatActivity) Host.start(shadowOf(client).getNextStartedActivity()).get();
        LinearLayout tabs = chat.findViewById(R.id.tabsContainer);
        Hosted.waitFor(() -> texts(tabs).equals(List.of("Default")));
        return chat;
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageInput)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void sentMessagesShowOnceEachInTheirTab() throws Exception {
        ChatActivity chat = openChat();
        LinearLayout messages = chat.findViewById(R.id.messagesContainer);
        send(chat, "  ");
        send(chat, "cześć ąę");
        Hosted.waitFor(() -> texts(messages).equals(List.of("Rexia Knight: cześć ąę")));
        ChatActivity.refreshCurrentChat();
        send(chat, "drugi");
        Hosted.waitFor(() -> messages.getChildCount() == 2);
        ChatActivity.refreshCurrentChat();
        Thread.sleep(200);
        Hosted.waitFor(() -> true);
        assertEquals(List.of("Rexia Knight: cześć ąę", "Rexia Knight: drugi"), texts(messages));
    }

    @Test
    public void joiningAChannelAndOpeningAPrivateChatAddTheirTabs() throws Exception {
        ChatActivity chat = openChat();
        LinearLayout tabs = chat.findViewById(R.id.tabsContainer);
        chat.findViewById(R.id.joinButton).performClick();
        Hosted.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog join = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(join).clickOnItem(0);
        Hosted.waitFor(() -> texts(tabs).equals(List.of("Default", "Handel ąś")));
        chat.findViewById(R.id.privateButton).performClick();
        Hosted.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != join);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Hosted.waitFor(() -> texts(tabs).equals(List.of("Default", "Handel ąś", "Żaneta")));
    }
}
