/*
 * Exercises IPMIDateTimeControl against a StandInBmc started on a free local port for each
 * control. For each model it reads, writes a changed zone, DST and servers, then reads back,
 * checking the string of statuses the callback reports. Other tests cover privilege and password
 * refusal and the static block, generation and zone-list helpers. Updates arrive on a queue that
 * run drains up to the first final status.
 */
import static com.supermicro.ipmi.IPMIMessagingCommand.isBeforeX12;
import static com.supermicro.ipmi.IPMIOEMWebSettingCommand.*;
import static org.junit.Assert.*;

import EvriVex.IPMIDateTimeControl;
import com.supermicro.ipmi.IPMIInterfaceConfig;
import com.supermicro.redfish.text.NTPConfigurationHelper.NTPAttributes;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class IPMIDateTimeControlTest {

	private final LinkedBlockingQueue<Object[]> updates = new LinkedBlockingQueue<>();
	private NTPAttributes read;

	private IPMIDateTimeControl control(String model, String password, int privilege) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		new StandInBmc(model, "admin", "secret").start(port);
		IPMIDateTimeControl control = new IPMIDateTimeControl((status, data) -> updates.add(new Object[] {status, data}));
		IPMIInterfaceConfig config = new IPMIInterfaceConfig("127.0.0.1", "admin", password, privilege);
		config.setPort(port);
		config.setRedfishURL("http://127.0.0.1:" + port);
		control.setConfig(config);
		return control;
	}

	// The statuses up to the final one, and the attributes that it carries.
	private String run(Runnable job) throws Exception {
		job.run();
		String statuses = "";
		Object[] update;
		do {
			// If nothing arrives within 200 s, update is null and update[0] throws, which fails
			// the test.
			update = updates.poll(200, TimeUnit.SECONDS);
			statuses += update[0];
		} while (!"02367".contains("" + update[0]));
		// The final status's data is cast as attributes; null passes the cast.
		read = (NTPAttributes) update[1];
		return statuses;
	}

	private void readWrite(String model, String zone, String newZone, String writeStatuses) throws Exception {
		IPMIDateTimeControl control = control(model, "secret", 4);
		assertEquals("10", run(control::getNTPSettings));
		assertNotNull(read.getDateTime());
		assertEquals("true " + zone + " false pool.ntp.org time.example.org", fields());
		// The same object as read, so the write sends the read's type and support flags too.
		NTPAttributes changed = read;
		changed.setTimezone(newZone);
		changed.setDaylightSavingTimeEnable(true);
		changed.setPrimaryNTPServer("ntp1.example.org");
		changed.setSecondaryNTPServer("ntp2.example.org");
		// x12 reports one 4 fewer than the models that write over IPMI.
		assertEquals(writeStatuses, run(() -> control.setNTPSettings(changed)));
		assertEquals("10", run(control::getNTPSettings));
		assertEquals("true " + newZone + " true ntp1.example.org ntp2.example.org", fields());
	}

	private String fields() {
		return read.isNTPEnable() + " " + read.getTimezone() + " " + read.isDaylightSavingTimeEnable() + " "
		       + read.getPrimaryNTPServer() + " " + read.getSecondaryNTPServer();
	}

	@Test
	public void readsAndWritesOverOEMIPMI() throws Exception {
		// Legacy blocks store an offset, so the new zone is "-0500".
		readWrite("x11-legacy", "+0800", "-0500", "4453");
		// x11 uses the original list, which spells the zone "Asia/Calcutta".
		readWrite("x11", "Asia/Taipei", "Asia/Calcutta", "4453");
	}

	@Test
	public void readsAndWritesOverRedfish() throws Exception {
		// x12 answers both Redfish resources with type 2, the corrected names.
		readWrite("x12", "Asia/Taipei", "Europe/Kyiv", "453");
	}

	@Test
	public void writesNamedZoneThroughRedfishBesideIPMI() throws Exception {
		// x12-tz answers only the manager over Redfish and gives the legacy block over IPMI.
		readWrite("x12-tz", "Asia/Taipei", "Europe/Kyiv", "4453");
	}

	@Test
	public void refusesNonAdministratorAndWrongPassword() throws Exception {
		IPMIDateTimeControl user = control("x11", "secret", 2);
		assertEquals("7", run(user::getNTPSettings));
		read = new NTPAttributes();
		// Fresh attributes, since the refused read returned none.
		assertEquals("46", run(() -> user.setNTPSettings(read)));
		assertEquals("12", run(control("x11", "wrong", 4)::getNTPSettings));
	}

	// The stand-in's models cover the rest of these rules.
	@Test
	public void blockLayoutGenerationAndZoneLists() {
		// Seven bytes, but data[1] is 5 rather than '+' or '-', so this is not the legacy layout.
		assertFalse(isNTPLegacyResponse(new byte[] {1, 5, 0, 1, 0, 0, 0}));
		// Both a null GUID and a 15-byte GUID count as older than X12.
		assertTrue(isBeforeX12(null) && isBeforeX12(new byte[15]));
		read = new NTPAttributes();
		read.setTimezone("Asia/Kolkata");
		// With type 0 the zone is missing from the original list, so the index is 0.
		assertEquals(0, read.getTimezoneIndex());
		read.setTimezoneType(2);
		// Type 2 selects the corrected list, where Kolkata takes Calcutta's place, 16.
		assertEquals(getNTPTimeZoneNameArrayList(false).indexOf("Asia/Calcutta") + 1, read.getTimezoneIndex());
	}
}
