/*
 * Drives CommandDispatcher through its public calls: it activates the dispatcher, registers stub
 * handlers by key and dispatches JSON commands whose CommandHandlerType field picks the handler.
 * The stub records its arguments and returns a fixed status, so each test checks both routing and
 * the returned status. JUnit gives every test method a fresh instance and dispatcher.
 */
package com.ge.dspmicro.device.commandframework.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.device.api.commandframework.CommandStatus;
import com.ge.dspmicro.device.api.commandframework.ICommandHandler;

import java.net.URL;

import org.junit.Test;

public class CommandDispatcherTest {
	private static final String PING = "{\"CommandHandlerType\":\"ping\",\"Command\":\"z\"}";
	private CommandDispatcher dispatcher = new CommandDispatcher();

	private static class Handler implements ICommandHandler {
		private String key;
		private CommandStatus status;
		/**
		 * Stays null until processCommand runs, so a null value shows the handler was never
		 * called.
		 */
		private String received;

		Handler(String key, CommandStatus status) {
			this.key = key;
			this.status = status;
		}

		public String getKey() {
			return key;
		}

		public CommandStatus processCommand(String handlerType, String command, URL url, StringBuffer failureReason) {
			// Joins the arguments so that one string comparison checks all three of them.
			received = handlerType + " " + command + " " + url;
			return status;
		}
	}

	@Test
	public void dispatchesToTheHandlerOfItsType() throws Exception {
		Handler reboot = new Handler("reboot", CommandStatus.SUCCESS);
		Handler ping = new Handler("ping", CommandStatus.FAILURE);
		dispatcher.activate(null);
		dispatcher.addCommandHandler(ping);
		dispatcher.addCommandHandler(reboot);

		URL url = new URL("http://localhost/device");
		assertEquals(CommandStatus.SUCCESS, dispatcher.dispatchCommand("{\"CommandHandlerType\":\"reboot\",\"Command\":\"now\"}", url));
		assertEquals("reboot now http://localhost/device", reboot.received);
		assertNull(ping.received);
	}

	@Test
	public void registryReplacesRemovesAndClears() {
		Handler first = new Handler("ping", CommandStatus.FAILURE);
		Handler second = new Handler("ping", CommandStatus.SUCCESS);
		dispatcher.activate(null);
		dispatcher.addCommandHandler(first);
		// This handler has the same key as first, so the expected SUCCESS shows that the later
		// registration replaced the earlier one.
		dispatcher.addCommandHandler(second);
		assertEquals(CommandStatus.SUCCESS, dispatcher.dispatchCommand(PING));

		// Removing the replaced handler must leave second bound to ping.
		dispatcher.removeCommandHandler(first);
		assertEquals(CommandStatus.SUCCESS, dispatcher.dispatchCommand(PING));

		dispatcher.removeCommandHandler(second);
		assertEquals(CommandStatus.NOTSUPPORTED, dispatcher.dispatchCommand(PING));

		dispatcher.addCommandHandler(second);
		// The handler added before deactivate is expected to be gone afterward, so deactivate must
		// clear the registry.
		dispatcher.deactivate(null);
		assertEquals(CommandStatus.NOTSUPPORTED, dispatcher.dispatchCommand(PING));
	}

	@Test
	public void dispatchesWhileHandlersBindAndUnbind() throws Exception {
		dispatcher.activate(null);
		for (int i = 0; i < 100; i++) {
			dispatcher.addCommandHandler(new Handler("h" + i, CommandStatus.SUCCESS));
		}
		Handler bound = new Handler("bound", CommandStatus.SUCCESS);
		// Binds and unbinds a handler under another key until interrupted, racing the dispatch
		// loop below.
		Thread binder = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				dispatcher.addCommandHandler(bound);
				dispatcher.removeCommandHandler(bound);
			}
		});
		binder.start();
		try {
			for (int i = 0; i < 2000; i++) {
				// No ping handler is ever registered, so every dispatch must report NOTSUPPORTED
				// despite the concurrent changes.
				assertEquals(CommandStatus.NOTSUPPORTED, dispatcher.dispatchCommand(PING));
			}
		} finally {
			binder.interrupt();
			binder.join();
		}
	}

	@Test
	public void refusesWhatItCannotRoute() {
		dispatcher.activate(null);
		dispatcher.addCommandHandler(new Handler("ping", CommandStatus.SUCCESS));

		StringBuffer failureReason = new StringBuffer();
		// Malformed JSON is expected to fail and to write a reason into the buffer.
		assertEquals(CommandStatus.FAILURE, dispatcher.dispatchCommand("{not json", null, failureReason));
		assertTrue(failureReason.length() > 0);
		// The JSON literal null is expected to count as a failure, not as an unknown type.
		assertEquals(CommandStatus.FAILURE, dispatcher.dispatchCommand("null"));
		// A missing handler type and an unknown one both report NOTSUPPORTED.
		assertEquals(CommandStatus.NOTSUPPORTED, dispatcher.dispatchCommand("{\"Command\":\"z\"}"));
		assertEquals(CommandStatus.NOTSUPPORTED, dispatcher.dispatchCommand("{\"CommandHandlerType\":\"other\"}"));
	}
}
