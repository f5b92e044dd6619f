/*
 * Turns RAC messages into wire frames and back again. To send, a payload from RacPayloadBuilder
 * gets a RacHeader in front. That packet is AES-encrypted with the session secret key, except for
 * code 8. It is then framed with a marker byte, the 18-byte session key and a 4-byte length. To
 * receive, the same steps run in reverse: unwrapPacket, decrypt, parseHeader and handlePayload,
 * which passes the JSON body back to RacPayloadBuilder. msgCode and msgTypeCode are shared state.
 * Callers set them before building, and receive() replaces them with the received header's values.
 */
package com.lge.octopus.tentacles.lte.relay.message;

import android.content.Context;
import android.text.TextUtils;

import com.lge.octopus.tentacles.lte.session.SessionInfo;
import com.lge.octopus.tentacles.lte.util.AesUtil;
import com.lge.octopus.tentacles.lte.util.ByteUtil;

import java.util.HashMap;

public class RacPacketCodec {
	/**
	 * Maps each code byte to a readable name; these are the same values that RacHeader and
	 * RacPayloadBuilder switch on in decimal, for example 0x0C is 12, RAC_IS_CONNECTED.
	 */
	public static final HashMap<Byte, String> codeNames = new HashMap<>();
	// Names of the RAC message codes

	static {
		codeNames.put((byte) 0x00, "RAC_INIT_VALUE");

		codeNames.put((byte) 0x01, "RAC_PS_INITIALIZATION");

		codeNames.put((byte) 0x02, "RAC_HEART_BEAT");

		codeNames.put((byte) 0x03, "RAC_SIMPLE_MESSAGE");

		codeNames.put((byte) 0x04, "RAC_CHECK_CONNECT");

		codeNames.put((byte) 0x05, "RAC_CROSS_CONNECT");
		codeNames.put((byte) 0x06, "RAC_PEER_TO_PEER");

		codeNames.put((byte) 0x07, "RAC_TRY_HOLE_PUNCHING");

		codeNames.put((byte) 0x08, "RAC_HOLE_PUNCHING");

		codeNames.put((byte) 0x09, "RAC_TCP_RELAY");
		codeNames.put((byte) 0x0A, "RAC_TCP_CONNECT");
		codeNames.put((byte) 0x0B, "RAC_TCP_INITIALIZATION");

		codeNames.put((byte) 0x0C, "RAC_IS_CONNECTED");

		codeNames.put((byte) 0x0D, "RAC_UDP_RELAY");
		codeNames.put((byte) 0x0E, "RAC_UDP_CONNECT");
		codeNames.put((byte) 0x0F, "RAC_UDP_INITIALIZATION");

		codeNames.put((byte) 0x5A, "RAC_CLIENT_CLOSE");

		codeNames.put((byte) 0x62, "RAC_CLIENT_INITIALIZATION");

		codeNames.put((byte) 0x63, "RAC_ERROR_MESSAGE");

	}

	public static final HashMap<Byte, String> typeNames = new HashMap<>();
	// Names of the RAC message type codes

	static {
		typeNames.put((byte) 0x01, "REQ");
		typeNames.put((byte) 0x02, "RES");
		typeNames.put((byte) 0x03, "NOTI");
		typeNames.put((byte) 0x04, "CMD");

	}

	private Context context;
	private SessionInfo session;
	private byte msgCode;
	private byte msgTypeCode;

	/**
	 * Starts as 0xFF, is replaced by the first byte of each received frame in unwrapPacket, and
	 * decrypt() checks it to choose whether to decrypt.
	 */
	private byte frameMarker = (byte) 0xFF;

	/**
	 * The body length from the last parsed header; handlePayload() uses it to cut the JSON out of
	 * the plaintext.
	 */
	private int bodyLength;

	public RacPacketCodec(Context context) {
		this.context = context;
		this.session = SessionInfo.getInstance(context);

		applyFrameMarker();
	}

	private byte[] encrypt(byte[] plain) {

		// hole punching messages are sent unencrypted
		if (8 == msgCode) {
			return plain;
		}

		try {
			return AesUtil.encrypt(plain, session.restoreSecretKey());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * prepend header at the begin of body
	 * 
	 * @return header followed by body, or the header alone for an empty body
	 */
	private byte[] prependHeader(byte[] body) {

		byte[] header = null;

		// A null or empty body yields only the 110-byte header with length 0. A 40-byte body
		// yields a 150-byte array with the body starting at offset 110.
		if (null != body && body.length > 0) {
			header = buildHeader(body.length);
			byte[] all = new byte[header.length + body.length];
			System.arraycopy(header, 0, all, 0, header.length);
			System.arraycopy(body, 0, all, header.length, body.length);

			return all;

		} else {
			return buildHeader(0);
		}
	}

	private byte[] buildPayload() {

		String json = new RacPayloadBuilder(context, msgCode).getPayload();

		// isEmpty covers both "" for codes that have no payload and null when JSON building fails.
		if (TextUtils.isEmpty(json)) {
			return "".getBytes();
		} else {
			return json.getBytes();
		}
	}

	/**
	 * create RAC protocol header
	 * 
	 * @param bodyLen
	 * @return
	 */
	private byte[] buildHeader(int bodyLen) {

		// A new header is built per call, so it reflects msgCode and msgTypeCode as they are at
		// that moment.
		return new RacHeader(context, msgCode, msgTypeCode, bodyLen).compose();
	}

	/**
	 * Add frame structure : 1st byte is Frame Marker + 18 byte source session
	 * key + 4 byte body(RAC Packet) length + Body string
	 * 
	 * @param body
	 * @return
	 */
	private byte[] wrapPacket(byte[] body) {
		// Frame layout: byte 0 is the marker, bytes 1 to 18 the session key, 19 to 22 the length,
		// and 23 onward the body. A 160-byte encrypted body gives a 183-byte frame.
		byte[] packet = new byte[23 + body.length];
		// The marker is chosen from msgCode here, not from the frameMarker field.
		packet[0] = (8 == msgCode) ? (byte) 0x7F : (byte) 0xFF;
		byte[] sessionKey = session.getPrimaryConnection().getSessionKey().getBytes();
		System.arraycopy(sessionKey, 0, packet, 1, sessionKey.length);

		byte[] length = ByteUtil.toBytes(body.length);
		System.arraycopy(length, 0, packet, 19, length.length);

		System.arraycopy(body, 0, packet, 23,
				body.length);

		return packet;
	}

	private void applyFrameMarker() {
		if (8 == msgCode) {
			frameMarker = (byte) 0x7F;
		}
	}

	private byte[] decrypt(byte[] encrypted) {

		// Frames marked 0x7F carry plaintext. Otherwise a decrypted result longer than 1134 bytes,
		// or an exception (which leaves res null), makes this return null.
		if ((byte) 0x7F == frameMarker) {
			return encrypted;
		}
		byte[] res = null;
		try {
			res = AesUtil.decrypt(encrypted, session.restoreSecretKey());

			// frame too long, treat as a wrong message
			if (res != null && res.length > 1134) {
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * hands the payload after the header to the payload handler
	 */
	private boolean handlePayload(byte[] packet) {
		// An empty body is accepted without parsing anything.
		if (bodyLength == 0) {
			new RacPayloadBuilder(context, msgCode);
			return true;
		}

		// The body must fit after the 110-byte header; a 150-byte plaintext allows at most 40
		// bytes.
		if (bodyLength < 0 || bodyLength > packet.length - 110) {
			return false;
		}

		byte[] payload = new byte[bodyLength];
		System.arraycopy(packet, 110, payload, 0, bodyLength);

		String json = new String(payload, 0, payload.length);

		return new RacPayloadBuilder(context, msgCode)
				.handleResponse(json);

	}

	private boolean parseHeader(byte[] plain) {

		// Input shorter than 110 bytes is zero-padded so parse() never reads past the array. If
		// the plaintext ends before offset 106, the body length reads as 0.
		byte[] header = new byte[110];
		System.arraycopy(plain, 0, header, 0,
				plain.length < 110 ? plain.length
						: 110);

		RacHeader h = new RacHeader(context);
		h.parse(header);

		// Copying the parsed values back means handlePayload() and getMsgCode() act on the
		// received code, not the one set before.
		msgCode = h.getMsgCode();
		msgTypeCode = h.getMsgTypeCode();
		bodyLength = h.getBodyLength();

		return true;
	}

	/**
	 * remove frame marker, optional source session key and body length
	 * 
	 * @param received
	 * @return
	 */
	private byte[] unwrapPacket(byte[] received) {
		int idx = 0;

		if (null == received || received.length < 1) {
			return null;
		}

		//check frame marker
		frameMarker = received[idx];

		// this marker is followed by the 18 byte source session key
		if ((byte) 0x7F == received[idx]) {
			idx = 1 + 18;

		} else { // in the ordinary case, just skip frame marker
			idx = 1;
		}

		if (received.length < idx + 4) {
			return null;
		}

		byte[] length = new byte[4];
		System.arraycopy(received, idx, length, 0, 4);
		idx += 4;

		int bodyLength = ByteUtil.toInt(length);

		//in case size is wrong
		if (bodyLength < 0 || bodyLength > 2268
				|| bodyLength > received.length - idx) {
			return null;
		}

		byte[] plain = new byte[bodyLength];
		System.arraycopy(received, idx, plain, 0, plain.length);

		return plain;
	}

	public byte[] buildInitPacket() {
		byte[] payload = buildPayload();

		// For codes 11 and 15 the payload is plain "INIT" text, returned with no header,
		// encryption or frame. Every other code is sent through buildMessage().
		if (11 != msgCode
				&& 15 != msgCode) {

			byte[] msg = buildMessage(payload);

			return msg;
		} else {
			return payload;
		}

	}

	/**
	 * The order is header, then encryption, then framing. The frame length is therefore the
	 * ciphertext length, and the header's body length is the plaintext length.
	 */
	public byte[] buildMessage(byte[] payload) {

		byte[] packet = prependHeader(payload);

		byte[] encrypted = encrypt(packet);
		if (null != encrypted) {
			byte[] frame = wrapPacket(encrypted);

			return frame;
		}
		return null;
	}

	public byte[] buildEmptyMessage() {
		// The header alone, with length 0, still gets encrypted and framed.
		return buildMessage(null);
	}

	public byte getMsgCode() {
		return msgCode;
	}

	public byte getMsgTypeCode() {
		return msgTypeCode;
	}

	/**
	 * Returns false if framing or decryption fails, and otherwise whatever handlePayload()
	 * returns. unwrapPacket must run before decrypt because it sets the frameMarker that decrypt
	 * checks.
	 */
	public boolean receive(byte[] packet) {

		byte[] encrypted = unwrapPacket(packet);

		if(encrypted == null) {
			return false;
		}

		byte[] plain = decrypt(encrypted);

		if (plain == null) {
			return false;
		}

		parseHeader(plain);

		return handlePayload(plain);
	}

	public void setMsgCode(byte code) {
		msgCode = code;
	}

	public void setMsgTypeCode(byte code) {
		msgTypeCode = code;
	}
}
