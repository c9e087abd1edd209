package unnamed;

import expo.modules.passbylocation.TrackingService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Notes that motion transitions were registered; the caller's code (12) is kept, not read. */
public final class MotionStartedHandler implements Function1 {
    public final int code;
    public final Object owner;

    public MotionStartedHandler(int code, Object owner) {
        this.code = code;
        this.owner = owner;
    }

    @Override
    public Object invoke(Object result) {
        ((TrackingService) owner).logDebug("motion transitions on");
        return Unit.INSTANCE;
    }
}
