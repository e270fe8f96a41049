/*
 * Answers IPMI over UDP and Redfish over HTTP on one loopback port number, from one NTP state that
 * both paths read and change. x11-legacy and x12-tz give the offset block, both x12 models answer
 * the Redfish manager, and only x12 answers the network protocol.
 */
import static com.supermicro.ipmi.IPMIOEMWebSettingCommand.*;
import static com.supermicro.redfish.text.NTPRedfishService.*;

import com.supermicro.ipmi.IPMIInterface;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stand-in for a BMC, not a BMC: on 127.0.0.1 it answers IPMI on a UDP port and Redfish on the same
 * TCP port from one NTP state. Models: x11-legacy, x11, x12, x12-tz. Arguments: MODEL PORT USER PASSWORD
 */
public class StandInBmc {

	private final String model;
	private final String user;
	private final String password;
	private final boolean legacy;
	private final Map<Integer, Integer> sessionPrivileges = new HashMap<>();
	private boolean ntp = true;
	private boolean dst = false;
	private String offset = "+0800";
	private int index = getNTPTimeZoneNameArrayList(false).indexOf("Asia/Taipei") + 1;
	private String zone = "Asia/Taipei";
	private JSONArray servers = new JSONArray().put("pool.ntp.org").put("time.example.org");

	public StandInBmc(String model, String user, String password) {
		this.model = model;
		this.user = user;
		this.password = password;
		legacy = model.equals("x11-legacy") || model.equals("x12-tz");
	}

	public static void main(String[] args) throws Exception {
		new StandInBmc(args[0], args[2], args[3]).start(Integer.parseInt(args[1]));
		System.out.println("Stand-in BMC " + args[0] + " on 127.0.0.1:" + args[1]);
		Thread.currentThread().join();
	}

	public void start(int port) throws Exception {
		DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::redfish);
		http.start();
		new Thread(() -> {
			while (true) {
				try {
					DatagramPacket packet = new DatagramPacket(new byte[512], 512);
					socket.receive(packet);
					byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Unlike an IPMI BMC, this checks neither the checksums nor the session sequence number. It
	 * answers unknown commands with completion code 0 instead of 0xC1.
	 */
	private synchronized byte[] answer(byte[] request) {
		int start = IPMIInterface.messageStart(request);
		int session = ByteBuffer.wrap(request).order(ByteOrder.LITTLE_ENDIAN).getInt(9);
		int netFn = (request[start + 1] & 0xff) >> 2;
		int command = request[start + 5] & 0xff;
		byte[] data = Arrays.copyOfRange(request, start + 6, request.length - 1);
		Integer privilege = sessionPrivileges.get(session);
		ByteBuffer out = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0);
		if (command == 0x39 && user.equals(new String(data, 1, 16).trim())) {
			session = (int) (Math.random() * Integer.MAX_VALUE) + 1;
			sessionPrivileges.put(session, 0);
			// The challenge is fixed, whereas a BMC's Get Session Challenge returns a random one.
			out.putInt(session).put(new byte[16]);
		} else if (privilege == null || request[4] != IPMIInterface.AUTH_PASSWORD
		           || !Arrays.equals(Arrays.copyOfRange(request, 13, 29), Arrays.copyOf(password.getBytes(), 16))) {
			out.put(0, (byte) 0xFF);
		} else if (command == 0x3A) {
			sessionPrivileges.put(session, 2);
			out.put((byte) IPMIInterface.AUTH_PASSWORD).putInt(session).putInt(1).put(data[1]);
		} else if (command == 0x3B) {
			sessionPrivileges.put(session, (int) data[0]);
			out.put(data[0]);
		} else if (command == 0x3C) {
			sessionPrivileges.remove(session);
		} else if (command == 0x37) {
			out.put(new byte[15]).put((byte) (model.startsWith("x12") ? 0x12 : 0x11));
		} else if (command == 0x48) {
			out.putInt((int) (System.currentTimeMillis() / 1000));
		} else if (netFn == NETFN_OEM && command == CMD_WEB_SETTING) {
			if (privilege == 4)
				out.put(ntp(data[0], data[1], Arrays.copyOfRange(data, data[0] == SET_NEW_NTP ? 1 : 2, data.length)));
			else
				out.put(0, (byte) 0xD4);
		}
		return IPMIInterface.packet(request[4], 0, session, password, 0x81, netFn + 1, 0x20,
		                            (request[start + 4] & 0xff) >> 2, command, Arrays.copyOf(out.array(), out.position()));
	}

	private byte[] ntp(int subFunction, int selector, byte[] value) {
		if (subFunction == GET_NTP && selector != 0)
			return servers.getString(selector - 1).getBytes();
		if (subFunction == GET_NTP)
			return legacy ? ((ntp ? "\1" : "\0") + offset + (dst ? "\1" : "\0")).getBytes()
			       : new byte[] {(byte) (ntp ? 1 : 0), (byte) index, 0, (byte) (dst ? 1 : 0)};
		if (subFunction == SET_NEW_NTP)
			index = value[1];
		else if (selector != 0) {
			servers.put(selector - 1, new String(value).trim());
			return new byte[0];
		} else
			offset = new String(value, 1, 5);
		ntp = value[0] == 1;
		dst = value[value.length - 1] == 1;
		return new byte[0];
	}

	private synchronized void redfish(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		int code = 200;
		JSONObject body = new JSONObject();
		if (!(path.equals(MANAGER) && model.startsWith("x12") || path.equals(NETWORK_PROTOCOL) && model.equals("x12")))
			code = 404;
		else if (!("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()))
		         .equals(exchange.getRequestHeaders().getFirst("Authorization")))
			code = 401;
		else {
			if (exchange.getRequestMethod().equals("PATCH")) {
				JSONObject patch = new JSONObject(new String(exchange.getRequestBody().readAllBytes()));
				JSONObject protocol = patch.optJSONObject("NTP", new JSONObject());
				zone = patch.optString("TimeZoneName", zone);
				dst = patch.optJSONObject("Oem", new JSONObject()).optBoolean("AutoDST", dst);
				ntp = protocol.optBoolean("ProtocolEnabled", ntp);
				servers = protocol.optJSONArray("NTPServers", servers);
			}
			if (path.equals(MANAGER))
				body.put("DateTime", OffsetDateTime.now().withNano(0).toString()).put("TimeZoneName", zone)
				.put("Oem", new JSONObject().put("TimeZoneType", model.equals("x12") ? 2 : 1).put("AutoDST", dst));
			else
				body.put("NTP", new JSONObject().put("ProtocolEnabled", ntp).put("NTPServers", servers));
		}
		byte[] bytes = body.toString().getBytes();
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
