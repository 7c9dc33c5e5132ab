/*
 * Static entry point holding one CoreFacade and one CoreFeature shared by the whole process.
 * Feature registration and enabling are passed on to the CoreFeature.
 */
package com.gp.core;

import com.gp.exec.OptionArg;

import java.util.function.Consumer;

/**
 * 核心入口：门面与功能开关
 */
public class CoreEngine {

	private static final CoreFeature FEATURE = new CoreFeature();

	private static final CoreFacade FACADE = new CoreFacade();

	public static CoreFacade getCoreFacade() {
		return FACADE;
	}

	public static void setFeature(String name, Consumer<OptionArg[]> enabler) {
		FEATURE.setFeature(name, enabler);
	}

	public static void enableFeature(String name, OptionArg<?>... params) {
		FEATURE.enableFeature(name, params);
	}
}
