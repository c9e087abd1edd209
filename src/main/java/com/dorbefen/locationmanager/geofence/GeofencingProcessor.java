/*
 * Turns one platform geofencing event into geofence transitions that are stored and published.
 * handleGeofencingEvent looks up each triggering geofence in GeofenceStore, asks a
 * GeofenceTriggerGate for a verdict, and sorts the geofence into one of four outcomes: ignored
 * with a filter event, applied at once, synthesized as ENTER then EXIT or as EXIT only, or
 * deferred. Every transition that goes ahead passes through applyTransition, which sets the entry
 * state, persists a TSLocation and posts a GeofenceEvent on the EventBus. Deferred geofences wait
 * for an async getCurrentPosition fix, and processDeferredTransitions then runs the same gate
 * again. Each path out of handleGeofencingEvent runs onDone, either directly or from the
 * confirm-location callback.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.history.GeofenceStore;
import com.dorbefen.locationmanager.history.LocationHistoryDAO;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.data.DataStore;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationFilterEvent;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.location.TSGeofenceTriggerRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.util.TSEventBus;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

import unnamed.GeofencingApiClient;
import unnamed.LocationApis;

/**
 * Geofencing pipeline: runs the {@link GeofenceTriggerGate gate} over every triggering
 * geofence of a {@link GeofencingEvent} and applies the resulting transitions.
 *
 * <ul>
 *   <li>{@link #handleGeofencingEvent} — entry point for an incoming geofencing event.</li>
 *   <li>{@link #processDeferredTransitions} — re-evaluates transitions whose initial
 *       trigger location was untrusted, using an async {@code getCurrentPosition}
 *       confirm-location fix.</li>
 *   <li>{@link #applyTransition} — sets the geofence entry state, persists the
 *       {@link TSLocation}, and publishes a {@link GeofenceEvent}.</li>
 * </ul>
 *
 * Stateless.
 */
public final class GeofencingProcessor {
	/** Source id stamped on every {@link TSLocation} emitted by the geofencing pipeline. */
	static public final int sourceId = 5;

	/** Limit for the lookup window passed to {@link LocationHistoryDAO#loadRecent(long, int)}. */
	static public final long   maxLocationAgeMs = 15 * 60 * 1000L;
	/**
	 * With the window above, at most 50 history samples from the last 900,000 ms (15 × 60 × 1000)
	 * reach the gate, loaded once per event.
	 */
	static public final int    maxSampleCount   = 50;

	/**
	 * Every member is static, so the class cannot be instantiated.
	 */
	private GeofencingProcessor() {}

	/**
	 * Logs a pair of {@link Location} samples as a box-framed debug block, with the
	 * required speed to travel between them ({@code distance / Δt}). Both locations
	 * must be non-null and at least 1&nbsp;m apart — otherwise nothing is logged.
	 *
	 * @param tag short header tag identifying the call site
	 */
	static public void logLocationPair(String tag, Location a, Location b) {
		if (a == null || b == null) return;

		float dist = a.distanceTo(b);
		// Two fixes closer than 1 m, such as the same fix passed twice, produce no output.
		if (dist < 1) return;

		StringBuilder sb = new StringBuilder();
		sb.append(TSLog.header(tag));

		long ageA = TSLocationManager.locationAge(a);
		sb.append(TSLog.boxRow("A: " + a.getLatitude() + "," + a.getLongitude()
				+ " acc=" + (a.hasAccuracy() ? a.getAccuracy() : "n/a")
				+ " age=" + ageA + "ms provider=" + a.getProvider()));

		// A time of 0 on B means it has no usable timestamp, so its age is printed as n/a. The age
		// of A is always computed.
		boolean hasTimeB = b.getTime() > 0;
		String providerB = b.getProvider() != null ? b.getProvider() : "n/a";
		String accB = b.hasAccuracy() ? String.valueOf(b.getAccuracy()) : "n/a";
		if (hasTimeB) {
			long ageB = TSLocationManager.locationAge(b);
			sb.append(TSLog.boxRow("B: " + b.getLatitude() + "," + b.getLongitude()
					+ " acc=" + accB + " age=" + ageB + "ms provider=" + providerB));
		} else {
			sb.append(TSLog.boxRow("B: " + b.getLatitude() + "," + b.getLongitude()
					+ " acc=" + accB + " age=n/a provider=" + providerB));
		}
		sb.append(TSLog.boxRow(String.format(Locale.US, "distance=%.1fm", dist)));

		if (a.getTime() > 0 && hasTimeB) {
			// The difference is signed and is positive when A is newer than B. Only the speed uses
			// its absolute value.
			long deltaTMs = a.getTime() - b.getTime();
			double deltaSec = Math.abs(deltaTMs) / 1000.0;
			// Intervals of 0.5 s or less count as infinite speed, so a near-zero divisor gives no
			// absurd figure. For example, 300 m over 10,000 ms gives 30 m/s, or 108 km/h. The same
			// distance over 400 ms gives ∞.
			double speedNeededMps = (deltaSec > 0.5) ? dist / deltaSec : Double.POSITIVE_INFINITY;
			double speedNeededKph = Double.isFinite(speedNeededMps) ? speedNeededMps * 3.6 : Double.POSITIVE_INFINITY;
			sb.append(TSLog.boxRow("Δt(A-B)=" + deltaTMs + "ms"));
			if (Double.isFinite(speedNeededMps)) {
				sb.append(TSLog.boxRow(String.format(Locale.US, "requiredSpeed=%.2f m/s (%.1f km/h)", speedNeededMps, speedNeededKph)));
			} else {
				sb.append(TSLog.boxRow("requiredSpeed=∞ (Δt too small)"));
			}
		} else {
			sb.append(TSLog.boxRow("Δt(A-B)=n/a (missing timestamp)"));
			sb.append(TSLog.boxRow("requiredSpeed=n/a"));
		}

		sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
		TSLog.logger.info(sb.toString());
	}

	/**
	 * Processes deferred geofence transitions once an async, trigger-independent
	 * {@code getCurrentPosition} fix is available. Used when the platform trigger
	 * location was not trusted by {@link GeofenceTriggerGate}.
	 */
	static public void processDeferredTransitions(
			Context context,
			GeofenceTriggerGate triggerGate,
			List<TSGeofence> deferredGeofences,
			int transitionType,
			Location confirmLocation,
			Location staleLastLocation) {
		// A null fix drops every deferred geofence. Entry states set while deferring, such as
		// PENDING_EXIT for an EXIT, are left as they were.
		if (confirmLocation == null) {
			TSLog.logger.warn(TSLog.warn("Deferred geofence confirm-location returned null; ignoring deferred transitions"));
			return;
		}

		// The callback passes the last-good location captured when the event arrived. Only when
		// that is null is the current last-good location read instead.
		Location lastGood = (staleLastLocation == null)
				? TSLocationManager.getInstance(context).getLastGoodLocationNow()
				: staleLastLocation;
		// The moving flag is read once and shared by every geofence in the loop.
		boolean isMoving = TSConfig.getInstance(context).getIsMoving();

		for (TSGeofence geofence : deferredGeofences) {
			// This uses the five-argument interrogate, which takes no recent-history list, with
			// the confirm fix standing in for the trigger location.
			GeofenceTriggerGate.Result result = triggerGate.interrogate(
					transitionType,
					confirmLocation,
					lastGood,
					geofence,
					isMoving
			);

			// Only TRUST_TRIGGER is applied. Every other verdict, including another
			// DEFER_CONFIRM_LOCATION, is logged and dropped, so a geofence is deferred at most
			// once per event.
			if (result.verdict == GeofenceTriggerGate.Verdict.TRUST_TRIGGER) {
				// The confirm fix, not the platform trigger location, becomes the location that is
				// persisted and published.
				applyTransition(context, geofence, transitionType, confirmLocation, lastGood);
				continue;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(TSLog.header("Ignoring deferred geofence transition after confirm"));
			sb.append(TSLog.boxRow("id=" + geofence.getIdentifier()));
			sb.append(TSLog.boxRow("transition=" + transitionType));
			sb.append(TSLog.boxRow("verdict=" + result.verdict));
			sb.append(TSLog.boxRow("reason=" + result.reason));
			sb.append(TSLog.boxRow("📍 Confirm=" + confirmLocation));
			if (lastGood != null) sb.append(TSLog.boxRow("📍 LastGood=" + lastGood));
			sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
			TSLog.logger.warn(sb.toString());
		}
	}

	/**
	 * Handles an incoming {@link GeofencingEvent}. Examines the transition type and
	 * triggering geofences, filters via {@link GeofenceTriggerGate}, and publishes
	 * the surviving geofences to {@link #applyTransition}.
	 *
	 * <p>Trust failure does <em>not</em> return early — it populates
	 * {@code deferGeofences} so the deferred confirm-location fix can recover the
	 * transition after an async {@code getCurrentPosition} call.</p>
	 *
	 * @param context application context
	 * @param event  the geofencing event
	 * @param onDone invoked once the event has been processed
	 */
	static public void handleGeofencingEvent(Context context, GeofencingEvent event, Runnable onDone) {
		// Only GEOFENCE_NOT_AVAILABLE resets the geofence manager. Other error codes are just
		// logged before onDone.
		if (event.hasError()) {
			TSLog.logger.warn(TSLog.warn("Geofencing error: " + event.getErrorCode()));

			if (event.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
				TSGeofenceManager.getInstance(context).reset();
			}
			onDone.run();
			return;
		}

		// Get the list of geofences that were triggered
		List<Geofence> triggeredGeofences = event.getTriggeringGeofences();
		// A null list ends processing. An empty list instead falls through and reaches the
		// nothing-to-dispatch exit further down.
		if (triggeredGeofences == null) {
			TSLog.logger.warn(TSLog.warn("GeofencingEvent.getTriggeringGeofences() returned null <IGNORED>"));
			onDone.run();
			return;
		}

		// Only ENTER, EXIT and DWELL continue. Any other transition code finishes here, so the
		// switch below only ever sees these three.
		switch (event.getGeofenceTransition()) {
			case Geofence.GEOFENCE_TRANSITION_ENTER:
			case Geofence.GEOFENCE_TRANSITION_EXIT:
			case Geofence.GEOFENCE_TRANSITION_DWELL:
				break;
			default:
				onDone.run();
				return;
		}

		String transitionName;
		// The tone chosen here is the debug sound played for missed-transit and trusted geofences.
		// Polygon geofences play their own chimes instead.
		String toneUri = "";
		switch (event.getGeofenceTransition()) {
			case Geofence.GEOFENCE_TRANSITION_ENTER:
				transitionName = "ENTER";
				toneUri = "tslocationmanager_beep_trip_up_dry";
				break;
			case Geofence.GEOFENCE_TRANSITION_EXIT:
				transitionName = "EXIT";
				toneUri = "tslocationmanager_beep_trip_dry";
				break;
			case Geofence.GEOFENCE_TRANSITION_DWELL:
				transitionName = "DWELL";
				toneUri = "tslocationmanager_beep_trip_up_echo";
				break;
			default:
				transitionName = "UNKNOWN";
		}

		StringBuilder sb = new StringBuilder();
		sb.append(TSLog.header("Geofencing Event: " + transitionName));

		int transitionType = event.getGeofenceTransition();

		TSGeofenceManager geofenceManager = TSGeofenceManager.getInstance(context);
		TSLocationManager locationManager = TSLocationManager.getInstance(context);
		TSConfig tsConfig = TSConfig.getInstance(context);

		// One gate per event with fixed metre thresholds plus the geo config. The confirm callback
		// captures this same instance, so deferred geofences are judged with identical options.
		GeofenceTriggerGate.Options triggerGateOptions = new GeofenceTriggerGate.Options();
		triggerGateOptions.outlierOutsideByM = 500f;
		triggerGateOptions.minMarginM = 50f;
		triggerGateOptions.maxAwfulAccuracyM = 200f;
		GeofenceTriggerGate triggerGate = new GeofenceTriggerGate(triggerGateOptions, tsConfig.geo());

		// The trigger location may be null. Filter events, the locationUpdate dispatch and
		// applyTransition each check for that.
		Location triggerLocation = TSLocationManager.materializeExtras(event.getTriggeringLocation());
		// This is captured once, before the loop. The deferred callback reuses this value rather
		// than reading a newer one.
		Location lastGoodLocation = locationManager.getLastGoodLocationNow();

		GeofenceStore store = GeofenceStore.getInstance(context);
		ArrayList<TSGeofence> trustedGeofences = new ArrayList<>();
		// Holds hits that were handled by any route other than the trusted list. They are stripped
		// from the event's list after the loop.
		ArrayList<Geofence> known = new ArrayList<>();
		ArrayList<TSGeofence> deferGeofences = new ArrayList<>();
		ArrayList<TSGeofence> exitGeofences = new ArrayList<>();
		// These two lists run in parallel and are always appended together, so index i in one
		// matches index i in the other.
		ArrayList<TSGeofence> synthEnterThenExitGeofences = new ArrayList<>();
		ArrayList<Location> synthEnterCandidates = new ArrayList<>();
		boolean logEvent = false;
		List<Location> recentLocations =
				LocationHistoryDAO.getApplicationInstance(context)
						.loadRecent(maxLocationAgeMs, maxSampleCount);

		for (Geofence hit : triggeredGeofences) {
			TSGeofence geofence = store.getGeofence(hit.getRequestId());
			// An identifier the store does not know is removed from the platform client so it
			// stops triggering. It is not added to known.
			if (geofence == null) {
				GeofencingApiClient client = LocationApis.getGeofencingClient(context);
				ArrayList<String> identifiers = new ArrayList<>();
				identifiers.add(hit.getRequestId());
				client.removeGeofences(identifiers);
				TSLog.logger.error(TSLog.warn("Failed to find Geofence: " + hit.getRequestId()));
			} else {
				// Repair a stale PENDING_EXIT state.
				geofence.normalizePendingExitIfStale(store, "GeofencingService");

				// Geofences are judged one at a time, but they share the trigger location, the
				// last-good location, the moving flag and the history loaded above.
				GeofenceTriggerGate.Result tr = triggerGate.interrogate(
						event.getGeofenceTransition(),
						triggerLocation,
						lastGoodLocation,
						geofence,
						tsConfig.getIsMoving(),
						recentLocations
				);

				// A duplicate ENTER changes no entry state. It is only logged and reported as a
				// locationfilter event.
				if (tr.verdict == GeofenceTriggerGate.Verdict.IGNORE_DUPLICATE_ENTER) {
					StringBuilder dup = new StringBuilder();
					dup.append(TSLog.header("Ignoring duplicate geofence ENTER (already inside)"));
					dup.append(TSLog.boxRow("id=" + geofence.getIdentifier()));
					dup.append(TSLog.boxRow("entryState=" + TSGeofence.EntryState.fromInt(geofence.getEntryState())));
					if (triggerLocation != null) dup.append(TSLog.boxRow("📍 Trigger=" + triggerLocation));
					dup.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
					TSLog.logger.warn(dup.toString());

					emitFilterEvent(context, geofence, transitionType, triggerLocation, tr, "geofence-duplicate-enter");
					known.add(hit);

					continue;

				} else if (tr.verdict == GeofenceTriggerGate.Verdict.IGNORE_SPURIOUS_EXIT_NEVER_ENTERED) {
					StringBuilder dup = new StringBuilder();
					dup.append(TSLog.header("Ignoring spurious geofence EXIT (never entered)"));
					dup.append(TSLog.boxRow("id=" + geofence.getIdentifier()));
					dup.append(TSLog.boxRow("entryState=" + TSGeofence.EntryState.fromInt(geofence.getEntryState())));
					dup.append(TSLog.boxRow("reason=" + tr.reason));
					if (tr.eval != null) {
						dup.append(TSLog.boxRow(String.format("dist=%.1fm radius=%.1fm acc=%.1fm outsideBy=%.1fm", tr.eval.distM, tr.eval.radiusM, tr.eval.accM, tr.eval.outsideByM)));
					}
					if (triggerLocation != null) dup.append(TSLog.boxRow("📍 Trigger=" + triggerLocation));
					if (lastGoodLocation != null) dup.append(TSLog.boxRow("📍 Current=" + lastGoodLocation));
					dup.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
					TSLog.logger.warn(dup.toString());

					emitFilterEvent(context, geofence, transitionType, triggerLocation, tr, "geofence-spurious-exit");
					known.add(hit);

					continue;

				} else if (tr.verdict == GeofenceTriggerGate.Verdict.MISSED_TRANSIT_PAIR) {
					// A missed transit pair queues the geofence for a synthetic ENTER at the
					// gate's enter candidate, followed by an EXIT at the trigger location. Both
					// are dispatched after the loop.
					logEvent = true;

					StringBuilder dup = new StringBuilder();
					dup.append(TSLog.header("Geofence transit with missed ENTER — firing ENTER from path evidence"));
					dup.append(TSLog.boxRow("id=" + geofence.getIdentifier()));
					dup.append(TSLog.boxRow("reason=" + tr.reason));
					if (tr.enterCandidate != null) dup.append(TSLog.boxRow("📍 EnterCandidate=" + tr.enterCandidate));
					if (triggerLocation != null) dup.append(TSLog.boxRow("📍 Trigger=" + triggerLocation));
					dup.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
					TSLog.logger.info(dup.toString());

					TSMediaPlayer.getInstance().debug(context, toneUri);

					known.add(hit);
					synthEnterThenExitGeofences.add(geofence);
					// The candidate may be null. The dispatch loop skips a null candidate, so that
					// geofence then gets neither transition, although it still counts as work to
					// do in the emptiness check below.
					synthEnterCandidates.add(tr.enterCandidate);

					continue;

				} else if (tr.verdict == GeofenceTriggerGate.Verdict.MISSED_TRANSIT_EXIT) {
					// Here the gate found no enter candidate to use, so only the EXIT is queued.
					logEvent = true;

					StringBuilder dup = new StringBuilder();
					dup.append(TSLog.header("Geofence transit with missed ENTER — emitting EXIT only"));
					dup.append(TSLog.boxRow("id=" + geofence.getIdentifier()));
					dup.append(TSLog.boxRow("reason=" + tr.reason));
					dup.append(TSLog.boxRow("entryState=" + TSGeofence.EntryState.fromInt(geofence.getEntryState())));
					if (tr.eval != null) {
						dup.append(TSLog.boxRow(String.format("dist=%.1fm radius=%.1fm acc=%.1fm outsideBy=%.1fm", tr.eval.distM, tr.eval.radiusM, tr.eval.accM, tr.eval.outsideByM)));
					}
					if (triggerLocation != null) dup.append(TSLog.boxRow("📍 Trigger=" + triggerLocation));
					dup.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
					TSLog.logger.info(dup.toString());

					TSMediaPlayer.getInstance().debug(context, toneUri);

					known.add(hit);
					exitGeofences.add(geofence);

					continue;

				} else if (tr.verdict == GeofenceTriggerGate.Verdict.DEFER_CONFIRM_LOCATION) {
					StringBuilder dup = new StringBuilder();
					dup.append(TSLog.header("Deferring geofence transition (untrusted trigger location)"));
					dup.append(TSLog.boxRow("id=" + geofence.getIdentifier()));
					dup.append(TSLog.boxRow("transition=" + transitionName));
					if (tr.eval != null) {
						dup.append(TSLog.boxRow(String.format("dist=%.1fm radius=%.1fm acc=%.1fm outsideBy=%.1fm", tr.eval.distM, tr.eval.radiusM, tr.eval.accM, tr.eval.outsideByM)));
					}
					if (triggerLocation != null) dup.append(TSLog.boxRow("📍 Trigger=" + triggerLocation));
					if (lastGoodLocation != null) dup.append(TSLog.boxRow("📍 LastGood=" + lastGoodLocation));
					dup.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
					TSLog.logger.warn(dup.toString());

					// Mark an EXIT as pending until the confirm-location check.
					if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
						// Only a deferred EXIT is marked PENDING_EXIT. A deferred ENTER or DWELL
						// keeps its current state until the confirm fix is judged.
						geofence.setState(TSGeofence.EntryState.PENDING_EXIT, false, store);
					}
					known.add(hit);
					deferGeofences.add(geofence);

					continue;
				}

				// Only verdicts not handled above reach this point. A polygon's containing
				// geofence never goes through applyTransition: ENTER starts polygon monitoring,
				// and EXIT or DWELL stops it.
				if (geofence.isPolygon()) {
					known.add(hit);
					if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
						TSMediaPlayer.getInstance().debug(context, "tslocationmanager_chime_short_on");

						geofenceManager.startMonitoringPolygon(geofence);
						sb.append(TSLog.boxRow("ENTER containing geofence of Polygon: " + hit.getRequestId()));

					} else {
						TSMediaPlayer.getInstance().debug(context, "tslocationmanager_chime_short_off");

						// The trigger location is materialized again here rather than reusing
						// triggerLocation.
						geofenceManager.ceasePolygonMonitoringOnEnclosingExit(
								geofence.getIdentifier(),
								TSLocationManager.materializeExtras(event.getTriggeringLocation()));


						sb.append(TSLog.boxRow("EXIT containing geofence of Polygon: " + hit.getRequestId()));
					}
					logEvent = true;
				}
				// Transitions the geofence doesn't notify on only update its entry state.
				else if (
						(transitionType == Geofence.GEOFENCE_TRANSITION_ENTER && !geofence.getNotifyOnEntry())
								|| (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT && !geofence.getNotifyOnExit())
								|| (transitionType == Geofence.GEOFENCE_TRANSITION_DWELL && !geofence.getNotifyOnDwell())
				) {
					TSGeofence.EntryState state = null;
					if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
						state = TSGeofence.EntryState.INSIDE;
					} else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
						state = TSGeofence.EntryState.OUTSIDE;
					}
					if (state != null) {
						geofence.setState(state, false, store);
					}
					known.add(hit);

				} else {
					// Trusted geofences are applied after the loop, using the event's transition
					// type and trigger location.
					logEvent = true;
					TSMediaPlayer.getInstance().debug(context, toneUri);

					sb.append(TSLog.boxRow(hit.getRequestId()));
					trustedGeofences.add(geofence);
				}
			}
		}

		// Remove the known geofences
		triggeredGeofences.removeAll(known);

		// The shared header block is only printed when a polygon, missed-transit or trusted branch
		// added content. Ignored and deferred geofences print their own blocks.
		if (logEvent) {
			sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
			TSLog.logger.info(sb.toString());
		}

		// synthEnterCandidates stands in for synthEnterThenExitGeofences here because the two
		// lists always have the same size.
		if (trustedGeofences.isEmpty() && deferGeofences.isEmpty() && exitGeofences.isEmpty() && synthEnterCandidates.isEmpty()) {
			onDone.run();
			return;
		}

		// Dispatch a location update for the trigger location.
		if (triggerLocation != null && (!trustedGeofences.isEmpty() || !exitGeofences.isEmpty() || !synthEnterCandidates.isEmpty())) {
			TSEventBus.get().emit("locationUpdate", new LocationUpdate(triggerLocation, tsConfig.getIsMoving()));
		}

		// Dispatch the trusted transitions
		for (TSGeofence geofence : trustedGeofences) {
			applyTransition(context, geofence, transitionType, triggerLocation, lastGoodLocation);
		}

		// Transit with a missed ENTER: emit ENTER (from path evidence)
		// followed by EXIT (from trigger evidence).
		for (int i = 0; i < synthEnterCandidates.size(); i++) {
			Location enterCandidate = synthEnterCandidates.get(i);
			if (enterCandidate == null) continue;

			TSGeofence g = synthEnterThenExitGeofences.get(i);
			// ENTER is placed at the path-evidence candidate and EXIT at the trigger location. If
			// the trigger location is null, applyTransition drops the EXIT and the geofence is
			// left INSIDE.
			applyTransition(context, g, Geofence.GEOFENCE_TRANSITION_ENTER, enterCandidate, lastGoodLocation);
			applyTransition(context, g, Geofence.GEOFENCE_TRANSITION_EXIT, triggerLocation, lastGoodLocation);
		}

		// EXIT with a missed ENTER: emit EXIT only.
		for (TSGeofence g : exitGeofences) {
			applyTransition(context, g, Geofence.GEOFENCE_TRANSITION_EXIT, triggerLocation, lastGoodLocation);
		}

		// Without deferred geofences the event is finished. With them, onDone moves into the async
		// callback.
		if (deferGeofences.isEmpty()) {
			onDone.run();
			return;
		}

		// The confirm request asks for 3 samples, is not persisted, has a maximum age of 1000 ms
		// and requests accuracy 10, with a timeout of 5.
		locationManager.getCurrentPosition(
				new TSGeofenceTriggerRequest.Builder(context)
						.setSamples(3)
						.setPersist(false)
						.setMaximumAge(1000L)
						.setDesiredAccuracy(10)
						.setTimeout(5)
						.setCallback(new TSLocationCallback() {
							@Override
							public void onLocation(LocationEvent locationEvent) {
								// lastGoodLocation is the value read when the event arrived,
								// not when the fix returns.
								processDeferredTransitions(context, triggerGate, deferGeofences, transitionType, locationEvent.getLocation(), lastGoodLocation);
								onDone.run();
							}
							@Override
							public void onError(Integer errorCode) {
								// On error, all deferred geofences are dropped and only onDone
								// runs.
								TSLog.logger.warn(TSLog.warn("Geofence confirm-location failed; ignoring deferred transitions code=" + errorCode));
								onDone.run();
							}
						})
						.build()
		);
	}

	// -------------------------------------------------------------------
	// Geofence transition processors
	// -------------------------------------------------------------------

	/**
	 * Emits a {@link LocationFilterEvent} for a filtered (ignored) geofence transition,
	 * when we have a triggering location available.
	 */
	public static void emitFilterEvent(Context context,
			TSGeofence geofence,
			int transition,
			Location triggerLocation,
			GeofenceTriggerGate.Result tr,
			String action) {
		// Without a trigger location no filter event is built. The caller has already logged the
		// ignored transition.
		if (triggerLocation == null) return;

		try {
			LocationEvent lEvt = LocationEvent.buildWithTSLocation(
					TSLocationManager.getInstance(context).buildTSLocation(TSLocation.TYPE_TRACKING, triggerLocation, null)
			);

			// Any type other than ENTER, including DWELL, is reported as EXIT.
			String expectedTransition = (transition == Geofence.GEOFENCE_TRANSITION_ENTER) ? "ENTER" : "EXIT";

			// When the gate produced no evaluation, distance and outsideBy are sent as -1.
			LocationFilterEvent.GeofenceFilter gf = new LocationFilterEvent.GeofenceFilter(
					geofence.getIdentifier(),
					expectedTransition,
					tr.reason,
					(tr.eval != null) ? tr.eval.distM : -1f,
					geofence.getRadius(),
					(tr.eval != null) ? tr.eval.outsideByM : -1f
			);

			// Trigger accuracy is sent as -1 when the location has none.
			LocationFilterEvent evt = new LocationFilterEvent(
					lEvt,
					action,
					triggerLocation.hasAccuracy() ? triggerLocation.getAccuracy() : -1d,
					-1d,
					gf
			);

			EventManager.getInstance(context).emit("locationfilter", evt);
		} catch (Exception e) {
			TSLog.logger.error(TSLog.error(e.getMessage()), e);
		}
	}

	/**
	 * Applies one transition for one geofence. A null location skips everything, including the
	 * state change. Otherwise it logs diagnostics, sets the entry state, then persists and posts
	 * the event.
	 */
	static public void applyTransition(Context context, TSGeofence geofence, int transition, Location triggerLocation, Location lastGoodLocation) {
		if (triggerLocation == null) {
			TSLog.logger.warn(TSLog.warn("Geofence transition with null triggeringLocation <IGNORED>: " + geofence.getIdentifier()));
			return;
		}
		GeofenceStore store = GeofenceStore.getInstance(context);

		logGeofenceDistance("Trigger vs Geofence center: " + geofence.getIdentifier(), transition, triggerLocation, geofence);
		logLocationPair("Trigger vs last location: " + geofence.getIdentifier(), triggerLocation, lastGoodLocation);

		TSGeofence.EntryState entryState;
		boolean isNavigating = false;
		// ENTER sets INSIDE and is the only case that passes true as setState's second argument.
		// EXIT sets OUTSIDE. DWELL re-saves the geofence's current state.
		if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
			entryState = TSGeofence.EntryState.INSIDE;
			isNavigating = true;
		} else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
			entryState = TSGeofence.EntryState.OUTSIDE;
		} else {
			entryState = TSGeofence.EntryState.fromInt(geofence.getEntryState());
		}
		geofence.setState(entryState, isNavigating, store);

		// The stamped sourceId marks the stored location as coming from this geofencing pipeline.
		TSLocation tsLocation = new TSLocation(context, sourceId, triggerLocation);
		tsLocation.addGeofencingEvent(transition, geofence);
		try {
			LocationEvent lEvent = LocationEvent.buildWithTSLocation(tsLocation);
			GeofenceEvent ev = new GeofenceEvent(transition, geofence, lEvent);
			// The location is persisted before the GeofenceEvent is posted.
			DataStore.getInstance(context).tryPersist(tsLocation, false);
			EventBus.getDefault().post(ev);
		} catch (JSONException e) {
			e.printStackTrace();
			TSLog.logger.error(TSLog.error(e.getMessage()), e);
		}
	}

	/**
	 * Logs a diagnostic about how a geofence transition relates to the geofence center and
	 * whether it crosses radius plausibly given accuracy.
	 */
	static public void logGeofenceDistance(String tag, int transition, Location triggerLocation, TSGeofence geofence) {
		if (triggerLocation == null || geofence == null) return;

		Location gfLocation = new Location("geofence-center");
		gfLocation.setLatitude(geofence.getLatitude());
		gfLocation.setLongitude(geofence.getLongitude());

		// The trigger point is measured against a throwaway Location built from the geofence
		// centre.
		float distToGf = triggerLocation.distanceTo(gfLocation);
		float radius = geofence.getRadius();
		float accuracy = triggerLocation.hasAccuracy() ? triggerLocation.getAccuracy() : 0f;
		// Accuracy is subtracted to get the closest the true position could be. A missing accuracy
		// counts as 0. For example, distance 180 m and accuracy 30 m give 150 m, which with a 100
		// m radius gives 50 m.
		float minPossibleDist = Math.max(0f, distToGf - accuracy);
		float outsideBy = minPossibleDist - radius;

		long age = TSLocationManager.locationAge(triggerLocation);
		// Only the label changes with the transition. The value shown is always minPossibleDist
		// minus radius.
		String edge = (transition == Geofence.GEOFENCE_TRANSITION_ENTER) ? "inside" : "outside";

		TSLog.logger.info(
			TSLog.header(tag) +
			TSLog.boxRow("📍 Trigger=" + triggerLocation) +
			TSLog.boxRow("dist=" + distToGf + "m radius=" + radius + "m") +
			TSLog.boxRow("minPossibleDist=" + minPossibleDist + "m (" + edge + "By=" + outsideBy + "m)") +
			TSLog.boxRow("triggerAge=" + age + "ms provider=" + triggerLocation.getProvider()) +
			"\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"
		);
	}

	/**
	 * Passes its arguments straight through: triggerLocation becomes the confirm fix and
	 * lastGoodLocation the stale last-good location.
	 */
	public static void deferTransitions(Context context, GeofenceTriggerGate triggerGate,
										 List deferredGeofences,
										 int transitionType,
										 Location triggerLocation,
										 Location lastGoodLocation) {
		// Delegates to processDeferredTransitions
		processDeferredTransitions(context, triggerGate, deferredGeofences, transitionType, triggerLocation, lastGoodLocation);
	}
}
