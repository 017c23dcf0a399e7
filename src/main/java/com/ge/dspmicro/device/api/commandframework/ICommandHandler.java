/*
 * A handler exposes its routing key and processes the commands routed to it.
 */
package com.ge.dspmicro.device.api.commandframework;

import java.net.URL;

public interface ICommandHandler {
	String getKey();

	CommandStatus processCommand(String handlerType, String command, URL url, StringBuffer failureReason);
}
