package com.dorbefen.locationmanager.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.lifecycle.LifecycleManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.dorbefen.locationmanager.service.FgsLaunchGate;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * EventManager (headless-safe, bounded)
 *
 * <p>Routes TSLM events to registered listeners.</p>
 *
 * <h2>Semantics (this implementation)</h2>
 * <ul>
 *   <li><b>Bounded buffering:</b> events are enqueued while TSLM is not ready to deliver (delivery
 *       paused or waiting for app readiness).</li>
 *   <li><b>Per-type replay caps:</b> each event type has a max number of queued instances to prevent
 *       memory growth under long inactivity (e.g. location/heartbeat).</li>
 *   <li><b>Coalescing for “state-like” events:</b> provider/enabled/authorization/connectivity events
 *       coalesce to the most recent state (one queued entry per type) while undelivered.</li>
 *   <li><b>Buffering without a time limit:</b> undelivered events wait until the app calls ready()
 *       or headless mode is entered.</li>
 *   <li><b>Foreground:</b> calling {@link #ready()} delivers buffered events FIFO and then
 *       delivers newly emitted events immediately.</li>
 * </ul>
 */
public final class EventManager {

  public static final String LOG_PREFIX = "   \ud83d\udedc";

  /**
   * getInstance reads without a lock; ensureInstance re-checks under the class lock so only one
   * instance is built.
   */
  public static volatile EventManager instance;
  public static volatile boolean debug = false;

  public static EventManager getInstance(Context context) {
    if (instance == null) {
      instance = ensureInstance(context.getApplicationContext());
    }
    return instance;
  }

  /** Single listener interface used for both native-type and string-dispatch listeners. */
  public interface EventListener<T> {
    void onEvent(T data);
  }

  public static final Set<String> COALESCING_EVENTS = new HashSet<String>() {{
    add("providerchange");
    add("enabledchange");
    add("authorization");
    add("connectivitychange");
  }};

  // ── State ────────────────────────────────────────────────────────────────────

  public static final int MAX_BUFFERED_EVENTS = 100;
  /**
   * Draining happens in batches of at most 25 per main-loop pass, so a long backlog does not block
   * the main thread. For example, 60 queued events take passes of 25, 25 and 10.
   */
  public static final int DRAIN_BATCH_SIZE = 25;

  public final Context context;
  public volatile boolean headless = false;
  public final ConcurrentHashMap<String, ListenerList<EventListener<?>>> listeners = new ConcurrentHashMap<>();

  /** Headless epoch for which the app last called {@link #ready()}; -1 = none. */
  public final AtomicInteger clientReadyEpoch = new AtomicInteger(-1);

  /**
   * Delivery pause gate — set by the event-delivery pause signal and cleared by the resume signal.
   * Distinct from {@link #headlessEpoch}: headless may be active while delivery is gated.
   */
  public volatile boolean gatePaused = false;

  /** Identifiers returned by TSEventBus.on(); empty until subscribed. */
  public volatile String pauseSubscriptionId  = "";
  public volatile String resumeSubscriptionId = "";

  // ── Buffering ───────────────────────────────────────────────────────────────

  /** Single queued instance: event + (optional) state snapshot. */
  public static final class QueuedEvent {
    public final String eventName;
    /**
     * Volatile because enqueue replaces the payload of a queued coalescing entry in place.
     */
    public volatile Object payload;

    public QueuedEvent(String eventName, Object payload) {
      this.eventName = eventName;
      this.payload = payload;
    }
  }

  /**
   * Ordered queue of pending events (FIFO).
   * <ul>
   *   <li>Non-coalescing events enqueue one entry per emit (bounded per type).</li>
   *   <li>Coalescing "state-like" events maintain at most one queued entry per type; later emits
   *       mutate the payload of the existing queue entry to retain FIFO order relative to other events.</li>
   * </ul>
   *
   * Access is synchronized on the queue object.
   */
  public final ArrayDeque<QueuedEvent> queue = new ArrayDeque<>();
  /** Most-recent queued entry for coalesced event types (mutated in place). */
  public final Map<String, QueuedEvent> latestCoalesced = new HashMap<>();
  /** Types we've already logged an overflow warning for (reset once the queue fully drains). */
  public final Set<String> overflowWarned = new HashSet<>();
  /** Tracks registered listeners by identity so {@link #removeListeners(String)} can release them. */
  public final Map<EventListener<?>, Boolean> listenerRegistry =
      Collections.synchronizedMap(new IdentityHashMap<EventListener<?>, Boolean>());

  // ── Scheduling ──────────────────────────────────────────────────────────────

  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * True while a drain chain is running or has posted its next pass; this keeps drains from
   * running concurrently.
   */
  public final AtomicBoolean drainScheduled = new AtomicBoolean(false);
  public final Runnable drainRunnable = new Runnable() {
    @Override public void run() { drainQueue(); }
  };

  /**
   * Monotonic epoch incremented at the real headless boundary only (true→false):
   * leaving headless starts a fresh “not ready” window where the app must call {@link #ready()}
   * again before foreground delivery.
   */
  public final AtomicInteger headlessEpoch = new AtomicInteger(0);

  /** Registered with {@link LifecycleManager} by the constructor; clearInstance removes it. */
  public final LifecycleManager.HeadlessChangeListener headlessListener = this::onHeadlessChange;

  // ── Bootstrap ────────────────────────────────────────────────────────────────

  public EventManager(Context context) {
    this.context = context.getApplicationContext();
    // Subscribing before reading the gate means a pause or resume after the read is still
    // received.
    subscribeToDeliveryEvents();

    // Start paused if the FGS launch gate is already closed.
    gatePaused = FgsLaunchGate.isServiceLaunchGateClosed();

    LifecycleManager lifecycle = LifecycleManager.getInstance(this.context);
    // This is a snapshot; later changes arrive through onHeadlessChange.
    this.headless = lifecycle.isHeadlessConfirmed();

    lifecycle.onHeadlessChange(headlessListener);
  }

  public static void setDebug(boolean d) { debug = d; }

  // ── Listener management ─────────────────────────────────────────────────────

  /** Adds a listener for a native event type. */
  public <T> void addListener(String eventType, EventListener<T> listener) {
    // putIfAbsent followed by get means concurrent callers end up sharing one list for the type.
    listeners.putIfAbsent(eventType, new ListenerList<EventListener<?>>());
    ListenerList<EventListener<?>> list = listeners.get(eventType);
    if (list != null) list.add(listener);
    listenerRegistry.put(listener, Boolean.TRUE);
  }

  /** Removes a specific listener for a native event type. */
  public <T> void removeListener(String eventType, EventListener<T> listener) {
    ListenerList<EventListener<?>> list = listeners.get(eventType);
    if (list != null) list.remove(listener);
    listenerRegistry.remove(listener);
  }

  /** Removes all listeners for a native event type. */
  public void removeListeners(String eventType) {
    ListenerList<EventListener<?>> list = listeners.get(eventType);
    if (list == null || list.isEmpty()) return;
    for (EventListener<?> l : list.snapshot()) listenerRegistry.remove(l);
    list.clear();
  }

  /** Alias kept for parity with existing call sites. */
  @Deprecated
  public void clearListeners(String eventType) { removeListeners(eventType); }

  /** Clears all listeners. */
  public void clearAll() {
    listeners.clear();
    listenerRegistry.clear();
  }

  /** Resets instance state. */
  public void reset() {
    // Both epochs go back to their start values, so the app must call ready() again. The queue and
    // the coalescing map are cleared together under the queue lock.
    clearAll();
    clientReadyEpoch.set(-1);
    headlessEpoch.set(0);
    gatePaused = false;
    drainScheduled.set(false);
    // Only drainRunnable posts, the yield continuations, are removed here.
    handler.removeCallbacks(drainRunnable);
    synchronized (queue) {
      queue.clear();
      latestCoalesced.clear();
      overflowWarned.clear();
    }
  }

  // ── Emit API ────────────────────────────────────────────────────────────────

  /** Emits a native event. */
  public <T> void emit(String eventType, T data) {
    // Listeners and the queue receive only the integer error code, not the LocationErrorEvent.
    if ("locationerror".equals(eventType) && data instanceof LocationErrorEvent) {
      @SuppressWarnings("unchecked")
      T osCode = (T) Integer.valueOf(((LocationErrorEvent) data).errorCode);
      data = osCode;
    }

    // Retried on every emit so a subscription that left its id empty is attempted again. This
    // returns at once once both ids are set.
    subscribeToDeliveryEvents();

    // Self-correct if the resume delivery event was missed. If the FGS launch gate has already
    // reopened, the stuck gatePaused flag is recovered here so this event and all future events
    // can be delivered.
    if (recoverGateIfReopened()) {
      enqueue(eventType, data);
      scheduleDrain();
      return;
    }

    // Buffer until delivery is allowed.
    if (!canDeliver()) {
      debugLog(LOG_PREFIX + " BUF " + describeState("buffer:" + eventType));
      enqueue(eventType, data);
      return;
    }

    // A coalescing event delivered directly removes its still-queued older state, so a stale
    // payload is never delivered after this newer one.
    if (COALESCING_EVENTS.contains(eventType)) {
      synchronized (queue) {
        QueuedEvent q = latestCoalesced.remove(eventType);
        if (q != null) queue.remove(q);
      }
    }

    dispatch(eventType, data);
  }

  /** Alias for emit. */
  public <T> void emitLocationError(T event) { emit("locationerror", event); }
  /** Alias for emit. */
  public <T> void emitLocationSuccess(T event) { emit("location", event); }

  // ── Readiness (foreground only) ─────────────────────────────────────────────

  /**
   * Called when the app calls {@code ready()}.
   *
   * <p>Sets {@code clientReadyEpoch = headlessEpoch}, releasing the readiness gate for the
   * current headless epoch, then schedules a drain.</p>
   *
   * <p>Ignored while still headless.</p>
   */
  public void ready() {
    debugLog(describeState("ready:called"));
    // While headless, clientReadyEpoch is left untouched.
    if (LifecycleManager.getInstance(context).isHeadlessConfirmed()) {
      debugLog(describeState("ready:ignored(headless)"));
      return;
    }

    int epoch = headlessEpoch.get();
    // A repeated ready() within the same epoch does nothing.
    if (clientReadyEpoch.get() == epoch) return;

    clientReadyEpoch.set(epoch);
    debugLog(describeState("ready:set"));
    scheduleDrain();
  }

  // ── Internals ───────────────────────────────────────────────────────────────

  public final int queueSize() { synchronized (queue) { return queue.size(); } }

  /** True when events may be delivered now rather than buffered. */
  public final boolean canDeliver() {
    // While headless, readiness is ignored and only the pause gate decides.
    if (LifecycleManager.getInstance(context).isHeadlessConfirmed()) return !gatePaused;
    int current = headlessEpoch.get();
    int ready = clientReadyEpoch.get();
    // Example: after leaving headless, headlessEpoch is 1 and clientReadyEpoch is 0, so events
    // buffer until ready() sets it to 1.
    return ready == current && !gatePaused;
  }

  /** Called whenever the delivery gate becomes open. */
  public final void scheduleDrain() {
    // Every call posts a new runnable to the main thread; the compareAndSet in tryDrain lets only
    // one of them start a drain.
    handler.post(new Runnable() {
      @Override public void run() { tryDrain(); }
    });
  }

  /** Attempts to drain if delivery is currently allowed. */
  public final void tryDrain() {
    if (!canDeliver()) return;
    if (!drainScheduled.compareAndSet(false, true)) return;
    drainQueue();
  }

  /**
   * Self-correcting recovery for a missed EVENT_DELIVERY_RESUME.
   *
   * <p>Called from {@link #emit} before the buffering decision. If {@code gatePaused} is true
   * but the FGS launch gate is no longer closed, the pause was set but the resume event was
   * never delivered. Without this guard, {@code canDeliver()} would stay {@code false} and
   * event delivery would stop.</p>
   *
   * @return {@code true} if recovery was performed (caller should enqueue + scheduleDrain)
   */
  public final boolean recoverGateIfReopened() {
    if (gatePaused && !FgsLaunchGate.isServiceLaunchGateClosed()) {
      debugLog(LOG_PREFIX + " \u26a0\ufe0f gate reopened but EVENT_DELIVERY_RESUME missed \u2014 recovering (clearing gatePaused)");
      gatePaused = false;
      return true;
    }
    return false;
  }

  /**
   * Drains queued events FIFO, bounded per pass.
   *
   * <p>Note: coalesced events mutate their payload in place while queued, so the drained entry
   * naturally carries the most recent state. When coalescing events are drained we must also
   * clear {@link #latestCoalesced} mappings so later emits enqueue fresh entries.</p>
   */
  public final void drainQueue() {
    if (!canDeliver()) {
      drainScheduled.set(false);
      return;
    }

    // A yield pass runs drainQueue directly with the flag already set. drainNow can arrive with it
    // clear, so it is set here.
    if (!drainScheduled.get()) drainScheduled.set(true);

    List<QueuedEvent> batch = new ArrayList<>(DRAIN_BATCH_SIZE);
    int remaining;

    synchronized (queue) {
      if (queue.isEmpty()) {
        drainScheduled.set(false);
        return;
      }

      debugLog(LOG_PREFIX + " DRAIN begin " + describeState("drainBegin"));

      while (batch.size() < DRAIN_BATCH_SIZE && !queue.isEmpty()) {
        QueuedEvent q = queue.removeFirst();
        // The mapping is cleared when the entry leaves the queue, so a later emit queues a fresh
        // entry instead of mutating one that is already taken out.
        if (COALESCING_EVENTS.contains(q.eventName)) latestCoalesced.remove(q.eventName);
        batch.add(q);
      }

      // The queue just emptied fully — drop the overflow-warning guards so a later flood warns again.
      remaining = queue.size();
      if (remaining == 0) overflowWarned.clear();
    }

    for (int i = 0; i < batch.size(); i++) {
      if (!canDeliver()) {
        // The undispatched rest goes back to the head of the queue, in order, for the next drain;
        // a coalescing entry whose type has been queued again since is stale and dropped.
        synchronized (queue) {
          for (int j = batch.size() - 1; j >= i; j--) {
            QueuedEvent q = batch.get(j);
            if (COALESCING_EVENTS.contains(q.eventName)) {
              if (latestCoalesced.containsKey(q.eventName)) continue;
              latestCoalesced.put(q.eventName, q);
            }
            queue.addFirst(q);
          }
        }
        drainScheduled.set(false);
        return;
      }
      dispatch(batch.get(i).eventName, batch.get(i).payload);
    }

    // Yielding through the handler lets other main-thread work run between batches.
    if (remaining > 0 && canDeliver()) {
      debugLog(LOG_PREFIX + " DRAIN yield " + describeState("drainYield"));
      handler.post(drainRunnable);
      return;
    }

    debugLog(LOG_PREFIX + " DRAIN end   " + describeState("drainEnd"));
    drainScheduled.set(false);
  }

  /**
   * Enqueues an event for delivery once readiness/headless conditions allow.
   *
   * <ul>
   *   <li>Non-coalescing: enqueued as a new entry.</li>
   *   <li>Coalescing: collapses to the most recent payload by mutating the already-queued entry.</li>
   *   <li>Bounded: if a type exceeds {@link #MAX_BUFFERED_EVENTS}, the oldest queued instance of that
   *       type is dropped (bounded-growth safety valve for runaway producers).</li>
   * </ul>
   */
  public final void enqueue(String eventType, Object payload) {
    boolean warnOverflow = false;
    synchronized (queue) {
      boolean coalesce = COALESCING_EVENTS.contains(eventType);
      if (coalesce) {
        // Replacing the payload keeps the entry's original position in the FIFO. Coalescing types
        // therefore never hold more than one entry, and the cap below never trims them.
        QueuedEvent pending = latestCoalesced.get(eventType);
        if (pending != null) {
          pending.payload = payload;
          return;
        }
      }

      QueuedEvent q = new QueuedEvent(eventType, payload);
      queue.addLast(q);
      if (coalesce) latestCoalesced.put(eventType, q);

      // Enforce the per-type cap: if we've exceeded the limit, drop the oldest queued entry of this type.
      QueuedEvent firstOfType = null;
      int count = 0;
      // Scans the whole queue on each enqueue. Example: the 101st queued "location" event removes
      // the oldest "location" entry.
      for (QueuedEvent e : queue) {
        if (e.eventName.equals(eventType)) {
          if (firstOfType == null) firstOfType = e;
          count++;
        }
      }
      if (count > MAX_BUFFERED_EVENTS) {
        // QueuedEvent does not override equals, so this removes that exact entry.
        queue.removeFirstOccurrence(firstOfType);
        // Warn ONCE per type per buffering episode — secondary overflows would be a continuous
        // stream of identical lines (e.g. every raw location fix) and just drowns the log.
        warnOverflow = overflowWarned.add(eventType);
      }
    }
    // Logged outside the queue lock.
    if (warnOverflow) {
      TSLog.logger.warn(TSLog.warn(
          "EventManager: more than " + MAX_BUFFERED_EVENTS + " '" + eventType
              + "' events are waiting for delivery; dropping the oldest.  "
              + "Delivery to the app starts when it calls BackgroundGeolocation.ready()."));
    }
  }

  /** Dispatches a single event by name, routing by live headless flag. */
  public final void dispatch(String eventName, Object payload) {
    // While headless, event names that are not headless events are dropped, not re-queued. A
    // schedule payload is reduced to its state.
    if (LifecycleManager.getInstance(context).isHeadlessConfirmed()) {
      if (!HeadlessEvent.isHeadlessEvent(eventName)) return;
      Object data = payload;
      if ("schedule".equals(eventName) && payload instanceof ScheduleEvent) {
        data = ((ScheduleEvent) payload).getState();
      }
      HeadlessEventTx.fire(new HeadlessEvent(context, eventName, data));
    } else {
      dispatchNamed(eventName, payload);
    }
  }

  // ── Headless boundary ───────────────────────────────────────────────────────

  /**
   * Reacts to headless changes reported by {@link LifecycleManager}.
   */
  public final void onHeadlessChange(final boolean isHeadless) {
    // Repeated notifications with the same value do not move the epoch.
    boolean wasHeadless = headless;
    headless = isHeadless;

    if (isHeadless) {
      // Entering headless: just drain for headless delivery.
      // Do NOT increment epoch. Foreground state is unchanged.
      debugLog(describeState("onHeadlessChange:enter"));
      // canDeliver now ignores the epoch, so the drain delivers the buffer as headless events.
      scheduleDrain();
      return;
    }

    if (wasHeadless) {
      // Exiting headless: invalidate readiness for a new foreground window.
      debugLog(describeState("onHeadlessChange:exit"));
      debugLog(describeState("onHeadlessChange:exit(before++)"));
      // Only the true to false transition increments the epoch, which invalidates the earlier
      // ready().
      headlessEpoch.incrementAndGet();
      debugLog(describeState("onHeadlessChange:exit(after++)"));
    }
  }

  public static void debugLog(String message) { if (debug) TSLog.logger.debug(message); }

  public static synchronized EventManager ensureInstance(Context context) {
    if (instance == null) {
      instance = new EventManager(context.getApplicationContext());
    }
    return instance;
  }

  /**
   * Ensures the singleton is created, then drops the static reference to it and its bus and
   * lifecycle subscriptions.
   */
  public static void clearInstance(Context context) {
    EventManager old = getInstance(context);
    TSEventBus.get().off(old.pauseSubscriptionId);
    TSEventBus.get().off(old.resumeSubscriptionId);
    LifecycleManager.getInstance(old.context).listeners.remove(old.headlessListener);
    instance = null;
  }

  // ── Delivery gate subscriptions ─────────────────────────────────────────────

  /**
   * Subscribes to FGS launch-gate delivery pause/resume signals. Safe to call repeatedly —
   * double-subscription guarded by id fields.
   */
  public final void subscribeToDeliveryEvents() {
    final String pid = pauseSubscriptionId;
    final String rid = resumeSubscriptionId;
    // A fast path without the lock; the fields are volatile, and the block below re-checks each
    // id.
    if (pid != null && !pid.isEmpty() && rid != null && !rid.isEmpty()) return;
    synchronized (this) {
      if (pauseSubscriptionId == null || pauseSubscriptionId.isEmpty()) {
        pauseSubscriptionId = TSEventBus.get().on(
            "tslm:event_delivery:pause",
            data -> onDeliveryPause(data));
      }
      if (resumeSubscriptionId == null || resumeSubscriptionId.isEmpty()) {
        resumeSubscriptionId = TSEventBus.get().on(
            "tslm:event_delivery:resume",
            data -> onDeliveryResume(data));
      }
    }
  }

  public final void onDeliveryPause(final Object data) {
    pauseDelivery(data);
  }

  public final void pauseDelivery(final Object data) {
    // Delivery gate only — does NOT touch headless state.
    gatePaused = true;
    debugLog(LOG_PREFIX + " \u23f8\ufe0f " + describeState("EVENT_DELIVERY_PAUSE"));
  }

  public final void onDeliveryResume(final Object data) {
    resumeDelivery(data);
  }

  public final void resumeDelivery(final Object data) {
    gatePaused = false;
    debugLog(LOG_PREFIX + " \u25b6\ufe0f " + describeState("EVENT_DELIVERY_RESUME"));
    scheduleDrain();
  }

  public final String describeState(String where) {
    boolean h  = LifecycleManager.getInstance(context).isHeadlessConfirmed();
    int hdl = headlessEpoch.get();
    int rd  = clientReadyEpoch.get();
    int buf = queueSize();
    return "EventManager{" + where + "}"
        + " headlessConfirmed=" + h
        + " gatePaused=" + gatePaused
        + " headlessEpoch=" + hdl
        + " clientReadyEpoch=" + rd
        + " buffered=" + buf;
  }

  // ── Callback delivery helpers ───────────────────────────────────────────────

  /**
   * Delivers an event payload to all listeners in {@code ll}, catching per-listener exceptions
   * so one bad subscriber cannot abort the sweep.
   */
  @SuppressWarnings("unchecked")
  public final <T> void deliver(ListenerList<EventListener<?>> ll, T data) {
    // The snapshot is an immutable list, so listeners can add or remove listeners during delivery.
    // Those changes apply from the next event.
    for (EventListener<?> l : ll.snapshot()) {
      try {
        ((EventListener<T>) l).onEvent(data);
      } catch (Throwable t) {
        // Swallow — one bad listener must not abort the sweep.
        TSLog.logger.error(TSLog.error("EventManager: listener threw exception"), t);
      }
    }
  }

  /**
   * Delivers an event payload to a listener list, catching per-listener exceptions.
   */
  public final <T> void deliverTo(ListenerList<EventListener<?>> ll, T data) {
    deliver(ll, data);
  }

  /**
   * Runs one drain batch.
   */
  public final void drainNow() { drainQueue(); }

  /**
   * Final delivery step of {@link #dispatch}: delivers a named event to its listeners,
   * on the main thread.
   *
   * @param eventName the event name
   * @param data      the raw payload object
   */
  public final <T> void dispatchNamed(String eventName, T data) {
    TSLog.logger.debug("  \ud83d\udedc \u26a1\ufe0f " + eventName);
    final ListenerList<EventListener<?>> ll = listeners.get(eventName);
    if (ll == null || ll.isEmpty()) return;

    // Main thread: deliver synchronously and deterministically.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      deliver(ll, data);
      return;
    }

    // Off the main thread: post delivery to the main thread.
    handler.post(() -> deliverTo(ll, data));
  }

  public final void logState(String where) { debugLog(describeState(where)); }

  // ── Internal helper types ───────────────────────────────────────────────────

  /** Copy-on-write listener list. */
  public static final class ListenerList<T> {
    public volatile List<T> items = Collections.emptyList();

    public synchronized void add(T item) {
      // Copy-on-write: writers lock and swap in a new unmodifiable list, and readers use the
      // volatile reference without a lock.
      List<T> copy = new ArrayList<>(items);
      copy.add(item);
      items = Collections.unmodifiableList(copy);
    }

    public synchronized void remove(T item) {
      if (items.isEmpty()) return;
      List<T> copy = new ArrayList<>(items);
      // Only the first equal element is removed, so a listener added twice needs two removals.
      copy.remove(item);
      items = Collections.unmodifiableList(copy);
    }

    public List<T> snapshot() { return items; }

    public synchronized void clear() { items = Collections.emptyList(); }

    public boolean isEmpty() { return items.isEmpty(); }
  }
}
