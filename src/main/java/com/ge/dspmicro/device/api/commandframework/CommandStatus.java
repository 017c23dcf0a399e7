/*
 * Three outcomes a dispatcher or handler reports for one command.
 */
package com.ge.dspmicro.device.api.commandframework;

public enum CommandStatus {
	SUCCESS, FAILURE, NOTSUPPORTED
}
