package pl.calbevel.motc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import pl.calbevel.motc.keepers.ClientKeeper;
import pl.calbevel.motc.keepers.ClientKeeper2;
import pl.calbevel.motc.keepers.ClientKeeper3;
import pl.calbevel.motc.stub.HostRunner;
import pl.calbevel.motc.stub.NativeState;

@RunWith(HostRunner.class)
public class ClientJobsTest {
    @Test
    public void warningStartsTheSlotsOwnKeeperOnlyFromMinVersion() throws Exception {
        MultiClient3 client = Hosted.start(MultiClient3.class).get();
        client.warning("Uwaga", 26, 99);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        client.warning("Uwaga", 26, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ClientKeeper3.class.getName(), started.getComponent().getClassName());
        assertEquals("Uwaga", started.getStringExtra("message"));
    }

    @Test
    public void keeperNotificationNamesItsClientAndOpensChooser() throws Exception {
        Hosted.start(StartupActivity.class).get().warning("Uwaga", 99, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ClientKeeper keeper = Robolectric.buildService(ClientKeeper.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(keeper).getLastForegroundNotification();
        assertEquals(101, shadowOf(keeper).getLastForegroundNotificationId());
        assertEquals("REXIA #1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ClientChooser.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        keeper.onStartCommand(new Intent(started).setAction(ClientKeeper.ACTION_STOP_SERVICE), 0, 2);
        assertTrue(shadowOf(keeper).isStoppedBySelf());
        assertTrue(shadowOf(keeper).isForegroundStopped());
    }

    @Test
    public void chooserExitAsksFirstAndMinimizeSendsTaskBack() throws Exception {
        ClientChooser chooser = Hosted.start(ClientChooser.class).get();
        chooser.findViewById(R.id.minimizeButton).performClick();
        assertTrue(shadowOf(chooser).isTaskMovedToBack());
        chooser.findViewById(R.id.exitButton).performClick();
        assertFalse(chooser.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(chooser.isFinishing());
        assertEquals(ClientKeeper.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void nativeExitCallsReachConfirmKillAndExitPaths() throws Exception {
        Hosted.start(MultiClient2.class);
        StartupActivity client = Hosted.start(StartupActivity.class).get();
        client.exitClient();
        assertEquals("Wyjsc z gry?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(client.isFinishing());
        client.closeCurrentClient();
        assertTrue(client.isFinishing());
        assertEquals(ClientKeeper.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        int otherPid = ClientState.getClientInfo(client, 2).pid;
        assertFalse(ShadowProcess.wasKilled(otherPid));
        client.closeAllClients();
        assertTrue(ShadowProcess.wasKilled(otherPid));
    }

    @Test
    public void chooserKillAsksFirstThenStopsKeeperAndClearsSlot() throws Exception {
        Hosted.start(MultiClient2.class);
        ClientChooser chooser = Hosted.start(ClientChooser.class).get();
        assertEquals("URUCHOMIONY\nRexia Knight", ((android.widget.TextView) chooser.findViewById(R.id.status2)).getText().toString());
        chooser.findViewById(R.id.kill2).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ClientKeeper2.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals("", ClientState.getClientInfo(chooser, 2).characterName);
    }

    @Test
    public void fatalErrorWaitsForCloseAndChangeClientBringsChooser() throws Exception {
        StartupActivity client = Hosted.start(StartupActivity.class).get();
        Thread game = new Thread(() -> client.displayFatalError("Blad"));
        game.start();
        Hosted.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(true, game.isAlive());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Hosted.waitFor(() -> !game.isAlive());
        client.changeClient();
        assertEquals(ClientChooser.class.getName(), shadowOf(client).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showNotifySplitsTitleAtFirstNewline() throws Exception {
        StartupActivity client = Hosted.start(StartupActivity.class).get();
        NotificationManager manager = client.getSystemService(NotificationManager.class);
        client.showNotify("Tytul\nLinia1\nLinia2");
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Tytul", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Linia1\nLinia2", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        manager.cancelAll();
        client.showNotify("Tylko tresc");
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("OTClient", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void openUrlAddsSchemeAndVersionCodeComesFromManifest() throws Exception {
        StartupActivity client = Hosted.start(StartupActivity.class).get();
        client.openUrl("example.org/a");
        assertEquals("http://example.org/a", shadowOf(client).getNextStartedActivity().getData().toString());
        assertEquals(client.getPackageManager().getPackageInfo(client.getPackageName(), 0).versionCode,
            client.getApkVersionCode());
    }

    @Test
    public void settingsShowChannelRowsAndStoreSwitches() throws Exception {
        Hosted.start(StartupActivity.class);
        SettingsActivity settings = Hosted.start(SettingsActivity.class).get();
        LinearLayout channels = settings.findViewById(R.id.channelsContainer);
        Hosted.waitFor(() -> channels.getChildCount() == 2);
        Switch first = (Switch) ((LinearLayout) channels.getChildAt(0)).getChildAt(1);
        first.setChecked(!first.isChecked());
        assertEquals(first.isChecked(), SettingsStore.isChannelNotificationsEnabled(settings, "Handel ąś"));
        Switch priv = settings.findViewById(R.id.privSwitch);
        priv.setChecked(!priv.isChecked());
        assertEquals(priv.isChecked(), SettingsStore.isPrivNotificationsEnabled(settings));
    }

    @Test
    public void settingsShowEmptyLabelWithoutChannels() throws Exception {
        NativeState.useData("/dev/null");
        SettingsActivity settings = Hosted.start(SettingsActivity.class).get();
        View empty = settings.findViewById(R.id.channelsEmpty);
        Hosted.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((LinearLayout) settings.findViewById(R.id.channelsContainer)).getChildCount());
    }

    @Test
    public void spectatorRunsOverTheGamesSocketUntilStoppedOrClosed() throws Exception {
        int[] socket = NativeState.socketPair();
        ActivityController<StartupActivity> client = Hosted.start(StartupActivity.class);
        client.get().startSpectator(1, socket[0]);
        Hosted.waitFor(() -> NativeState.runs() == 1);
        assertEquals(1, NativeState.activeRuns());
        int[] second = NativeState.socketPair();
        client.get().startSpectator(2, second[0]);
        Hosted.waitFor(() -> NativeState.runs() == 2);
        assertEquals(0, NativeState.failures(2));
        client.get().startSpectator(1, socket[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NativeState.failures(1));
        client.get().stopSpectator(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ParcelFileDescriptor.adoptFd(socket[1]).close();
        ParcelFileDescriptor.adoptFd(socket[0]).close();
        ParcelFileDescriptor.adoptFd(second[1]).close();
        ParcelFileDescriptor.adoptFd(second[0]).close();
        Hosted.waitFor(() -> NativeState.activeRuns() == 0);
        client.destroy();
        assertThrows(IllegalStateException.class, () -> client.get().startSpectator(2, socket[0]));
    }
}
