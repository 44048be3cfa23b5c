/*
 * Shows a chooser screen with one row per client slot 1 to 4, each row having a launch button, a
 * status text and a kill button. While the screen is resumed, a self-reposting runnable on the
 * main thread rebuilds every row every 100 ms from ClientState, which decides "running" by looking
 * for the slot's process. Launch buttons open StartupActivity or MultiClient2 to MultiClient4,
 * bringing an existing instance forward. Kill, minimize and exit actions go to ClientState's
 * confirmation dialogs or move the task to the background.
 */
package pl.calbevel.motc;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

public class ClientChooser extends AppCompatActivity {
    /**
     * Polling period for the status rows; each pass asks the system for the process list once per
     * slot, so four lookups every 100 ms.
     */
    private static final long REFRESH_INTERVAL_MS = 100L;
    private static final String TAG = "ClientChooser";

    /**
     * Parallel to clientButtons: array index i always describes client id i + 1.
     */
    private final int[] statusIds = {R.id.status1, R.id.status2, R.id.status3, R.id.status4};
    private final int[] killIds = {R.id.kill1, R.id.kill2, R.id.kill3, R.id.kill4};
    /**
     * Bound to the main looper so the refresh runnable may touch views directly.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());

    private Button[] clientButtons;
    private Button[] killButtons;
    private TextView[] statusViews;

    /**
     * Reposts itself after every pass, so once started it runs until onPause removes it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateClientRows();
            refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    /**
     * Reads this package's versionCode; if the package lookup fails, the version shown is 0.
     */
    private int getVersion() {
        PackageManager manager = this.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAwake.keepOn(this);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_client_chooser);

        Button button1 = findViewById(R.id.button1);
        Button button2 = findViewById(R.id.button2);
        Button button3 = findViewById(R.id.button3);
        Button button4 = findViewById(R.id.button4);

        // The three view arrays must be filled here before onResume, whose first updateClientRows
        // indexes all four entries.
        clientButtons = new Button[]{button1, button2, button3, button4};
        killButtons = new Button[4];
        statusViews = new TextView[4];
        for (int i = 0; i < 4; i++) {
            killButtons[i] = findViewById(killIds[i]);
            statusViews[i] = findViewById(statusIds[i]);
        }

        TextView versionText = findViewById(R.id.version);
        // The localized format string receives the integer from getVersion as its argument.
        versionText.setText(String.format(getString(R.string.rexiaclient_version_1_d), getVersion()));

        Button minimizeButton = findViewById(R.id.minimizeButton);
        Button exitButton = findViewById(R.id.exitButton);

        minimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "ClientChooser minimize clicked");
                // Only moves the task to the background; nothing is finished, so running clients
                // and their state stay untouched.
                moveTaskToBack(true);
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "ClientChooser exit clicked");
                ClientState.confirmExitApplication(ClientChooser.this);
            }
        });

        // Slot 0 opens StartupActivity itself, which ClientState.getClientId reports as client 1
        // because it falls through to the default.
        setupClientButton(0, StartupActivity.class);
        setupClientButton(1, MultiClient2.class);
        setupClientButton(2, MultiClient3.class);
        setupClientButton(3, MultiClient4.class);

        // Counts from 1 so the captured id matches ClientState numbering, while the array is
        // indexed with clientId - 1.
        for (int clientId = 1; clientId <= killButtons.length; clientId++) {
            // Effectively final copy is needed for capture by the anonymous listener.
            int finalClientId = clientId;
            killButtons[clientId - 1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClientState.confirmKillClient(ClientChooser.this, finalClientId);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops any pending post first so that a repeated resume cannot start a second refresh
        // chain.
        refreshHandler.removeCallbacks(refreshRunnable);
        // Fills the rows at once instead of leaving them stale for the first 100 ms.
        updateClientRows();
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        // Stops polling before the pause completes, so the process list is not queried for a
        // hidden screen.
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    private void setupClientButton(int index, Class<?> clientActivity) {
        clientButtons[index].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ClientChooser.this, clientActivity);
                // Bring an already running client back instead of starting a new one
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds every row from a fresh ClientState.Info; running comes from the live process check,
     * not from the stored active flag.
     */
    private void updateClientRows() {
        for (int i = 0; i < 4; i++) {
            int clientId = i + 1;
            ClientState.Info info = ClientState.getClientInfo(this, clientId);
            clientButtons[i].setText("KLIENT #" + clientId);

            if (info.running) {
                // With no stored character name only the running label is shown; with a name such
                // as "Ala" it appears on a second line under the label.
                String statusText = info.characterName.isEmpty()
                        ? "URUCHOMIONY"
                        : "URUCHOMIONY\n" + info.characterName;
                statusViews[i].setText(statusText);
                statusViews[i].setTextColor(0xFF8CFF8C);
                killButtons[i].setVisibility(View.VISIBLE);
                killButtons[i].setEnabled(true);
            } else {
                statusViews[i].setText("Nieaktywny");
                statusViews[i].setTextColor(0xCCFFFFFF);
                // INVISIBLE rather than GONE keeps the button's space, so the row layout does not
                // shift when a client stops; disabling it also blocks clicks.
                killButtons[i].setVisibility(View.INVISIBLE);
                killButtons[i].setEnabled(false);
            }
        }
    }
}
