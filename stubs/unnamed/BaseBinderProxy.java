package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Stand-in for the Play-services AIDL proxy base: interface token, transact, reply check. */
public class BaseBinderProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    /** The int is an id the caller passes; it carries no behaviour. */
    public BaseBinderProxy(IBinder remote, String descriptor, int i) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected Parcel obtainRequest() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        return request;
    }

    /** Sends the request under code and returns the checked reply, which the caller recycles. */
    protected Parcel transactAndRead(Parcel request, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, request, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            request.recycle();
        }
        return reply;
    }
}
