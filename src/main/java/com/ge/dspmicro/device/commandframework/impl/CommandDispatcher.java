/*
 * Routes JSON command strings to handlers chosen by handler type. The component framework binds
 * each ICommandHandler service through addCommandHandler and unbinds it through
 * removeCommandHandler, which keep a concurrent map keyed by the handler's getKey().
 * dispatchCommand parses the command into a string map, reads "CommandHandlerType" and "Command",
 * and passes the command to the handler whose key matches. The shorter overloads delegate with a
 * null URL, a null failure buffer, or both.
 */
package com.ge.dspmicro.device.commandframework.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandDispatcher;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.ge.dspmicro.device.command.dispatcher", provide = ICommandDispatcher.class)
public class CommandDispatcher implements ICommandDispatcher {
	private static Logger _logger = LoggerFactory.getLogger(CommandDispatcher.class);
	private static CommandFrameworkResources _resource = CommandFrameworkResources.getInstance();
	private ObjectMapper mapper = new ObjectMapper();
	/**
	 * A concurrent map lets handlers be bound or unbound while dispatch iterates values().
	 */
	private Map<String, ICommandHandler> commandHandlerMap = new ConcurrentHashMap<>();

	@Activate
	public void activate(ComponentContext ctx) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Command Dispatcher Service Started");
		}
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {
		commandHandlerMap.clear();
		if (_logger.isDebugEnabled()) {
			_logger.debug("Command Dispatcher Service Stopped");
		}
	}

	/**
	 * With '*' cardinality every matching service is bound; a later handler with the same key
	 * replaces the earlier one after a warning.
	 */
	@Reference(type = '*')
	public void addCommandHandler(ICommandHandler commandHandler) {
		if (commandHandlerMap.remove(commandHandler.getKey()) != null) {
			_logger.warn(_resource.getString("CommandDispatcher.existing_handler", commandHandler.getKey()));
		}
		commandHandlerMap.put(commandHandler.getKey(), commandHandler);
	}

	public void removeCommandHandler(ICommandHandler commandHandler) {
		// The two-argument remove drops the entry only if it still maps to this handler, so
		// unbinding a replaced handler keeps its replacement.
		commandHandlerMap.remove(commandHandler.getKey(), commandHandler);
	}

	@Override
	public CommandStatus dispatchCommand(String command) {
		return dispatchCommand(command, null, null);
	}

	@Override
	public CommandStatus dispatchCommand(String command, URL url) {
		return dispatchCommand(command, url, null);
	}

	@Override
	public CommandStatus dispatchCommand(String command, URL url, StringBuffer failureReason) {
		if (_logger.isInfoEnabled()) {
			_logger.info(_resource.getString("CommandDispatcher.command_received", command, url));
		}

		Map<String, String> dataMap = null;
		try {
			TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
			};
			dataMap = mapper.readValue(command, typeRef);
		} catch (IOException e) {
			String errMsg = _resource.getString("CommandDispatcher.command_data_read.error");
			if (failureReason != null)
				failureReason.append(errMsg);
			_logger.error(errMsg);
		}
		// A parse error, or JSON that reads as null, leaves dataMap null and returns FAILURE.
		if (dataMap == null) {
			return CommandStatus.FAILURE;
		}

		String handlerType = dataMap.get("CommandHandlerType");
		String commandValue = dataMap.get("Command");
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resource.getString("CommandDispatcher.handlertype_received", handlerType));
		}

		// Example: {"CommandHandlerType":"x","Command":"y"} with no handler keyed "x" stays
		// NOTSUPPORTED, as does a missing type.
		CommandStatus status = CommandStatus.NOTSUPPORTED;
		if (handlerType == null) {
			return status;
		}

		// The first handler whose key equals the type processes the command, and its status is
		// returned unchanged.
		for (ICommandHandler commandHandler : commandHandlerMap.values()) {
			if (handlerType.equals(commandHandler.getKey())) {
				status = commandHandler.processCommand(handlerType, commandValue, url, failureReason);
				break;
			}
		}

		return status;
	}
}
