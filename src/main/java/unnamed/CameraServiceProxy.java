/*
 * Makes typed remote calls over a binder by packing arguments into a request parcel and sending it
 * with transaction code 2, 4, 7 or 8. Each call reads one strong binder from the reply, wraps it
 * as an IObjectWrapper and recycles the reply. Requests are obtained and sent through the
 * BaseBinderProxy helpers obtainRequest and transactAndRead. The order of writes in each method is
 * the parcel layout for its code, so arguments cannot be reordered without breaking that call.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class CameraServiceProxy extends BaseBinderProxy {
    public CameraServiceProxy(IBinder iBinder, String descriptor, int i) {
        super(iBinder, descriptor, i);
    }

    public final IObjectWrapper createInstance(IObjectWrapper.Stub wrapper, String str, int i) throws RemoteException {
        // Layout for code 2 is the wrapper binder, then the string, then the int.
        Parcel request = obtainRequest();
        ParcelHelper.writeBinder(request, wrapper);
        request.writeString(str);
        request.writeInt(i);
        Parcel reply = transactAndRead(request, 2);
        // The binder is read and wrapped before recycle, because a recycled parcel must not be
        // read again.
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final IObjectWrapper createSession(IObjectWrapper.Stub wrapper, String str, int i) throws RemoteException {
        Parcel request = obtainRequest();
        ParcelHelper.writeBinder(request, wrapper);
        request.writeString(str);
        request.writeInt(i);
        Parcel reply = transactAndRead(request, 4);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final IObjectWrapper createStream(IObjectWrapper.Stub wrapper, String str, boolean z, long j) throws RemoteException {
        Parcel request = obtainRequest();
        ParcelHelper.writeBinder(request, wrapper);
        request.writeString(str);
        // The boolean is sent as an int, 1 for true and 0 for false, before the long.
        request.writeInt(z ? 1 : 0);
        request.writeLong(j);
        Parcel reply = transactAndRead(request, 7);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public final IObjectWrapper createBinding(IObjectWrapper.Stub wrapper, String str, int i, IObjectWrapper.Stub otherWrapper) throws RemoteException {
        Parcel request = obtainRequest();
        ParcelHelper.writeBinder(request, wrapper);
        request.writeString(str);
        request.writeInt(i);
        // The second wrapper binder goes after the int, so it is the last value in the code 8
        // parcel.
        ParcelHelper.writeBinder(request, otherWrapper);
        Parcel reply = transactAndRead(request, 8);
        IObjectWrapper result = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
