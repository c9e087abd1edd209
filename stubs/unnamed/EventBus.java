// Stand-in for the process-wide, class-keyed event bus (a renamed greenrobot EventBus holder):
// hands on to org.greenrobot.eventbus.EventBus.getDefault(); subscribers use @org.greenrobot.eventbus.Subscribe.
package unnamed;

public final class EventBus {
    private static final EventBus INSTANCE = new EventBus();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void post(Object event) {
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    public boolean hasSubscribers(Class<?> eventClass) {
        return org.greenrobot.eventbus.EventBus.getDefault().hasSubscriberForEvent(eventClass);
    }

    public void register(Object subscriber) {
        org.greenrobot.eventbus.EventBus.getDefault().register(subscriber);
    }
}
