/*
 * Tracks client slots 1 to 4, each of which runs in its own process named after the package plus
 * ":client" and the id. Each client records its active flag, process id and character name in
 * shared preferences under per-id keys. Whether a slot is running is always decided by the live
 * process list, not by those flags. The kill and exit paths stop the slot's keeper service, clear
 * its preferences and kill its process; the caller's own process is killed last, after a short
 * delay, so that finishing its task can complete first.
 */
package pl.calbevel.motc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pl.calbevel.motc.keepers.ClientKeeper;
import pl.calbevel.motc.keepers.ClientKeeper2;
import pl.calbevel.motc.keepers.ClientKeeper3;
import pl.calbevel.motc.keepers.ClientKeeper4;

public final class ClientState {
    /**
     * Valid client ids are 1 through CLIENT_COUNT; the loops here and getKeeperClass both rely on
     * that range.
     */
    private static final int CLIENT_COUNT = 4;
    private static final String PREFS = "client_state";
    /**
     * Key templates whose %d is replaced by the client id, so client 2's process id is stored
     * under "client_2_pid".
     */
    private static final String KEY_ACTIVE = "client_%d_active";
    private static final String KEY_PID = "client_%d_pid";
    private static final String KEY_CHARACTER = "client_%d_character";
    private static final String TAG = "ClientState";

    private ClientState() {
    }

    /**
     * Immutable snapshot of one slot; characterName is never null, falling back to an empty
     * string.
     */
    public static final class Info {
        public final int id;
        public final boolean running;
        public final int pid;
        public final String characterName;

        private Info(int id, boolean running, int pid, String characterName) {
            this.id = id;
            this.running = running;
            this.pid = pid;
            this.characterName = characterName;
        }
    }

    /**
     * Opened through the application context in MODE_MULTI_PROCESS because every client process
     * writes to the same file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Derives the id only from the context's class; any other context, including StartupActivity
     * and ClientChooser, counts as client 1.
     */
    public static int getClientId(Context context) {
        if (context instanceof MultiClient4 || context instanceof ChatActivityClient4) {
            return 4;
        }
        if (context instanceof MultiClient3 || context instanceof ChatActivityClient3) {
            return 3;
        }
        if (context instanceof MultiClient2 || context instanceof ChatActivityClient2) {
            return 2;
        }
        return 1;
    }

    /**
     * commit writes synchronously, so the entry is already in the file when this returns.
     */
    public static void markStarted(Context context) {
        int id = getClientId(context);
        prefs(context).edit()
                .putBoolean(String.format(KEY_ACTIVE, id), true)
                .putInt(String.format(KEY_PID, id), android.os.Process.myPid())
                .commit();
    }

    public static void markStopped(Context context) {
        markStopped(context, getClientId(context));
    }

    private static void markStopped(Context context, int id) {
        prefs(context).edit()
                .putBoolean(String.format(KEY_ACTIVE, id), false)
                .remove(String.format(KEY_PID, id))
                .remove(String.format(KEY_CHARACTER, id))
                .commit();
    }

    /**
     * A null or blank name removes the stored one, so " Ala " is stored as "Ala" and "  " clears
     * it; every call also rewrites the active flag and process id as markStarted does.
     */
    public static void updateCharacterName(Context context, String characterName) {
        int id = getClientId(context);
        String cleanName = characterName == null ? "" : characterName.trim();
        SharedPreferences.Editor editor = prefs(context).edit();
        if (cleanName.isEmpty()) {
            editor.remove(String.format(KEY_CHARACTER, id));
        } else {
            editor.putString(String.format(KEY_CHARACTER, id), cleanName);
        }
        editor.putBoolean(String.format(KEY_ACTIVE, id), true)
                .putInt(String.format(KEY_PID, id), android.os.Process.myPid())
                .commit();
    }

    /**
     * The name is read from preferences even when the slot is not running, so it may remain from
     * an earlier run.
     */
    public static Info getClientInfo(Context context, int id) {
        int runningPid = getRunningClientPid(context, id);
        String name = prefs(context).getString(String.format(KEY_CHARACTER, id), "");
        return new Info(id, runningPid > 0, runningPid, name == null ? "" : name);
    }

    public static List<Integer> getRunningClientIds(Context context) {
        List<Integer> running = new ArrayList<>();
        for (int id = 1; id <= CLIENT_COUNT; id++) {
            if (getRunningClientPid(context, id) > 0) {
                running.add(id);
            }
        }
        return running;
    }

    /**
     * Returns the pid of the process named with the package name followed by ":client" and the id,
     * for example ":client3" for id 3, or 0 if the service or process list is unavailable or no
     * process matches.
     */
    private static int getRunningClientPid(Context context, int id) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return 0;
        }

        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return 0;
        }

        String processName = context.getPackageName() + ":client" + id;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (processName.equals(process.processName)) {
                return process.pid;
            }
        }
        return 0;
    }

    /**
     * Names the client by its character when one is stored, otherwise by its number.
     */
    public static void confirmKillClient(Activity activity, int id) {
        Info info = getClientInfo(activity, id);
        String label = info.characterName.isEmpty()
                ? "klienta #" + id
                : info.characterName;

        new AlertDialog.Builder(activity)
                .setTitle("Zamknac klienta?")
                .setMessage("Zamknac " + label + "?")
                .setPositiveButton("Zamknij", (dialog, which) -> killClient(activity, id))
                .setNegativeButton("Anuluj", null)
                .show();
    }

    public static void confirmExit(Activity activity) {
        List<Integer> running = getRunningClientIds(activity);
        // With zero or one running client there is nothing to choose, so the current client closes
        // at once without a dialog.
        if (running.size() <= 1) {
            killCurrentClient(activity);
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle("Wyjsc z gry?")
                .setMessage("Masz uruchomionych kilka klientow. Zamknac tylko obecnego czy wszystkie?")
                .setPositiveButton("Tylko obecny", (dialog, which) -> killCurrentClient(activity))
                .setNegativeButton("Wszystkie", (dialog, which) -> exitApplication(activity))
                .setNeutralButton("Anuluj", null)
                .show();
    }

    public static void confirmExitApplication(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Zamknac aplikacje?")
                .setMessage("Zamknac ekran wyboru i wszystkie uruchomione klienty?")
                .setPositiveButton("Zamknij", (dialog, which) -> exitApplication(activity))
                .setNegativeButton("Anuluj", null)
                .show();
    }

    /**
     * Stops every keeper service first, then kills each other running client process and clears
     * all four slots in preferences before finishing the tasks.
     */
    public static void exitApplication(Activity activity) {
        int currentAppPid = android.os.Process.myPid();

        for (int id = 1; id <= CLIENT_COUNT; id++) {
            stopKeeper(activity, id);
        }
        for (int id = 1; id <= CLIENT_COUNT; id++) {
            int pid = getRunningClientPid(activity, id);
            markStopped(activity, id);
            // The caller's own process is skipped here so it stays alive long enough to finish its
            // tasks; it is killed 250 ms later instead.
            if (pid > 0 && pid != currentAppPid) {
                android.os.Process.killProcess(pid);
            }
        }

        finishAllAppTasks(activity);
        activity.finishAndRemoveTask();
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> android.os.Process.killProcess(currentAppPid), 250L);
    }

    private static void finishAllAppTasks(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // An absent service or task list makes this a no-op.
        if (activityManager == null || activityManager.getAppTasks() == null) {
            return;
        }
        for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
            try {
                task.finishAndRemoveTask();
            } catch (RuntimeException e) {
                Log.w(TAG, "Nie udalo sie zamknac zadania aplikacji", e);
            }
        }
    }

    public static void killClient(Context context, int id) {
        int currentId = getClientId(context);
        // Only a client activity closing its own slot takes the current-client path; from
        // ClientChooser, whose id defaults to 1, the slot's process is killed by pid like any
        // other.
        if (id == currentId && context instanceof StartupActivity) {
            killCurrentClient((Activity) context);
            return;
        }

        // The keeper service is stopped before the process is killed, and the preferences are
        // cleared even when no process is found.
        stopKeeper(context, id);

        int pid = getRunningClientPid(context, id);
        markStopped(context, id);
        if (pid > 0) {
            android.os.Process.killProcess(pid);
        }
    }

    /**
     * Kills every other client first and the caller's own client last, since killCurrentClient
     * ends this process.
     */
    public static void killAllClients(Activity activity) {
        int currentId = getClientId(activity);

        for (int id = 1; id <= CLIENT_COUNT; id++) {
            stopKeeper(activity, id);
        }
        for (int id = 1; id <= CLIENT_COUNT; id++) {
            if (id != currentId) {
                int pid = getRunningClientPid(activity, id);
                markStopped(activity, id);
                if (pid > 0) {
                    android.os.Process.killProcess(pid);
                }
            }
        }
        killCurrentClient(activity);
    }

    /**
     * Finishes the task before the delayed self-kill; the 150 ms delay lets the task removal run
     * before the process dies.
     */
    public static void killCurrentClient(Activity activity) {
        int id = getClientId(activity);
        stopKeeper(activity, id);
        markStopped(activity, id);
        activity.finishAndRemoveTask();
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 150L);
    }

    /**
     * Ids outside 1 to 4 have no keeper class, so nothing is stopped.
     */
    private static void stopKeeper(Context context, int id) {
        Class<?> keeperClass = getKeeperClass(id);
        if (keeperClass != null) {
            context.stopService(new Intent(context, keeperClass));
        }
    }

    private static Class<?> getKeeperClass(int id) {
        switch (id) {
            case 1:
                return ClientKeeper.class;
            case 2:
                return ClientKeeper2.class;
            case 3:
                return ClientKeeper3.class;
            case 4:
                return ClientKeeper4.class;
            default:
                return null;
        }
    }
}
