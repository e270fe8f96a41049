/*
 * Runs one IPMI v1.5 LAN session over UDP. open authenticates and raises the privilege,
 * sendMessage sends a request and returns the response data, and close ends the session and the
 * socket. packet and messageStart build and locate frame bytes, and StandInBmc uses them too. The
 * session id, sequence numbers and socket are unsynchronized state that every send reads or
 * advances, and authenticated commands need open first.
 */
package com.supermicro.ipmi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * An IPMI v1.5 session over LAN (RMCP on UDP) with the straight password authentication type.
 */
public class IPMIInterface {

	public static final int NETFN_APP = 0x06;
	public static final int AUTH_NONE = 0;
	public static final int AUTH_PASSWORD = 4;

	private final IPMIInterfaceConfig config;
	private DatagramSocket socket;
	/**
	 * Stays NONE until the challenge arrives, so Get Session Challenge goes out without an
	 * authentication code.
	 */
	private int authType = AUTH_NONE;
	private int sessionId;
	/**
	 * Zero means no active session: sendMessage does not advance it and close sends no Close
	 * Session.
	 */
	private int sequence;
	/**
	 * Holds 6 bits because it is sent shifted left by 2 within one byte.
	 */
	private int requestSequence;

	public IPMIInterface(IPMIInterfaceConfig config) {
		this.config = config;
	}

	// Get Session Challenge, Activate Session, then Set Session Privilege Level to the config's.
	public void open() throws IPMIException {
		// The body is 17 bytes: the auth type, then the user name padded or cut to 16 bytes. The
		// reply holds a 4-byte temporary session id, then a 16-byte challenge.
		byte[] challenge = sendMessage(NETFN_APP, 0x39, ByteBuffer.allocate(17).put((byte) AUTH_PASSWORD)
		                               .put(Arrays.copyOf(config.getUser().getBytes(), 16)).array());
		sessionId = ByteBuffer.wrap(challenge).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
		authType = AUTH_PASSWORD;
		// The 22 bytes are the auth type, the privilege, the 16 challenge bytes from offset 4 and
		// the starting outbound sequence.
		byte[] session = sendMessage(NETFN_APP, 0x3A, ByteBuffer.allocate(22).put((byte) AUTH_PASSWORD)
		                             .put((byte) config.getPrivilege()).put(challenge, 4, 16).putInt(1).array());
		ByteBuffer reply = ByteBuffer.wrap(session).order(ByteOrder.LITTLE_ENDIAN);
		// The reply holds the auth type at byte 0, the session id at bytes 1-4 and the starting
		// sequence at bytes 5-8.
		sessionId = reply.getInt(1);
		sequence = reply.getInt(5);
		sendMessage(NETFN_APP, 0x3B, new byte[] {(byte) config.getPrivilege()});
	}

	// A non-zero completion code throws.
	public byte[] sendMessage(int netFn, int command, byte[] data) throws IPMIException {
		IPMIMessage message = new IPMIMessage();
		// Wraps after 63: 63 + 1 = 64, and 64 & 0x3F = 0.
		requestSequence = (requestSequence + 1) & 0x3F;
		byte[] request = packet(authType, sequence, sessionId, config.getPassword(), 0x20, netFn, 0x81,
		                        requestSequence, command, data);
		// Advanced after the packet is built, so each request carries the current number.
		if (sequence != 0)
			sequence++;
		try {
			// The socket is created on the first send and then reused. With the 3000 ms timeout,
			// receive throws SocketTimeoutException instead of blocking forever.
			if (socket == null) {
				socket = new DatagramSocket();
				socket.setSoTimeout(3000);
				socket.connect(new InetSocketAddress(config.getHost(), config.getPort()));
			}
			socket.send(new DatagramPacket(request, request.length));
			DatagramPacket response = new DatagramPacket(new byte[512], 512);
			byte[] bytes;
			int start;
			// Drops replies whose request sequence differs, such as a late reply to an earlier
			// request that timed out.
			do {
				socket.receive(response);
				bytes = response.getData();
				start = messageStart(bytes);
			} while ((bytes[start + 4] & 0xff) >> 2 != requestSequence);
			// The reply message is: address, netFn, checksum, address, sequence, command,
			// completion code, data, checksum. The data therefore runs from start + 7 up to the
			// final byte.
			message.completionCode = bytes[start + 6];
			message.data = Arrays.copyOfRange(bytes, start + 7, response.getLength() - 1);
		} catch (IOException e) {
			// I/O failures become completion codes with null data: 0xC3 for a timeout, 0xFF for
			// anything else.
			message.completionCode = (byte) (e instanceof SocketTimeoutException ? 0xC3 : 0xFF);
		}
		if (message.completionCode != 0)
			throw new IPMIException("IPMI command " + command + ": completion code " + message.completionCode, message);
		return message.data;
	}

	public void close() {
		try {
			// Only an activated session is closed, and its id is sent little-endian.
			if (sequence != 0)
				sendMessage(NETFN_APP, 0x3C, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sessionId).array());
		} catch (IPMIException e) {
			// The BMC ends the session at its time-out.
		}
		// The socket stays null if nothing was ever sent.
		if (socket != null)
			socket.close();
	}

	// One RMCP packet: the IPMI v1.5 session header and one message with both checksums.
	public static byte[] packet(int authType, int sequence, int sessionId, String password, int toAddress,
	                            int netFn, int fromAddress, int requestSequence, int command, byte[] body) {
		// Size: 5 header bytes, 4 for the sequence, 4 for the session id, 16 for the auth code, 1
		// for the length, 6 message header bytes, the body and 1 checksum, which is 37 plus the
		// body.
		ByteBuffer b = ByteBuffer.allocate(37 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] {6, 0, (byte) 0xFF, 7, (byte) authType}).putInt(sequence).putInt(sessionId);
		if (authType != AUTH_NONE)
			b.put(Arrays.copyOf(password.getBytes(), 16));
		// The length, 7 plus the body, counts the 6 message header bytes and the closing checksum.
		// The first checksum makes the bytes sum to 0 mod 256: 0x20 + 0x18 = 0x38 gives 0xC8.
		b.put((byte) (7 + body.length)).put((byte) toAddress).put((byte) (netFn << 2))
		.put((byte) -(toAddress + (netFn << 2)));
		int start = b.position();
		b.put((byte) fromAddress).put((byte) (requestSequence << 2)).put((byte) command).put(body);
		int sum = 0;
		// The second checksum covers everything from the source address through the body.
		for (int i = start; i < b.position(); i++)
			sum += b.get(i);
		// Cuts off the 16 bytes that stay unused when there is no auth code.
		return Arrays.copyOf(b.put((byte) -sum).array(), b.position());
	}

	// The message follows the 16-byte authentication code where the packet has one.
	public static int messageStart(byte[] packet) {
		// Byte 4 is the auth type. The message follows the 13-byte header and the length byte,
		// plus 16 more bytes when there is an auth code.
		return packet[4] == AUTH_NONE ? 14 : 30;
	}
}
