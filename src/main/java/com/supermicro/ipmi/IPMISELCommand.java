package com.supermicro.ipmi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IPMISELCommand {

	private final IPMIInterface ipmi;

	public IPMISELCommand(IPMIInterface ipmi) {
		this.ipmi = ipmi;
	}

	// Get SEL Time, seconds since 1970, formatted with the pattern; null when it fails.
	public String getSELTimeWithSpecificFormat(String pattern) {
		try {
			byte[] time = ipmi.sendMessage(0x0A, 0x48, new byte[0]);
			long seconds = ByteBuffer.wrap(time).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
			return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
		} catch (Exception e) {
			return null;
		}
	}
}
