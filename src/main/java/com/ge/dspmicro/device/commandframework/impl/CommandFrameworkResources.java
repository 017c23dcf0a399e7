/*
 * Formats localized messages: one eagerly built instance loads the bundle named after this class,
 * and getString fills the pattern looked up by key with the arguments via MessageFormat.
 */
package com.ge.dspmicro.device.commandframework.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class CommandFrameworkResources {
	private static final CommandFrameworkResources _instance = new CommandFrameworkResources();
	private ResourceBundle bundle = ResourceBundle.getBundle(CommandFrameworkResources.class.getName());

	private CommandFrameworkResources() {
	}

	public static CommandFrameworkResources getInstance() {
		return _instance;
	}

	public String getString(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
