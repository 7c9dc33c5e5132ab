/*
 * Holds process-wide switches and callbacks for audit, trace and sync. A feature is live only
 * after both its enable call and its adapter setter have run, in either order. audit() forwards
 * operation records, and the getters hand out the trace and sync functions or null, so callers
 * must test for null. The flags and adapters are plain static fields with no synchronization.
 */
package com.gp.audit;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * 审计、追踪与同步的适配器
 */
public class CoreAuditor {

	/**
	 * The switches start off, and no method turns one back off.
	 */
	private static boolean auditEnabled = false;
	private static boolean traceEnabled = false;
	private static boolean syncEnabled = false;

	private static Consumer<Map<String, Object>> auditAdapter;
	private static Function<Object, Object> tracePersist;
	private static Function<Object, Object> traceIncubate;
	private static Consumer<Object> syncAdapter;

	public static void enableAudit() {
		auditEnabled = true;
	}

	public static void setAuditAdapter(Consumer<Map<String, Object>> adapter) {
		auditAdapter = adapter;
	}

	public static void enableTrace() {
		traceEnabled = true;
	}

	public static void setTraceAdapter(Function<Object, Object> persist, Function<Object, Object> incubate) {
		tracePersist = persist;
		traceIncubate = incubate;
	}

	public static void enableSynchronize() {
		syncEnabled = true;
	}

	public static void setSyncAdapter(Consumer<Object> adapter) {
		syncAdapter = adapter;
	}

	/**
	 * Hands a finished operation to the audit adapter while auditing is on.
	 */
	public static void audit(Map<String, Object> operation) {
		// Both checks matter: an enabled audit with no adapter, or an adapter with audit off,
		// drops the record without notice.
		if (auditEnabled && auditAdapter != null) {
			auditAdapter.accept(operation);
		}
	}

	/** The trace persist function, null while tracing is off. */
	public static Function<Object, Object> getTracePersist() {
		return traceEnabled ? tracePersist : null;
	}

	/**
	 * Like the persist getter, this gives null while tracing is off.
	 */
	public static Function<Object, Object> getTraceIncubate() {
		return traceEnabled ? traceIncubate : null;
	}

	/** The sync consumer, null while synchronizing is off. */
	public static Consumer<Object> getSyncAdapter() {
		return syncEnabled ? syncAdapter : null;
	}
}
