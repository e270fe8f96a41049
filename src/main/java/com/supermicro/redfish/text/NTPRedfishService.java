/*
 * Issues the Redfish calls for NTP and time zone. The static request sends one authenticated GET
 * or PATCH to a path under the configured base URL and parses the JSON reply. The default methods
 * each read or write one manager field through their own request, so asking for type, zone and DST
 * costs three GETs.
 */
package com.supermicro.redfish.text;

import com.supermicro.ipmi.IPMIInterfaceConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;

/**
 * A board's Redfish time zone and auto DST: 0, false or null where it has none or a request fails.
 */
public interface NTPRedfishService {

	String MANAGER = "/redfish/v1/Managers/1";
	/**
	 * Built from MANAGER, so both paths point at the same manager.
	 */
	String NETWORK_PROTOCOL = MANAGER + "/NetworkProtocol";

	// GETs the resource, or PATCHes it when patch is given; null when it fails.
	static JSONObject request(IPMIInterfaceConfig config, String path, JSONObject patch) {
		try {
			// Basic authentication; getBytes uses the platform's default charset.
			String login = config.getUser() + ":" + config.getPassword();
			HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(config.getRedfishURL() + path))
				.timeout(Duration.ofSeconds(10))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
			if (patch != null)
				builder.method("PATCH", BodyPublishers.ofString(patch.toString()))
				.header("Content-Type", "application/json");
			// Each call builds a new HttpClient. The 10-second timeout set on the request bounds
			// the wait for a response.
			HttpResponse<String> response = HttpClient.newHttpClient().send(builder.build(), BodyHandlers.ofString());
			// A 401 and a 404 both give null, so callers cannot tell a wrong password from a
			// missing resource.
			if (response.statusCode() / 100 != 2)
				return null;
			// An empty 2xx body, such as after a PATCH, becomes {}, so success stays non-null.
			return new JSONObject(response.body().isEmpty() ? "{}" : response.body());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gives an empty object when the manager or its Oem is missing, so the callers get 0 or false.
	 */
	private static JSONObject getOem(IPMIInterfaceConfig config) {
		JSONObject manager = request(config, MANAGER, null);
		return manager == null ? new JSONObject() : manager.optJSONObject("Oem", new JSONObject());
	}

	// 0 no Redfish time zone, 1 the original list, 2 the corrected list.
	default int getNTPRedfishTimezoneType(IPMIInterfaceConfig config) {
		return getOem(config).optInt("TimeZoneType");
	}

	default String getNTPRedfishTimezone(IPMIInterfaceConfig config) {
		JSONObject manager = request(config, MANAGER, null);
		return manager == null ? null : manager.optString("TimeZoneName", null);
	}

	default boolean setNTPRedfishTimezone(IPMIInterfaceConfig config, String name) {
		return request(config, MANAGER, new JSONObject().put("TimeZoneName", name)) != null;
	}

	default boolean isNTPRedfishAutoDSTSupported(IPMIInterfaceConfig config) {
		return getOem(config).has("AutoDST");
	}

	default boolean isNTPRedfishAutoDSTEnabled(IPMIInterfaceConfig config) {
		return getOem(config).optBoolean("AutoDST");
	}
}
