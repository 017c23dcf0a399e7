/*
 * Declares ways to dispatch a command string, optionally with a URL and a failure-reason buffer.
 */
package com.ge.dspmicro.device.api.commandframework;

import java.net.URL;

public interface ICommandDispatcher {
	CommandStatus dispatchCommand(String command);

	CommandStatus dispatchCommand(String command, URL url);

	CommandStatus dispatchCommand(String command, URL url, StringBuffer failureReason);
}
