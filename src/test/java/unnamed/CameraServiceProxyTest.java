package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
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
    private static final String DESCRIPTOR = "test.camera.IService";

    /** The remote side: checks the token, reads the arguments of each code in order, answers a wrapper. */
    static final class Remote extends Binder {
        final Object answer = new Object();
        int code;
        final List<Object> args = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(DESCRIPTOR);
            this.code = code;
            args.add(data.readStrongBinder());
            args.add(data.readString());
            if (code == 7) {
                args.add(data.readInt());
                args.add(data.readLong());
            } else {
                args.add(data.readInt());
            }
            if (code == 8) {
                args.add(data.readStrongBinder());
            }
            reply.writeNoException();
            reply.writeStrongBinder(ObjectWrapper.wrap(answer).asBinder());
            return true;
        }
    }

    private final Remote remote = new Remote();
    private final CameraServiceProxy proxy = new CameraServiceProxy(remote, DESCRIPTOR, 0);
    private final IObjectWrapper.Stub wrapper = (IObjectWrapper.Stub) ObjectWrapper.wrap("context");

    @Test
    public void createInstanceSendsCode2() throws Exception {
        IObjectWrapper result = proxy.createInstance(wrapper, "module", 3);

        assertEquals(2, remote.code);
        assertEquals(List.of(wrapper.asBinder(), "module", 3), remote.args);
        assertSame(remote.answer, ObjectWrapper.unwrap(result));
    }

    @Test
    public void createSessionSendsCode4() throws Exception {
        IObjectWrapper result = proxy.createSession(wrapper, "session", 5);

        assertEquals(4, remote.code);
        assertEquals(List.of(wrapper.asBinder(), "session", 5), remote.args);
        assertSame(remote.answer, ObjectWrapper.unwrap(result));
    }

    @Test
    public void createStreamSendsCode7WithFlagAsIntThenLong() throws Exception {
        IObjectWrapper result = proxy.createStream(wrapper, "stream", true, 42L);

        assertEquals(7, remote.code);
        assertEquals(List.of(wrapper.asBinder(), "stream", 1, 42L), remote.args);
        assertSame(remote.answer, ObjectWrapper.unwrap(result));
    }

    @Test
    public void createStreamSendsFalseAs0() throws Exception {
        proxy.createStream(wrapper, "stream", false, 7L);

        assertEquals(0, remote.args.get(2));
    }

    @Test
    public void createBindingSendsCode8WithTheSecondBinderLast() throws Exception {
        IObjectWrapper.Stub other = (IObjectWrapper.Stub) ObjectWrapper.wrap("other");

        IObjectWrapper result = proxy.createBinding(wrapper, "binding", 9, other);

        assertEquals(8, remote.code);
        assertEquals(List.of(wrapper.asBinder(), "binding", 9, other.asBinder()), remote.args);
        assertSame(remote.answer, ObjectWrapper.unwrap(result));
    }

    @Test
    public void serviceProxyStandsOverItsBinder() {
        IBinder binder = new Binder();

        assertSame(binder, new ServiceProxy(binder, DESCRIPTOR, 1).asBinder());
    }
}
