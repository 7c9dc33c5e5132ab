/*
 * Keeps a registry of named enablers, each taking an array of option arguments and switching on
 * one capability of the static CoreAuditor. The constructor preloads three entries (audit, trace,
 * sync) bound to this instance's own methods. setFeature adds or replaces entries, and
 * enableFeature looks a name up and hands the arguments straight through. Each built-in enabler
 * rejects a null or empty array, reads one named argument and checks that its value is a function
 * type. Only then does it turn the capability on and install that value as its adapter.
 */
package com.gp.core;

import com.google.common.collect.Maps;
import com.gp.audit.CoreAuditor;
import com.gp.exec.OptionArg;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreFeature {

	static Logger LOGGER = LoggerFactory.getLogger(CoreFeature.class);
	
	/**
	 * A HashMap keyed by feature name, so putting a second enabler under an existing name replaces
	 * it; this is how setFeature can override a built-in.
	 */
	private final Map<String, Consumer<OptionArg[]>> featureMap = Maps.newHashMap();
	
	public CoreFeature() { initial(); }
	
	public void initial() {
		featureMap.put("audit", this::enableAudit);
		featureMap.put("trace", this::enableTrace);
		featureMap.put("sync", this::enableSync);
	}
	
	public void setFeature(String name, Consumer<OptionArg[]> enabler) {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.warn("Prepare feature enabler: {}", name);
		}
		featureMap.put(name, enabler);
	}

	/**
	 * An unknown name only logs a warning and returns, so the caller gets no error; params reach
	 * the enabler unchanged, null included.
	 */
	public void enableFeature(String name, OptionArg<?>... params) {
		Consumer<OptionArg[]> enabler = featureMap.get(name);
		if(null == enabler) {
			LOGGER.warn("Feature: {} is not supported", name);
			return;
		}
		
		enabler.accept(params);
	}
	
	void enableAudit(OptionArg<?>... params) {
		if(params == null || params.length == 0) {
			LOGGER.warn("Enable feature: {} fail, miss parameter", "audit");
			return;
		}
		
		// Only the argument named "auditor" is used; any other arguments in params are ignored.
		OptionArg<?> arg = OptionArg.getArg("auditor", params);
		Object consumer = arg.getValue();
		if(!(consumer instanceof Consumer)) {
			LOGGER.warn("Enable feature: {} fail, illegal parameter", "audit");
			return;
		}
		// Both CoreAuditor calls happen only after the type check passes, so a bad argument leaves
		// CoreAuditor unchanged.
		CoreAuditor.enableAudit();
		CoreAuditor.setAuditAdapter((Consumer) consumer);
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Enable feature: {}", "audit");
		}
	}

	/**
	 * Expects a "persist" Function and an optional "incubate" Function.
	 *  
	 * @param params
	 */
	@SuppressWarnings("unchecked")
	void enableTrace(OptionArg<?>... params) {
		if(params == null || params.length == 0) {
			LOGGER.warn("Enable feature: {} fail, miss parameter", "trace");
			return;
		}
		
		OptionArg<?> arg = OptionArg.getArg("persist", params);
		Object persist = arg.getValue();
		if(!(persist instanceof Function)) {
			LOGGER.warn("Enable feature: {} fail, illegal parameter", "trace");
			return;
		}
		
		// A null incubate value passes and is handed on as null; a non-null value that isn't a
		// Function aborts the whole feature even when persist was valid.
		arg = OptionArg.getArg("incubate", params);
		Object incubate = arg.getValue();
		if(incubate != null && !(incubate instanceof Function)) {
			LOGGER.warn("Enable feature: {} fail, illegal parameter", "trace");
			return;
		}
		
		CoreAuditor.enableTrace();
		CoreAuditor.setTraceAdapter((Function) persist, 
				(Function) incubate);
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Enable feature: {}", "trace");
		}
	}
	
	@SuppressWarnings("unchecked")
	void enableSync(OptionArg<?>... params) {
		if(params == null || params.length == 0) {
			LOGGER.warn("Enable feature: {} fail, miss parameter", "sync");
			return;
		}
		
		// Here the argument name is the same as the feature name.
		OptionArg<?> arg = OptionArg.getArg("sync", params);
		Object sync = arg.getValue();
		if(!(sync instanceof Consumer)) {
			LOGGER.warn("Enable feature: {} fail, illegal parameter", "sync");
			return;
		}
		CoreAuditor.enableSynchronize();
		CoreAuditor.setSyncAdapter((Consumer) sync);
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Enable feature: {}", "sync");
		}		
	}
}
