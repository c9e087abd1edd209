/*
 * Checks that CameraServiceProxy sends each of its four calls to the remote binder under its own
 * transaction code, writes the arguments in a fixed order, and returns the wrapper that the remote
 * answers. Remote adds the code and every argument it reads to one shared list. One comparison
 * then covers the codes, the order and the types for all four calls, and a wrong order fails
 * either there or while the parcel is read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraServiceProxyTest {

    /** The remote side: checks the token, reads each code's arguments in order, answers a wrapper. */
    static final class Remote extends Binder {
        final Object answer = new Object();
        final List<Object> calls = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("camera");
            calls.add(code);
            calls.add(data.readStrongBinder());
            calls.add(data.readString());
            calls.add(data.readInt());
            // Codes 2 and 4 end after the int, code 7 reads a trailing long, and code 8 reads a
            // second binder.
            if (code == 7) {
                calls.add(data.readLong());
            } else if (code == 8) {
                calls.add(data.readStrongBinder());
            }
            reply.writeNoException();
            reply.writeStrongBinder(ObjectWrapper.wrap(answer).asBinder());
            return true;
        }
    }

    @Test
    public void eachCallWritesItsArgumentsUnderItsCodeAndReadsTheWrapperBack() throws Exception {
        Remote remote = new Remote();
        CameraServiceProxy proxy = new CameraServiceProxy(remote, "camera", 0);
        IObjectWrapper.Stub w = (IObjectWrapper.Stub) ObjectWrapper.wrap("context");
        IObjectWrapper.Stub other = (IObjectWrapper.Stub) ObjectWrapper.wrap("other");

        List<IObjectWrapper> results = List.of(proxy.createInstance(w, "instance", 3),
                proxy.createSession(w, "session", 5), proxy.createStream(w, "stream", true, 42L),
                proxy.createBinding(w, "binding", 9, other));

        // Expected codes are 2, 4, 7 and 8, and the true passed to createStream arrives as the int
        // 1.
        assertEquals(List.of(2, w.asBinder(), "instance", 3, 4, w.asBinder(), "session", 5,
                7, w.asBinder(), "stream", 1, 42L, 8, w.asBinder(), "binding", 9, other.asBinder()), remote.calls);
        for (IObjectWrapper result : results) {
            assertSame(remote.answer, ObjectWrapper.unwrap(result));
        }
    }
}
