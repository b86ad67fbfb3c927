/*
 * Defines the camera service's binder interface together with its transport, written in the usual
 * AIDL shape. A client passes a binder to Stub.asInterface and gets either the in-process service
 * object or a Proxy; each Proxy method writes the interface token and its arguments into a Parcel,
 * sends them under a fixed code from 1 to 14 and reads back an exception header and the result. A
 * service extends Stub, whose onTransact checks the token, reads the arguments in the same order,
 * calls the matching method and writes the reply. Codes and argument order must match on both
 * sides or calls read wrong values.
 */
package com.car.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A service interface used to pass message between clients and the service
 */
public interface ICameraManager extends IInterface {
    /**
     * Transaction 4: sends the name and returns the service's string.
     */
    String getCameraInfo(String name) throws RemoteException;

    /**
     * Transaction 11: the name plus the flag, sent as the int 1 or 0.
     */
    String getCameraInfoByFlag(String name, boolean flag) throws RemoteException;

    /**
     * Transaction 9, with no arguments after the token; CameraServiceImpl relays this one.
     */
    String getCameraList() throws RemoteException;

    String getCameraPath(String name) throws RemoteException;

    String getCameraPathByFlag(String name, boolean flag) throws RemoteException;

    String getCameraStatus(String name) throws RemoteException;

    String getCameraStatusByFlag(String name, boolean flag) throws RemoteException;

    /**
     * Transaction 8: the id goes as an int and the boolean comes back as an int.
     */
    boolean isCameraEnabled(int id) throws RemoteException;

    boolean isRecording() throws RemoteException;

    String queryCameraInfo(String name, String key, boolean flag) throws RemoteException;

    /**
     * Transaction 7: name, width and height are written and read in that order; nothing is
     * returned.
     */
    void setCameraResolution(String name, int width, int height) throws RemoteException;
    void startRecording() throws RemoteException;

    void stopRecording() throws RemoteException;

    /**
     * Transaction 10: returns whatever int the service writes.
     */
    int getCameraIdByName(String name) throws RemoteException;

    /**
     * Base for the service side: extends Binder so an implementation can be handed out as an
     * IBinder, and leaves the interface methods abstract for it to fill in.
     */
    public static abstract class Stub extends Binder implements ICameraManager {
        /**
         * A null binder gives null, so callers such as ServiceConn can store null.
         * queryLocalInterface yields an object only when one was registered on this binder under
         * the descriptor, as for an in-process service; otherwise a new Proxy is built on each
         * call.
         */
        public static ICameraManager asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface("com.car.common.ICameraManagerService");
            // The instanceof test keeps a local object registered under this descriptor but of
            // another type from being cast, falling back to a Proxy.
            return (localInterface == null || !(localInterface instanceof ICameraManager)) ? new Proxy(iBinder) : (ICameraManager) localInterface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean boolResult;
            String result;
            switch (code) {
                // Booleans cross as ints: true is written as 1, false as 0, which the Proxy turns
                // back by comparing with 0.
                case 1:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    boolResult = isRecording();
                    // Writing the header before the result lets the Proxy call readException
                    // first; on success it finds no exception and goes on to the result.
                    reply.writeNoException();
                    reply.writeInt(boolResult ? 1 : 0);
                    return true;
                case 2:
                    // Void methods reply with only the no-exception header.
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    startRecording();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    stopRecording();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    // The name is read with readString; a null written by the client comes back as
                    // null.
                    result = getCameraInfo(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 5:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    result = getCameraPath(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 6:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    result = getCameraStatus(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 7:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    // Java evaluates arguments left to right, so name, width and height are read
                    // in the order the Proxy wrote them, e.g. a name, 1280 and 720.
                    setCameraResolution(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    // The id int is passed as is, and the boolean result goes back as 1 or 0.
                    boolResult = isCameraEnabled(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(boolResult ? 1 : 0);
                    return true;
                case 9:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    result = getCameraList();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 10:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    // The int goes back unchanged for the Proxy's readInt.
                    int cameraIdByName = getCameraIdByName(data.readString());
                    reply.writeNoException();
                    reply.writeInt(cameraIdByName);
                    return true;
                case 11:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    // Any nonzero int reads as true, so the Proxy's 1 gives true and 0 false.
                    result = getCameraInfoByFlag(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 12:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    result = getCameraPathByFlag(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 13:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    result = getCameraStatusByFlag(data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case 14:
                    data.enforceInterface("com.car.common.ICameraManagerService");
                    // Two strings, name then key, precede the flag, matching queryCameraInfo in
                    // the Proxy.
                    result = queryCameraInfo(data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                // This code is IBinder.INTERFACE_TRANSACTION; the reply is just the descriptor,
                // with no token check or exception header.
                case 1598968902:
                    reply.writeString("com.car.common.ICameraManagerService");
                    return true;
                default:
                    // Unknown codes go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side of the interface over a remote binder. Every method obtains two pooled
         * Parcels and recycles both in finally, so they go back to the pool even when transact or
         * readException throws.
         */
        static final class Proxy implements ICameraManager {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                // Hands back the wrapped remote binder, so code holding the Proxy can reach the
                // binder it wraps.
                return this.remote;
            }

            @Override
            public final boolean isRecording() throws RemoteException {
                // Starts true and turns false only when the reply int is 0, so any nonzero reply,
                // e.g. 1, means recording.
                boolean recording = true;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must equal the descriptor the Stub enforces, or the service
                    // rejects the call.
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    // Flags 0 make a two-way call that blocks until the service replies.
                    this.remote.transact(1, data, reply, 0);
                    // readException rethrows an exception the service reported, before any result
                    // is read.
                    reply.readException();
                    if (reply.readInt() == 0) {
                        recording = false;
                    }
                    return recording;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void startRecording() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    this.remote.transact(2, data, reply, 0);
                    // Nothing is returned; readException is still needed so service-side
                    // exceptions reach the caller.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void stopRecording() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getCameraInfo(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    // Written after the token so case 4 reads it as its first argument.
                    data.writeString(name);
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getCameraPath(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    data.writeString(name);
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getCameraStatus(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    data.writeString(name);
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void setCameraResolution(String name, int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    data.writeString(name);
                    // Width then height, read back in the same order by case 7; swapping them here
                    // swaps them on the service.
                    data.writeInt(width);
                    data.writeInt(height);
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isCameraEnabled(int id) throws RemoteException {
                // Defaults to false and turns true only on a nonzero reply.
                boolean enabled = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    data.writeInt(id);
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        enabled = true;
                    }
                    return enabled;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getCameraList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    // No arguments follow the token; the reply is one string.
                    this.remote.transact(9, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final int getCameraIdByName(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    data.writeString(name);
                    this.remote.transact(10, data, reply, 0);
                    reply.readException();
                    // The int is returned as the service wrote it.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getCameraInfoByFlag(String name, boolean flag) throws RemoteException {
                int i = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    data.writeString(name);
                    // The flag becomes an int, 1 for true and 0 for false, since the Stub reads it
                    // back with readInt() != 0.
                    if (flag) {
                        i = 1;
                    }
                    data.writeInt(i);
                    this.remote.transact(11, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getCameraPathByFlag(String name, boolean flag) throws RemoteException {
                int i = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    data.writeString(name);
                    if (flag) {
                        i = 1;
                    }
                    data.writeInt(i);
                    // Code 12 selects getCameraPathByFlag on the service side; reusing 11 or 13
                    // would call a different method.
                    this.remote.transact(12, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String getCameraStatusByFlag(String name, boolean flag) throws RemoteException {
                int i = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    data.writeString(name);
                    if (flag) {
                        i = 1;
                    }
                    data.writeInt(i);
                    // Same layout as codes 11 and 12; only the code tells the Stub to call
                    // getCameraStatusByFlag.
                    this.remote.transact(13, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final String queryCameraInfo(String name, String key, boolean flag) throws RemoteException {
                int i = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.car.common.ICameraManagerService");
                    data.writeString(name);
                    // key is written after name, matching the Stub's two readString calls in that
                    // order.
                    data.writeString(key);
                    if (flag) {
                        i = 1;
                    }
                    data.writeInt(i);
                    // Code 14, the highest used here; the reply string is returned once
                    // readException passes.
                    this.remote.transact(14, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
