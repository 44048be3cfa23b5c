/*
 * Host part, a stand-in for what the device's ParcelFileDescriptor and binder do with a real
 * descriptor: Robolectric's own shadow stands for files only, so a socket handed to the spectator
 * job could not reach nativeRun. This shadow holds the descriptor's number: fromFd and the CREATOR
 * duplicate it (the binder hands the receiver its own copy), detachFd hands it over and close
 * closes it once. The duplicate and the close are natives of the stand-in in stubs/native.
 */
package pl.calbevel.motc.stub;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptor {
    static {
        System.loadLibrary("otclientv8");
    }

    private int fd = -1;

    @Implementation
    protected static void __staticInitializer__() {
        Shadow.directInitialize(ParcelFileDescriptor.class);
        ReflectionHelpers.setStaticField(ParcelFileDescriptor.class, "CREATOR", new Parcelable.Creator<ParcelFileDescriptor>() {
            @Override
            public ParcelFileDescriptor createFromParcel(Parcel source) {
                try {
                    return fromFd(source.readInt());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public ParcelFileDescriptor[] newArray(int size) {
                return new ParcelFileDescriptor[size];
            }
        });
    }

    @Implementation
    protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
        int copy = duplicate(fd);
        if (copy < 0) {
            throw new IOException("Bad descriptor " + fd);
        }
        return adoptFd(copy);
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        ParcelFileDescriptor result = new ParcelFileDescriptor(new FileDescriptor());
        ShadowParcelFileDescriptor shadow = Shadow.extract(result);
        shadow.fd = fd;
        return result;
    }

    @Implementation
    protected int detachFd() {
        if (fd < 0) {
            throw new IllegalStateException("Already closed");
        }
        int result = fd;
        fd = -1;
        return result;
    }

    @Implementation
    protected void close() {
        if (fd >= 0) {
            closeDescriptor(fd);
            fd = -1;
        }
    }

    @Implementation
    protected void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(fd);
    }

    /** A new descriptor for the same file or socket, or -1. */
    private static native int duplicate(int fd);

    private static native void closeDescriptor(int fd);
}
