/*
 * Reads and writes a BMC's NTP, time-zone and daylight-saving settings on a single background
 * thread, reporting progress to a DateTimeInterface listener as numeric status codes, with an
 * NTPAttributes object when one is available. setConfig is expected to run first: it stores the
 * connection config, builds the NTPConfigurationHelper and decides from the system GUID whether
 * the board predates X12. Each request then goes either through OEM IPMI commands, which read and
 * patch raw settings byte arrays, or through the helper's Redfish configuration calls. After an
 * OEM write, the class polls the BMC until the read-back settings match the requested ones or its
 * retry budget runs out.
 */
package EvriVex;

import com.supermicro.ipmi.IPMIException;
import com.supermicro.ipmi.IPMIInterfaceConfig;
import com.supermicro.ipmi.IPMIMessagingCommand;
import com.supermicro.ipmi.IPMIOEMWebSettingCommand;
import com.supermicro.ipmi.IPMISELCommand;
import com.supermicro.ipmi.ISessionController;
import com.supermicro.ipmi.SessionControllerFactory;
import com.supermicro.redfish.text.NTPConfigurationHelper;
import com.supermicro.redfish.text.NTPConfigurationHelper.NTPAttributes;
import com.supermicro.redfish.text.NTPRedfishService;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class IPMIDateTimeControl implements NTPRedfishService {

	/**
	 * Selectors passed to getNTPDateTime and setNTPDateTime: the main settings record, then the
	 * primary and the secondary server name.
	 */
	public static final byte NTP_SETTINGS = 0x00;
	public static final byte NTP_DNS_PRIMARY = 0x01;
	public static final byte NTP_DNS_SECONDARY = 0x02;

	/**
	 * Pattern handed to getSELTimeWithSpecificFormat for the date/time text that the OEM read path
	 * stores on the attributes.
	 */
	public static final String CURRENT_DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss EEE";

	/**
	 * A single worker means submitted get and set requests run one at a time, in submission order,
	 * and never overlap on the BMC.
	 */
	private final int THREAD_POOL_MAXIMUM = 1;
	/**
	 * When true, both request paths take the OEM commands even where Redfish is supported;
	 * setConfig resets it to false.
	 */
	private boolean forceUseOEMCommand;

	private DateTimeInterface listener = null;
	private ThreadPoolExecutor executor = null;
	private IPMIInterfaceConfig ipmiCfg = null;
	private NTPConfigurationHelper helper = null;

	/**
	 * Set to true when the GUID lookup throws, so a failed lookup routes requests to the OEM path.
	 */
	private boolean isBeforeX12;

	public IPMIDateTimeControl(DateTimeInterface callback) {
		listener = callback;
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_POOL_MAXIMUM);
	}

	/**
	 * Replaces the config and helper used by every later request and recomputes the
	 * board-generation flag.
	 */
	public void setConfig(IPMIInterfaceConfig config) {
		this.ipmiCfg = config;
		this.helper = new NTPConfigurationHelper(config);
		forceUseOEMCommand = false;
		try {
			this.isBeforeX12 = IPMIMessagingCommand.isBeforeX12(IPMIMessagingCommand.getSystemGUIDbyConfig(config));
		} catch (Exception ex) {
			this.isBeforeX12 = true;
		}
	}

	public NTPConfigurationHelper getConfigurationHelper() {
		return helper;
	}

	/**
	 * Read NTP settings from BMC.
	 */
	public void getNTPSettings() {

		// The OEM-or-Redfish choice is made when the task runs, not when it is submitted.
		executor.submit(() -> {
			if (forceUseOEMCommand || isBeforeX12 || !helper.isMethodSupported()) {
				getNTPSettingsWithOEM();
			} else {
				getNTPSettingsWithRedfish();
			}
		});
	}

	public void setNTPSettings(NTPAttributes attributes) {

		executor.submit(() -> {
			if (forceUseOEMCommand || isBeforeX12 || !helper.isMethodSupported()) {
				setNTPSettingsWithOEM(attributes);
			} else {
				setNTPSettingsWithRedfish(attributes);
			}
		});
	}

	/**
	 * Status codes here: 1 on start, 0 with the attributes on success, 7 when the privilege level
	 * is not 4, and 2 for a missing config, a failed session or unreadable settings.
	 */
	private void getNTPSettingsWithOEM() {

		ISessionController controller = null;
		NTPAttributes attributes = null;
		if (ipmiCfg == null) {
			listener.updateStatus(2, null);
		} else if (ipmiCfg.getPrivilege() != 4) {
			listener.updateStatus(7, null);
		} else {
			listener.updateStatus(1, null);
			IPMIOEMWebSettingCommand command = new IPMIOEMWebSettingCommand(null);
			// Passes 10 as the retry argument for opening the session.
			controller = SessionControllerFactory.createSessionControllerWithRetry(ipmiCfg, command, 10);
			if (controller == null) {
				listener.updateStatus(2, null);
			} else {
				IPMISELCommand ipmiSELCommand = new IPMISELCommand(command.getIPMIInterface());
				// The SEL time is read first and then stored on the attributes through
				// setDateTime.
				String currentDateTime = ipmiSELCommand.getSELTimeWithSpecificFormat(CURRENT_DATE_TIME_FORMAT);
				attributes = getAttributes(command, ipmiCfg);
				if (attributes != null) {
					attributes.setDateTime(currentDateTime);
					listener.updateStatus(0, attributes);
				} else {
					listener.updateStatus(2, attributes);
				}
			}
		}

		// Closes the session on every path that opened one.
		if (controller != null) {
			controller.closeSession();
		}
	}

	/**
	 * Reports 1, then 0 with the helper's attributes, or 2 when the helper returns null.
	 */
	private void getNTPSettingsWithRedfish() {
		listener.updateStatus(1, null);
		NTPAttributes attributes = helper.getConfiguration();
		if (attributes != null) {
			listener.updateStatus(0, attributes);
		} else {
			listener.updateStatus(2, null);
		}
	}

	/**
	 * Reports 4, waits one second, then writes only the fields that differ from what the BMC
	 * currently reports; it ends with 5 and then 3 when read-back confirms the change, otherwise
	 * with 6.
	 */
	private void setNTPSettingsWithOEM(NTPAttributes attributes) {

		ISessionController controller = null;
		boolean result = false;
		listener.updateStatus(4, null);
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The labeled block lets a null server name abandon the remaining writes with break
		// update; result stays false and control goes straight to closing the session.
		update: {
			if (ipmiCfg == null) {
				listener.updateStatus(6, null);
			} else {
				IPMIOEMWebSettingCommand command = new IPMIOEMWebSettingCommand(null);
				controller = SessionControllerFactory.createSessionControllerWithRetry(ipmiCfg, command, 10);
				if (controller == null) {
					if (EvriVex_2.showException)
						System.out.println("createSessionControlle fail in RAKP panel");
					listener.updateStatus(6, null);
				} else {
					NTPAttributes currentAttributes = getAttributes(command, ipmiCfg);
					if (currentAttributes != null) {
						try {
							byte[] ntpData;
							boolean setTimezoneInRedfish = false;
							// The settings record is rewritten only when NTP enable, daylight
							// saving or the timezone (compared case-insensitively) differs.
							if ((currentAttributes.isNTPEnable() != attributes.isNTPEnable())
							        || (currentAttributes.isDaylightSavingTimeEnable()
								        != attributes.isDaylightSavingTimeEnable())
							        || (!currentAttributes.getTimezone()
								        .equalsIgnoreCase(attributes.getTimezone()))) {
								ntpData = command.getNTPDateTime(NTP_SETTINGS);

								// Legacy records hold enable at byte 0, five characters of
								// timezone text at bytes 1 to 5 and DST at byte 6; the newer
								// layout holds enable at 0, a timezone list index at 1 and DST at
								// 3, and goes through setNewNTPSettings.
								if (IPMIOEMWebSettingCommand.isNTPLegacyResponse(ntpData)) {
									ntpData[0] = (byte)(attributes.isNTPEnable() ? 0x01 : 0x00);
									ntpData[6] = (byte)(attributes.isDaylightSavingTimeEnable() ? 0x01 : 0x00);
									if (attributes.isTimezoneCountrySupported()) {
										// "+0000" here; the named time zone is set through Redfish afterwards
										byte[] zeroArray = {0x2b, 0x30, 0x30, 0x30, 0x30};
										System.arraycopy(zeroArray, 0, ntpData, 1, 5);
										setTimezoneInRedfish = true;
									} else {
										// Copies exactly five bytes, so the timezone string needs
										// at least five bytes, as in "+0800".
										System.arraycopy(attributes.getTimezone().getBytes(), 0, ntpData, 1, 5);
									}
									command.setNTPDateTime(NTP_SETTINGS, ntpData);
								} else {
									ntpData[0x0] = (byte)(attributes.isNTPEnable() ? 0x01 : 0x00);
									ntpData[0x1] = (byte)attributes.getTimezoneIndex();
									ntpData[0x3] = (byte)(attributes.isDaylightSavingTimeEnable() ? 0x01 : 0x00);
									command.setNewNTPSettings(ntpData);
								}
							}
							if (!currentAttributes.getPrimaryNTPServer()
							        .equalsIgnoreCase(attributes.getPrimaryNTPServer())) {
								String primaryServerStr = attributes.getPrimaryNTPServer();
								if (primaryServerStr == null) {
									listener.updateStatus(6, null);
									break update;
								}
								// The buffer is one byte longer than the name, so the last byte
								// stays zero after the characters are copied.
								byte[] primaryData = new byte[primaryServerStr.length() + 1];
								System.arraycopy(primaryServerStr.getBytes(), 0, primaryData, 0,
								                 primaryServerStr.length());
								command.setNTPDateTime(NTP_DNS_PRIMARY, primaryData);
							}

							if (!currentAttributes.getSecondaryNTPServer()
							        .equalsIgnoreCase(attributes.getSecondaryNTPServer())) {
								String secondaryServerStr = attributes.getSecondaryNTPServer();
								if (secondaryServerStr == null) {
									listener.updateStatus(6, null);
									break update;
								}
								byte[] secondaryData = new byte[secondaryServerStr.length() + 1];
								System.arraycopy(secondaryServerStr.getBytes(), 0, secondaryData, 0,
								                 secondaryServerStr.length());
								command.setNTPDateTime(NTP_DNS_SECONDARY, secondaryData);
							}
							// Waits three seconds after the OEM writes before setting the named
							// zone through Redfish.
							if (setTimezoneInRedfish) {
								try {
									Thread.sleep(3000);
								} catch (InterruptedException ex) {
									ex.printStackTrace();
								}
								setNTPRedfishTimezone(ipmiCfg, attributes.getTimezone());
							}
							result = true;
						} catch (Exception e) {
							if (EvriVex_2.showException)
								e.printStackTrace();
							result = false;
						}
					}
				}
			}
		}
		if (controller != null) {
			controller.closeSession();
		}
		// Because of short-circuit evaluation, the polling check runs only after every write
		// succeeded.
		if (result && isAttributesChanged(attributes)) {
			listener.updateStatus(5, null);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			listener.updateStatus(3, null);
		} else {
			listener.updateStatus(6, null);
		}
	}

	/**
	 * Reports 4, applies the attributes through the helper, then 5, pauses one second and reports
	 * 3, with no read-back check; null attributes report 6.
	 */
	private void setNTPSettingsWithRedfish(NTPAttributes attributes) {
		if (attributes != null) {
			listener.updateStatus(4, null);
			helper.setConfiguration(attributes);
			listener.updateStatus(5, null);
			sleepIgnoreInterrupt(1000L);
			listener.updateStatus(3, null);
		} else {
			listener.updateStatus(6, null);
		}
	}

	/**
	 * Fills a fresh helper instance from three OEM reads plus the Redfish capability checks; with
	 * a null command the empty instance is returned.
	 */
	private NTPAttributes getAttributes(IPMIOEMWebSettingCommand command,
	                                           IPMIInterfaceConfig config) {
		NTPAttributes attributes = helper.getConfigurationInstance();
		if (command != null) {
			try {
				byte[] ntpData = command.getNTPDateTime(NTP_SETTINGS);
				byte[] primaryData = command.getNTPDateTime(NTP_DNS_PRIMARY);
				byte[] secondaryData = command.getNTPDateTime(NTP_DNS_SECONDARY);
				byte[] guid = IPMIMessagingCommand.getSystemGUIDbyConfig(config);
				// 0 means not supported, 2 means the corrected time zone list
				int timezoneType = getNTPRedfishTimezoneType(config);
				boolean isNTPEnabled = ntpData != null && ntpData.length > 0 && ntpData[0] == 0x01;
				boolean isBeforeX12 = IPMIMessagingCommand.isBeforeX12(guid);
				boolean isRedfishTimezoneCountrySupported = !isBeforeX12 && timezoneType != 0;
				boolean isRedfishAutoDSTSupported = !isBeforeX12 && isNTPRedfishAutoDSTSupported(config);
				boolean isTimezoneCountrySupported = isRedfishTimezoneCountrySupported;
				boolean isAutoDSTSupported = isRedfishAutoDSTSupported;
				boolean isAutoDSTEnabled = false;
				boolean isDSTEnabled = false;
				String timezone = null;

				// Timezone source order: the Redfish name when supported, else legacy text at
				// bytes 1 to 5, else the one-based index in byte 1; for example a byte of 0x03
				// selects list element 2.
				if (isRedfishTimezoneCountrySupported) {
					timezone = getNTPRedfishTimezone(ipmiCfg);
				} else if (IPMIOEMWebSettingCommand.isNTPLegacyResponse(ntpData)) {
					timezone = new String(ntpData).substring(1, 6);
				} else {
					// The timezone type value 2 selects the corrected variant of the name list.
					boolean isCorrectedVersion = timezoneType == 2;
					timezone = IPMIOEMWebSettingCommand.getNTPTimeZoneNameArrayList(isCorrectedVersion)
						.get((ntpData[1] & 0xff) - 1);
					isTimezoneCountrySupported = true;
				}

				if (isRedfishAutoDSTSupported) {
					isAutoDSTEnabled = isNTPRedfishAutoDSTEnabled(ipmiCfg);
				} else if (IPMIOEMWebSettingCommand.isNTPLegacyResponse(ntpData)) {
					isDSTEnabled = ntpData[6] == 1;
				} else {
					isAutoDSTEnabled = ntpData[0x3] == 0x01;
					isAutoDSTSupported = true;
				}

				String primaryServer = primaryData != null ? new String(primaryData) : null;
				String secondaryServer = secondaryData != null ? new String(secondaryData) : null;

				attributes.setTimezone(timezone);
				attributes.setPrimaryNTPServer(primaryServer);
				attributes.setSecondaryNTPServer(secondaryServer);
				// Daylight saving counts as enabled when either the auto-DST or the legacy DST
				// flag is set.
				attributes.setDaylightSavingTimeEnable(isAutoDSTEnabled || isDSTEnabled);
				attributes.setNTPEnable(isNTPEnabled);
				attributes.setAutoDstSupported(isAutoDSTSupported);
				attributes.setTimezoneCountrySupported(isTimezoneCountrySupported);
				attributes.setTimezoneType(timezoneType);
			} catch (IPMIException e) {
				if (EvriVex_2.showException)
					e.printStackTrace();
				// -44: insufficient privilege
				if (e.getIPMIMessage().completionCode == -44) {
					attributes.setInsufficientPrivilege(true);
				} else
					return null;
			} catch (Exception e) {
				return null;
			}
		}
		return attributes;
	}

	/**
	 * Opens its own session and re-reads the settings every three seconds; count starts at 40 and
	 * the post-decrement check allows up to 41 reads, about two minutes. A failed read ends the
	 * loop with false.
	 */
	private boolean isAttributesChanged(NTPAttributes attributes) {
		int count = 40;
		boolean result = false;
		if (ipmiCfg == null) {
			return false;
		}
		IPMIOEMWebSettingCommand command = new IPMIOEMWebSettingCommand(null);
		ISessionController controller = SessionControllerFactory.createSessionControllerWithRetry(ipmiCfg, command, 10);
		if (controller == null) {
			return false;
		}
		do {
			// Sends the remaining count as the second argument with status 4.
			listener.updateStatus(4, count);
			try {
				Thread.sleep(3000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			NTPAttributes current = getAttributes(command, ipmiCfg);
			if (current == null) {
				break;
			}
			// Servers, timezone and DST are compared only when NTP is requested on; the first
			// mismatch found is logged and the loop keeps polling.
			if (attributes.isNTPEnable() && (!current.getTimezone()
				        .equalsIgnoreCase(attributes.getTimezone()))) {
				System.out.println("(" + count + ")Timezone: " + current.getTimezone()
				                   + " is not changed to " + attributes.getTimezone());
			} else if (attributes.isNTPEnable() && (!current.getPrimaryNTPServer()
				        .equalsIgnoreCase(attributes.getPrimaryNTPServer()))) {
				System.out.println("(" + count + ")PrimaryServer: "
				                   + current.getPrimaryNTPServer() + " is not changed to "
				                   + attributes.getPrimaryNTPServer());
			} else if (attributes.isNTPEnable() && (!current.getSecondaryNTPServer()
				        .equalsIgnoreCase(attributes.getSecondaryNTPServer()))) {
				System.out.println("(" + count + ")Secondary Server: "
				                   + current.getSecondaryNTPServer() + " is not changed to "
				                   + attributes.getSecondaryNTPServer());
			} else if (current.isNTPEnable() != attributes.isNTPEnable()) {
				System.out.println("(" + count + ")NTP status: " + current.isNTPEnable()
				                   + " is not changed to " + attributes.isNTPEnable());
			} else if (attributes.isNTPEnable() && current.isDaylightSavingTimeEnable() != attributes.isDaylightSavingTimeEnable()) {
				System.out.println("(" + count + ")DayLight saving status: " + current.isDaylightSavingTimeEnable()
				                   + " is not changed to " + attributes.isDaylightSavingTimeEnable());
			} else {
				result = true;
			}

		} while (count-- > 0 && !result);

		if (controller != null) {
			controller.closeSession();
		}

		return result;
	}

	/**
	 * Unlike the other sleeps here, it restores the interrupt flag instead of printing the stack
	 * trace.
	 */
	private void sleepIgnoreInterrupt(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
