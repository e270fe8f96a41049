package com.supermicro.ipmi;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The OEM requests (NetFn 0x30, one command byte and a sub-function byte) that read and write
 * a board's NTP settings.
 */
public class IPMIOEMWebSettingCommand {

	public static final int NETFN_OEM = 0x30;
	public static final int CMD_WEB_SETTING = 0x68;
	public static final int GET_NTP = 0x01;
	public static final int SET_NTP = 0x02;
	public static final int SET_NEW_NTP = 0x03;

	// The first name is index 1 on the wire.
	private static final String TIME_ZONES = "Pacific/Honolulu America/Anchorage America/Los_Angeles "
		+ "America/Denver America/Chicago America/New_York America/Sao_Paulo Europe/London Europe/Paris "
		+ "Europe/Kiev Africa/Cairo Europe/Moscow Asia/Tehran Asia/Dubai Asia/Karachi Asia/Calcutta "
		+ "Asia/Katmandu Asia/Rangoon Asia/Saigon Asia/Shanghai Asia/Taipei Asia/Tokyo Australia/Sydney "
		+ "Pacific/Auckland";

	IPMIInterface ipmi;

	public IPMIOEMWebSettingCommand(IPMIInterface ipmi) {
		this.ipmi = ipmi;
	}

	public IPMIInterface getIPMIInterface() {
		return ipmi;
	}

	// Selector 0 is the settings block, 1 the primary and 2 the secondary server.
	public byte[] getNTPDateTime(byte selector) throws IPMIException {
		return send(GET_NTP, new byte[] {selector});
	}

	public void setNTPDateTime(byte selector, byte[] data) throws IPMIException {
		send(SET_NTP, new byte[] {selector}, data);
	}

	public void setNewNTPSettings(byte[] data) throws IPMIException {
		send(SET_NEW_NTP, data);
	}

	private byte[] send(int subFunction, byte[]... parts) throws IPMIException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(subFunction);
		for (byte[] part : parts)
			body.writeBytes(part);
		return ipmi.sendMessage(NETFN_OEM, CMD_WEB_SETTING, body.toByteArray());
	}

	// The legacy block is [NTP enable, offset such as "+0800", DST]; the newer one is
	// [NTP enable, time-zone index, 0, auto DST].
	public static boolean isNTPLegacyResponse(byte[] data) {
		return data != null && data.length == 7 && (data[1] == '+' || data[1] == '-');
	}

	// The corrected list has IANA's current names in place of outdated ones.
	public static ArrayList<String> getNTPTimeZoneNameArrayList(boolean corrected) {
		String zones = TIME_ZONES;
		if (corrected)
			zones = zones.replace("Calcutta", "Kolkata").replace("Katmandu", "Kathmandu")
			        .replace("Saigon", "Ho_Chi_Minh").replace("Rangoon", "Yangon").replace("Kiev", "Kyiv");
		return new ArrayList<>(Arrays.asList(zones.split(" ")));
	}
}
