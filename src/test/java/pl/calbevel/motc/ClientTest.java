package pl.calbevel.motc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.calbevel.motc.stub.HostRunner;
import pl.calbevel.motc.stub.NativeState;

@RunWith(HostRunner.class)
public class ClientTest {
    @Test
    public void chooserShowsVersionAndStartsEachSlotsClass() throws Exception {
        ClientChooser chooser = Hosted.start(ClientChooser.class).get();
        int versionCode = chooser.getPackageManager().getPackageInfo(chooser.getPackageName(), 0).versionCode;
        assertEquals(chooser.getString(R.string.rexiaclient_version_1_d, versionCode),
            ((TextView) chooser.findViewById(R.id.version)).getText().toString());
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4};
        Class<?>[] slots = {StartupActivity.class, MultiClient2.class, MultiClient3.class, MultiClient4.class};
        for (int i = 0; i < 4; i++) {
            chooser.findViewById(buttons[i]).performClick();
            assertEquals(slots[i].getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void slotStartRecordsCharacterAndPauseResumeSetFpsCap() throws Exception {
        Path data = Files.createTempFile("client", ".txt");
        Files.writeString(data, "character=Grzegórz Źdźbło\n");
        data.toFile().deleteOnExit();
        NativeState.useData(data.toString());
        ActivityController<MultiClient2> client = Hosted.start(MultiClient2.class);
        ClientState.Info info = ClientState.getClientInfo(client.get(), 2);
        assertTrue(info.running);
        assertEquals("Grzegórz Źdźbło", info.characterName);
        client.pause();
        assertEquals(5, NativeState.fpsLimit());
        client.resume();
        assertEquals(60, NativeState.fpsLimit());
    }

    @Test
    public void polishNameSurvivesWayToNativeAndBack() throws Exception {
        Hosted.start(StartupActivity.class);
        assertEquals("Handel ąś", SettingsActivity.parseChannels(StartupActivity.getChannels()).get(0).name);
        StartupActivity.openPrivateChannelStatic("Żaneta ść");
        org.json.JSONArray tabs = new org.json.JSONArray(StartupActivity.getTabs());
        assertEquals("Żaneta ść", SettingsActivity.fromNativeEncoding(tabs.getString(tabs.length() - 1)));
    }

    @Test
    public void editorOkCommitsConvertedTrimmedTextAndCancelNothing() throws Exception {
        StartupActivity client = Hosted.start(StartupActivity.class).get();
        client.showTextEdit("Tekst", "", "  ąbŁŻ  ", 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abLZ", NativeState.typedText());
        client.showTextEdit("Tekst", "opis", "inne", 1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abLZ", NativeState.typedText());
    }

    @Test
    public void audioFollowsFocusNoisyOutputAndStop() throws Exception {
        ActivityController<StartupActivity> client = Hosted.start(StartupActivity.class);
        AudioManager audio = (AudioManager) client.get().getSystemService(AudioManager.class);
        assertTrue(NativeState.audioActive());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NativeState.audioActive());
        assertTrue(shadowOf(audio).getLastAbandonedAudioFocusRequest() != null);
        client.pause().resume();
        assertTrue(NativeState.audioActive());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NativeState.audioActive());
        client.pause().stop();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
            new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)).isEmpty());
    }

    @Test
    public void vaultKeepsValuesEncryptedAndGuardsChangesAndLocks() throws Exception {
        StartupActivity client = Hosted.start(StartupActivity.class).get();
        assertTrue(client.setSecretHash("pin", "tajne-1234"));
        assertEquals("tajne-1234", client.getSecretHash("pin"));
        assertFalse(client.getSharedPreferences("otcv8_secret_vault", 0).getAll().toString().contains("tajne-1234"));
        assertFalse(client.compareAndSetSecretHash("pin", "inne", "nowe"));
        assertEquals("tajne-1234", client.getSecretHash("pin"));
        assertTrue(client.removeSecretHash("pin"));
        assertFalse(client.hasSecretHash("pin"));
        assertFalse(client.setSecretHash("", "x"));

        assertTrue(client.tryAcquireSecretLock("lock", 60000));
        android.os.Bundle other = new android.os.Bundle();
        other.putString("owner", "other");
        other.putLong("leaseMs", 60000);
        android.net.Uri vault = android.net.Uri.parse("content://" + SecretVaultProvider.AUTHORITY);
        assertFalse(client.getContentResolver().call(vault, "tryLock", "lock", other).getBoolean("ok"));
        assertTrue(client.releaseSecretLock("lock"));
        assertTrue(client.getContentResolver().call(vault, "tryLock", "lock", other).getBoolean("ok"));
    }
}
