/*
 * Runs a native renderer over a socket handed in by a caller from the same app, and ends its own
 * process when that work ends. A START transaction carries the caller's binder and a descriptor.
 * The first accepted START links to the caller's death, detaches the descriptor and hands it to
 * nativeRun on a new thread. A STOP from that binder, the caller dying, an unbind, or the renderer
 * returning all lead to killing the process. The owner, used and stopping fields are guarded by
 * the service monitor, and cleanup runs on the main looper.
 */
package pl.calbevel.motc;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;

import java.io.File;

public class SpectatorService extends Service {
	static {
		System.loadLibrary("otclientv8");
	}

	static final String DESCRIPTOR = "pl.calbevel.motc.Spectator";
	/**
	 * Both codes expect the interface token and then the caller's binder; START is also followed
	 * by a ParcelFileDescriptor.
	 */
	static final int START = IBinder.FIRST_CALL_TRANSACTION;
	static final int STOP = START + 1;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private IBinder owner;
	/**
	 * used is never reset, so an instance accepts at most one owner.
	 */
	private boolean used, stopping;

	private final IBinder.DeathRecipient ownerDied = this::endProcess;

	private final Runnable forceStop = () -> Process.killProcess(Process.myPid());

	/**
	 * Caller holds the monitor. The stopping flag stops repeated STOPs from posting more kills,
	 * and unlinking keeps a later owner death from calling endProcess.
	 */
	private void requestStopLocked() {
		if (stopping) {
			return;
		}
		stopping = true;
		if (owner != null) {
			owner.unlinkToDeath(ownerDied, 0);
			owner = null;
		}
		// Kill the process if the renderer doesn't end on its own in time.
		handler.postDelayed(forceStop, 3000);
	}

	/**
	 * May be called from the renderer thread, a binder thread or a death notice; posting keeps the
	 * removal of forceStop and the kill on the main looper.
	 */
	private void endProcess() {
		handler.post(() -> {
			handler.removeCallbacks(forceStop);
			synchronized (this) {
				if (owner != null) {
					owner.unlinkToDeath(ownerDied, 0);
					owner = null;
				}
			}
			// Kill the process shortly after the cleanup above.
			handler.postDelayed(() -> Process.killProcess(Process.myPid()), 100);
		});
	}

	private final Binder binder = new Binder() {
		@Override
		protected boolean onTransact(
				final int code, final Parcel data, final Parcel reply, final int flags)
				throws RemoteException {
			switch (code) {
				case START:
				case STOP:
					break;
				default:
					return super.onTransact(code, data, reply, flags);
			}

			// Other codes already went to Binder's default handling, so only START and STOP must
			// come from this UID.
			if (getCallingUid() != Process.myUid()) {
				throw new SecurityException("Private service");
			}
			data.enforceInterface(DESCRIPTOR);

			IBinder owner = data.readStrongBinder();
			if (code == STOP) {
				synchronized (SpectatorService.this) {
					if (SpectatorService.this.owner == null || !SpectatorService.this.owner.equals(owner)) {
						// Ignore STOP from anyone but the current owner.
					} else {
						requestStopLocked();
					}
				}
				reply.writeNoException();
				return true;
			}

			ParcelFileDescriptor socket = ParcelFileDescriptor.CREATOR.createFromParcel(data);
			int status = 0;

			synchronized (SpectatorService.this) {
				if (used || owner == null) {
					// A single owner is accepted, and only once.
				} else {
					int fd = -1;
					try {
						// End the process when the owner dies.
						owner.linkToDeath(ownerDied, 0);
						SpectatorService.this.owner = owner;
						used = true;

						// Detaching keeps socket.close() below from closing the descriptor passed
						// to the renderer.
						fd = socket.detachFd();

						final File cacheDirectory = new File(getCacheDir(), "spectator-" + SpectatorService.this.getClass().getSimpleName());
						if (cacheDirectory.isDirectory() || cacheDirectory.mkdirs()) {
							final int sockfd = fd;
							new Thread(() -> {
								try {
									nativeRun(sockfd, getAssets(), getFilesDir().getAbsolutePath(), cacheDirectory.getAbsolutePath());
								} finally {
									endProcess();
								}
							}, "spectator-renderer").start();
							// Thread has USURPED the FD!
							fd = -1;
							status = 1;
						}
					} catch (Throwable ignored) {
						// Handled below like any other failed start.
					}
					// Reached if the directory can't be made or a step threw; a detached
					// descriptor is closed before the process ends.
					if (status == 0) {
						if (fd >= 0) {
							try {
								ParcelFileDescriptor.adoptFd(fd).close();
							} catch (Exception ignored) {
							}
						}
						endProcess();
					}
				}
			}

			try {
				socket.close();
			} catch (Exception ignored) {
			}

			reply.writeNoException();
			// 1 if the renderer thread started, 0 if the request was refused or failed.
			reply.writeInt(status);
			return true;
		}
	};

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		synchronized (this) {
			// A STOP already in progress has scheduled its own kill; returning false means
			// onRebind won't be called.
			if (used && !stopping) {
				endProcess();
			}
		}
		return false;
	}

	private static native void nativeRun(
			final int socket, final AssetManager assets,
			final String dataHomeOverride, final String cacheHomeOverride);

	// One service class per spectator slot.
	public static final class One extends SpectatorService {
	}

	public static final class Two extends SpectatorService {
	}

	public static final class Three extends SpectatorService {
	}

	public static final class Four extends SpectatorService {
	}
}
