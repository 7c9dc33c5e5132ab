package com.gp.exec;

/**
 * 带名称的参数
 */
public class OptionArg<T> {

	private final String name;
	private final T value;

	public OptionArg(String name, T value) {
		this.name = name;
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	/**
	 * The arg of this name; an arg holding null when the name is absent or there are no args.
	 */
	public static OptionArg<?> getArg(String name, OptionArg<?>... args) {
		if (args != null) {
			for (OptionArg<?> arg : args) {
				if (arg != null && name.equals(arg.name)) {
					return arg;
				}
			}
		}
		return new OptionArg<>(name, null);
	}
}
