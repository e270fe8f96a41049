package com.supermicro.ipmi;

public class SessionControllerFactory {

	// Opens a session in up to tries attempts and hands its interface to the command. Returns null
	// when every try failed.
	public static ISessionController createSessionControllerWithRetry(IPMIInterfaceConfig config,
	        IPMIOEMWebSettingCommand command, int tries) {
		for (int i = 0; i < tries; i++) {
			IPMIInterface ipmi = new IPMIInterface(config);
			try {
				ipmi.open();
				command.ipmi = ipmi;
				return ipmi::close;
			} catch (IPMIException e) {
				ipmi.close();
			}
		}
		return null;
	}
}
