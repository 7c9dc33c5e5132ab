/*
 * Per-request context that records one operation for auditing: the caller's principal, the
 * operation code and data, ordered predicates, and the first reported outcome. Callers begin an
 * operation, add predicates, end it, then call handleOperationData. Here that only debug-logs the
 * record, while CoreContext sends it to the auditor. close clears the context data and predicates
 * but keeps the operation, state and message.
 */
package com.gp.common;

import com.google.common.collect.Maps;
import com.gp.info.Principal;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务上下文：当前用户和一次操作的记录
 */
public class ServiceContext extends GeneralContext implements AutoCloseable {

	static Logger LOGGER = LoggerFactory.getLogger(ServiceContext.class);

	private final Principal principal;

	/**
	 * Stays UN_KWN if neither beginOperation nor setOperation is called.
	 */
	private Instruct operation = Instructs.UN_KWN;
	private Object operationData;
	/**
	 * A linked map keeps predicates in insertion order in the record; a repeated key keeps its
	 * first position and takes the latest value.
	 */
	private final Map<String, Object> predicates = Maps.newLinkedHashMap();
	private ExecState state;
	private String message;

	public ServiceContext(Principal principal) {
		this.principal = principal;
	}

	public Principal getPrincipal() {
		return principal;
	}

	public void beginOperation(Instruct operation, Object operationData) {
		this.operation = operation;
		this.operationData = operationData;
	}

	public void setOperation(Instruct operation) {
		this.operation = operation;
	}

	public void addOperationPredicate(String key, Object value) {
		predicates.put(key, value);
	}

	/**
	 * The first end of an operation stands; later calls are ignored.
	 */
	public void endOperation(ExecState state, String message) {
		// A null state means the operation is still open.
		if (this.state == null) {
			this.state = state;
			this.message = message;
		}
	}

	/**
	 * The finished operation: operation, principal, data, predicates, state and message.
	 */
	protected Map<String, Object> getOperationRecord() {
		Map<String, Object> record = Maps.newLinkedHashMap();
		record.put("operation", operation);
		record.put("principal", principal == null ? null : principal.getName());
		record.put("data", operationData);
		// Copies the predicates so the record still holds them after close clears the live map.
		record.put("predicates", Maps.newLinkedHashMap(predicates));
		record.put("state", state);
		record.put("message", message);
		return record;
	}

	public void handleOperationData() {
		// The guard skips building the record when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Operation finished: {}", getOperationRecord());
		}
	}

	@Override
	public void close() {
		clearContextData();
		predicates.clear();
	}
}
