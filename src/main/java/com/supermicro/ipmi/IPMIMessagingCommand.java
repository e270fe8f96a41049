package com.supermicro.ipmi;

public class IPMIMessagingCommand {

	// Get System GUID in a session of its own.
	public static byte[] getSystemGUIDbyConfig(IPMIInterfaceConfig config) throws IPMIException {
		IPMIInterface ipmi = new IPMIInterface(config);
		try {
			ipmi.open();
			return ipmi.sendMessage(IPMIInterface.NETFN_APP, 0x37, new byte[0]);
		} finally {
			ipmi.close();
		}
	}

	// The GUID's last byte holds the board generation: 0x11 for X11, 0x12 for X12.
	public static boolean isBeforeX12(byte[] guid) {
		return guid == null || guid.length < 16 || (guid[15] & 0xff) < 0x12;
	}
}
