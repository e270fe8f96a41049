package com.supermicro.ipmi;

/**
 * One IPMI response.
 */
public class IPMIMessage {

	public byte completionCode;
	public byte[] data;
}
