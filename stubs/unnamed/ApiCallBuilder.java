package unnamed;

/** Stand-in for Play services' TaskApiCall.builder(): an action for the motion host and its method key. */
public final class ApiCallBuilder {
    public interface Action {
        void run(MotionRecognition client) throws Exception;
    }

    public static final class ApiCall {
        public final Action action;
        public final int methodKey;

        ApiCall(Action action, int methodKey) {
            this.action = action;
            this.methodKey = methodKey;
        }
    }

    public Action action;
    public int methodKey;

    public static ApiCallBuilder create() {
        return new ApiCallBuilder();
    }

    public ApiCall build() {
        return new ApiCall(action, methodKey);
    }
}
