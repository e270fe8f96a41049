/*
 * Reads and writes NTP state through two Redfish resources. The manager holds the zone, the
 * date-time, the OEM zone type and auto DST; the network protocol holds NTP enable and the
 * servers. getConfiguration merges the two GET replies into one NTPAttributes, and
 * setConfiguration splits one into two PATCHes. Every call goes through NTPRedfishService.request,
 * so any failure appears here as null or false.
 */
package com.supermicro.redfish.text;

import com.supermicro.ipmi.IPMIInterfaceConfig;
import com.supermicro.ipmi.IPMIOEMWebSettingCommand;

import org.json.JSONArray;
import org.json.JSONObject;

// Reads and writes a board's NTP settings through Redfish.
public class NTPConfigurationHelper implements NTPRedfishService {

	private final IPMIInterfaceConfig config;

	public NTPConfigurationHelper(IPMIInterfaceConfig config) {
		this.config = config;
	}

	public boolean isMethodSupported() {
		JSONObject protocol = NTPRedfishService.request(config, NETWORK_PROTOCOL, null);
		return protocol != null && protocol.has("NTP");
	}

	public NTPAttributes getConfiguration() {
		JSONObject manager = NTPRedfishService.request(config, MANAGER, null);
		JSONObject protocol = NTPRedfishService.request(config, NETWORK_PROTOCOL, null);
		// Returns null instead of partial attributes when either resource or the NTP member is
		// missing.
		if (manager == null || protocol == null || !protocol.has("NTP"))
			return null;
		// An empty Oem makes optInt give 0, optBoolean false and has false.
		JSONObject oem = manager.optJSONObject("Oem", new JSONObject());
		JSONObject ntp = protocol.getJSONObject("NTP");
		// A missing second server reads as "", and so does a missing first one.
		JSONArray servers = ntp.optJSONArray("NTPServers", new JSONArray());
		NTPAttributes attributes = getConfigurationInstance();
		attributes.setDateTime(manager.optString("DateTime", null));
		attributes.setTimezone(manager.optString("TimeZoneName", null));
		// Only type 2 makes getTimezoneIndex use the corrected name list.
		attributes.setTimezoneType(oem.optInt("TimeZoneType"));
		// Records whether the board has the AutoDST key at all, apart from its value.
		attributes.setAutoDstSupported(oem.has("AutoDST"));
		attributes.setDaylightSavingTimeEnable(oem.optBoolean("AutoDST"));
		attributes.setNTPEnable(ntp.optBoolean("ProtocolEnabled"));
		attributes.setPrimaryNTPServer(servers.optString(0, ""));
		attributes.setSecondaryNTPServer(servers.optString(1, ""));
		return attributes;
	}

	public boolean setConfiguration(NTPAttributes attributes) {
		JSONObject manager = new JSONObject().put("TimeZoneName", attributes.getTimezone());
		// The field is read directly because it has no getter. It is set only by getConfiguration,
		// so attributes built by hand never send AutoDST.
		if (attributes.autoDstSupported)
			manager.put("Oem", new JSONObject().put("AutoDST", attributes.isDaylightSavingTimeEnable()));
		JSONArray servers = new JSONArray().put(attributes.getPrimaryNTPServer()).put(attributes.getSecondaryNTPServer());
		JSONObject ntp = new JSONObject().put("ProtocolEnabled", attributes.isNTPEnable()).put("NTPServers", servers);
		// The non-short-circuit & sends the NTP PATCH even when the manager PATCH failed. The
		// result is true only if both succeed.
		return NTPRedfishService.request(config, MANAGER, manager) != null
		       & NTPRedfishService.request(config, NETWORK_PROTOCOL, new JSONObject().put("NTP", ntp)) != null;
	}

	/**
	 * getConfiguration creates its result through this method.
	 */
	public NTPAttributes getConfigurationInstance() {
		return new NTPAttributes();
	}

	/**
	 * A mutable holder: fields left unset stay null, false or 0.
	 */
	public static class NTPAttributes {

		private String dateTime;
		private String timezone;
		private String primaryNTPServer;
		private String secondaryNTPServer;
		private boolean NTPEnable;
		private boolean daylightSavingTimeEnable;
		private boolean autoDstSupported;
		private boolean timezoneCountrySupported;
		private boolean insufficientPrivilege;
		/**
		 * 0 means no Redfish zone, 1 the original list, 2 the corrected list.
		 */
		private int timezoneType;

		public String getDateTime() {
			return dateTime;
		}

		public void setDateTime(String dateTime) {
			this.dateTime = dateTime;
		}

		public String getTimezone() {
			return timezone;
		}

		public void setTimezone(String timezone) {
			this.timezone = timezone;
		}

		// The 1-based position of the time zone in the list that the time-zone type picks.
		public int getTimezoneIndex() {
			// indexOf gives -1 for a zone that is absent or null, so the result is 0. For example,
			// "Asia/Kolkata" gives 0 with type 1, and 16 with type 2, where it replaces the 16th
			// name, Asia/Calcutta. Each call builds a new list.
			return IPMIOEMWebSettingCommand.getNTPTimeZoneNameArrayList(timezoneType == 2).indexOf(timezone) + 1;
		}

		public String getPrimaryNTPServer() {
			return primaryNTPServer;
		}

		public void setPrimaryNTPServer(String primaryNTPServer) {
			this.primaryNTPServer = primaryNTPServer;
		}

		public String getSecondaryNTPServer() {
			return secondaryNTPServer;
		}

		public void setSecondaryNTPServer(String secondaryNTPServer) {
			this.secondaryNTPServer = secondaryNTPServer;
		}

		public boolean isNTPEnable() {
			return NTPEnable;
		}

		public void setNTPEnable(boolean NTPEnable) {
			this.NTPEnable = NTPEnable;
		}

		public boolean isDaylightSavingTimeEnable() {
			return daylightSavingTimeEnable;
		}

		public void setDaylightSavingTimeEnable(boolean daylightSavingTimeEnable) {
			this.daylightSavingTimeEnable = daylightSavingTimeEnable;
		}

		public void setAutoDstSupported(boolean autoDstSupported) {
			this.autoDstSupported = autoDstSupported;
		}

		public boolean isTimezoneCountrySupported() {
			return timezoneCountrySupported;
		}

		public void setTimezoneCountrySupported(boolean timezoneCountrySupported) {
			this.timezoneCountrySupported = timezoneCountrySupported;
		}

		public void setInsufficientPrivilege(boolean insufficientPrivilege) {
			this.insufficientPrivilege = insufficientPrivilege;
		}

		public void setTimezoneType(int timezoneType) {
			this.timezoneType = timezoneType;
		}

		@Override
		public String toString() {
			return "NTP " + NTPEnable + ", zone " + timezone + " (type " + timezoneType + "), DST "
			       + daylightSavingTimeEnable + ", servers " + primaryNTPServer + " " + secondaryNTPServer
			       + ", time " + dateTime;
		}
	}
}
