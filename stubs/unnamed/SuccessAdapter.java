package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

/** Adapter turning a Kotlin function into a success listener; the code tells the adapted kinds apart. */
public final class SuccessAdapter implements OnSuccessListener<Object> {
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
