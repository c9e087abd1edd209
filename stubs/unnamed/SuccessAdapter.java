package unnamed;

import kotlin.jvm.functions.Function1;

/** Stand-in for the R8-merged SAM adapter turning a Kotlin function into a success listener. */
public final class SuccessAdapter implements SuccessListener {
    public final int code;
    public final Function1 fn;

    public SuccessAdapter(int code, Function1 fn) {
        this.code = code;
        this.fn = fn;
    }

    @Override
    public void onSuccess(Object result) {
        fn.invoke(result);
    }
}
