/*
 * Passes a socket descriptor from native code, per client id, to one of four bindable services
 * tried in order, and reports failure back through nativeFailed. The request map, the closed flag
 * and each Request's fields are touched only in main-looper callbacks, so no locking is used. A
 * Request sends its owner Binder and the descriptor in a START transaction and is attached when
 * the reply int is 1. Otherwise it tries the next slot, restarting at the first after 200 ms. A
 * request fails if nothing attaches within 10 s or the connection drops.
 */
package pl.calbevel.motc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class SpectatorManager {
  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Map<Integer, Request> requests = new HashMap<Integer, Request>();
  private boolean closed;

  SpectatorManager(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * fromFd duplicates the native descriptor on the calling thread; if that fails, failure is
   * reported at once, before anything is posted.
   */
  void start(final int client, final int socketFd) {
    final ParcelFileDescriptor socket;
    try {
      socket = ParcelFileDescriptor.fromFd(socketFd);
    } catch (IOException e) {
      nativeFailed(client);
      return;
    }
    handler.post(new Runnable() {
      public void run() {
        // A second start for a client that already has a request, or any start after close, closes
        // the duplicate and reports failure.
        if (closed || requests.containsKey(client)) {
          closeFd(socket);
          nativeFailed(client);
          return;
        }
        Request request = new Request(client, socket);
        requests.put(client, request);
        request.nextSlot();
        handler.postDelayed(new Runnable() {
          public void run() {
            // The watchdog acts only if this request is still the client's current one and no
            // service has attached.
            if (requests.get(client) == request && request.remote == null) request.fail();
          }
        }, 10000);
      }
    });
  }

  /**
   * release sets released, so a later disconnect callback or watchdog finds nothing to fail and no
   * failure is reported for a stopped client.
   */
  void stop(final int client) {
    handler.post(new Runnable() {
      public void run() {
        Request request = requests.remove(client);
        if (request != null) request.release();
      }
    });
  }

  /**
   * closed is set first, so starts processed afterwards are rejected; requests released here are
   * not reported as failed.
   */
  void close() {
    handler.post(new Runnable() {
      public void run() {
        closed = true;
        for (Request request : requests.values()) request.release();
        requests.clear();
      }
    });
  }

  private final class Request implements ServiceConnection {
    final int client;
    final Binder owner = new Binder();
    final ParcelFileDescriptor socket;
    boolean bound;
    boolean released;
    IBinder remote;
    /**
     * Index of the next SLOTS entry to try; slot - 1 is the service bound most recently.
     */
    int slot;

    Request(int client, ParcelFileDescriptor socket) {
      this.client = client;
      this.socket = socket;
    }

    void nextSlot() {
      if (released) return;
      unbind();
      while (slot < SLOTS.length) {
        Intent intent = new Intent(context, SLOTS[slot++]);
        try {
          // A false return or a thrown RuntimeException moves on to the next class; bound records
          // whether unbind is needed.
          if (bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE)) return;
        } catch (RuntimeException ignored) {}
      }
      // Zadna usluga nie dala sie podpiac; ponow probe od pierwszego slotu po chwili.
      slot = 0;
      handler.postDelayed(new Runnable() {
        public void run() {
          nextSlot();
        }
      }, 200);
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
      // Drops stale callbacks: only the class at slot - 1, the one most recently bound, is
      // accepted.
      if (released || !bound || slot == 0 || !name.getClassName().equals(SLOTS[slot - 1].getName())) return;
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      boolean attached = false;
      try {
        data.writeInterfaceToken(SpectatorService.DESCRIPTOR);
        data.writeStrongBinder(owner);
        socket.writeToParcel(data, 0);
        service.transact(SpectatorService.START, data, reply, 0);
        reply.readException();
        // readException rethrows a remote error as a RuntimeException, which leaves attached
        // false.
        attached = reply.readInt() == 1;
      } catch (RemoteException e) {
      } catch (RuntimeException e) {
      } finally {
        data.recycle();
        reply.recycle();
      }
      if (!attached) {
        // The descriptor stays open so the next slot can be offered the same one.
        nextSlot();
        return;
      }
      remote = service;
      // After a successful attach the local duplicate is closed; release closes it again through
      // closeFd.
      closeFd(socket);
    }

    public void onServiceDisconnected(ComponentName name) {
      fail();
    }

    public void onBindingDied(ComponentName name) {
      fail();
    }

    /**
     * A service that returns no binder is skipped like a refused bind.
     */
    public void onNullBinding(ComponentName name) {
      nextSlot();
    }

    /**
     * Guarded by released, so native code is notified at most once per request.
     */
    void fail() {
      if (released) return;
      requests.remove(client);
      release();
      nativeFailed(client);
    }

    /**
     * If attached, sends STOP with the same owner Binder and ignores errors, then unbinds
     * and closes the descriptor. Setting released also stops pending nextSlot retries.
     */
    void release() {
      if (released) return;
      released = true;
      if (remote != null) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(SpectatorService.DESCRIPTOR);
          data.writeStrongBinder(owner);
          remote.transact(SpectatorService.STOP, data, reply, 0);
        } catch (RemoteException ignored) {
        } catch (RuntimeException ignored) {
        } finally {
          data.recycle();
          reply.recycle();
        }
        remote = null;
      }
      unbind();
      closeFd(socket);
    }

    void unbind() {
      if (!bound) return;
      bound = false;
      try {
        context.unbindService(this);
      } catch (IllegalArgumentException ignored) {}
    }
  }

  private static void closeFd(ParcelFileDescriptor fd) {
    try {
      fd.close();
    } catch (IOException ignored) {}
  }

  /**
   * Runs in native code; called on the main thread, or on start's caller when fromFd fails.
   */
  private static native void nativeFailed(int client);

  /**
   * Tried in this order; after the last one fails, nextSlot starts again at One after 200 ms.
   */
  private static final Class<?>[] SLOTS = {
    SpectatorService.One.class,
    SpectatorService.Two.class,
    SpectatorService.Three.class,
    SpectatorService.Four.class,
  };
}
