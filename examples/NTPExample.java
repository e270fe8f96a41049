/*
 * Reads a board's NTP settings through IPMIDateTimeControl and prints every status its callback
 * reports. When all five optional arguments are given, it writes new settings and then reads them
 * back. The callback hands each final result to the main thread through a queue, so each step
 * waits for the one before it.
 */
import EvriVex.IPMIDateTimeControl;
import com.supermicro.ipmi.IPMIInterfaceConfig;
import com.supermicro.redfish.text.NTPConfigurationHelper.NTPAttributes;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Arguments: HOST PORT USER PASSWORD PRIVILEGE REDFISH_URL [on|off ZONE on|off PRIMARY SECONDARY]
 */
public class NTPExample {

	public static void main(String[] args) throws Exception {
		// Carries final results from the callback thread to main, which blocks on take().
		LinkedBlockingQueue<Object> finals = new LinkedBlockingQueue<>();
		IPMIDateTimeControl control = new IPMIDateTimeControl((status, data) -> {
			System.out.println("status " + status + (data == null ? "" : ": " + data));
			// The example treats statuses 0, 2, 3, 6 and 7 as the end of an operation. A null
			// result is queued as "" because the queue refuses null.
			if ("02367".contains("" + status))
				finals.add(data == null ? "" : data);
		});
		IPMIInterfaceConfig config = new IPMIInterfaceConfig(args[0], args[2], args[3], Integer.parseInt(args[4]));
		config.setPort(Integer.parseInt(args[1]));
		config.setRedfishURL(args[5]);
		control.setConfig(config);
		control.getNTPSettings();
		Object read = finals.take();
		// Needs all eleven arguments, and a read that succeeded, since only then is the result an
		// NTPAttributes.
		if (args.length > 10 && read instanceof NTPAttributes) {
			NTPAttributes attributes = (NTPAttributes) read;
			attributes.setNTPEnable(args[6].equals("on"));
			attributes.setTimezone(args[7]);
			attributes.setDaylightSavingTimeEnable(args[8].equals("on"));
			attributes.setPrimaryNTPServer(args[9]);
			attributes.setSecondaryNTPServer(args[10]);
			control.setNTPSettings(attributes);
			// Waits for the write to finish before reading back.
			finals.take();
			control.getNTPSettings();
			finals.take();
		}
		// System.exit ends the JVM even if non-daemon threads are still running.
		System.exit(0);
	}
}
