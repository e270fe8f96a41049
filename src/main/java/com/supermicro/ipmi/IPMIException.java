/*
 * A checked failure of one IPMI command that carries the response with its completion code.
 */
package com.supermicro.ipmi;

public class IPMIException extends Exception {

	private final IPMIMessage message;

	public IPMIException(String text, IPMIMessage message) {
		super(text);
		this.message = message;
	}

	public IPMIMessage getIPMIMessage() {
		return message;
	}
}
