/*
 * Produces the outgoing payload for one message code and interprets incoming JSON bodies for that
 * code. Each instance is bound to the code given at construction. getPayload() builds address,
 * secret-key or relay INIT text from the shared SessionInfo. handleResponse() parses replies and
 * writes relay endpoints, peer details or error codes back into that same session, for later
 * messages to use.
 */
package com.lge.octopus.tentacles.lte.relay.message;

import android.content.Context;

import com.lge.octopus.tentacles.lte.session.SessionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class RacPayloadBuilder {
	private SessionInfo session;

	private byte messageCode;

	public RacPayloadBuilder(Context context, byte code) {
		this.messageCode = code;

		this.session = SessionInfo.getInstance(context);
	}

	/**
	 * Returns null if JSON building throws, which RacPacketCodec treats as an empty payload.
	 */
	private String buildAddressJson() {

		JSONObject addr = new JSONObject();
		try {
			addr.put("privateIp", session.getPrimaryConnection().getPrivateIp());
			addr.put("privatePort", session.getPrimaryConnection().getPrivatePort());

		} catch (JSONException e) {
			return null;
		}

		return addr.toString();
	}

	private String buildSecretKeyJson() {
		JSONObject sk = new JSONObject();
		try {
			sk.put("secretkey", session.getPrimaryConnection().getSecretKey());

		} catch (JSONException e) {
			return null;
		}
		return sk.toString();
	}

	/**
	 * Plain space-separated text rather than JSON. With relay id 7 it reads "INIT 7 " followed by
	 * the primary session key and " RELAY".
	 */
	private String buildInitString(int relayId) {

		StringBuffer sb = new StringBuffer();
		sb.append("INIT");
		sb.append(" ").append(relayId).append(" ");
		sb.append(session.getPrimaryConnection().getSessionKey()).append(" ")
				.append("RELAY");

		return sb.toString();
	}

	/**
	 * Returns true only when errorCode could not be read; in that case nothing is stored.
	 */
	private boolean parseErrorCode(String json) {
		boolean unhandled = true;

		try {
			JSONObject res = new JSONObject(json);

			int code = res.getInt("errorCode");
			session.setErrorCode(code);

			unhandled = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return unhandled;
	}

	/**
	 * stores the TCP relay server info
	 * 
	 * @param json
	 * @return true for notifying unhandled case to upper layer
	 */
	private boolean parseRelayInfo(String json) {
		boolean unhandled = true;

		try {
			JSONObject rs = new JSONObject(json);
			// Values are stored one at a time, so if a later key is missing, the earlier ones are
			// already written to the session while the method still reports failure.
			session.setTcpRsIp(rs.getString("rsIp"));
			session.setTcpRsPort(rs.getInt("rsPort"));

			session.setTcpRelayId(rs.getInt("relayId"));

			unhandled = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return unhandled;
	}

	/**
	 * for P2P
	 * 
	 * @param json
	 * @return true for notifying unhandled case to upper layer
	 */
	private boolean parseDestinationInfo(String json) {

		boolean unhandled = true;

		try {
			JSONObject peer = new JSONObject(json);

			// The secondary connection updated here is the one RacHeader uses for the destination
			// session key.
			session.getSecondaryConnection().setIp(
					peer.getString("destinationIp"));

			session.getSecondaryConnection().setPort(
					peer.getInt("destinationPort"));

			session.getSecondaryConnection().setSessionKey(
					peer.getString("destinationSessionKey"));

			unhandled = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return unhandled;
	}

	/**
	 * stores the UDP relay server info
	 * 
	 * @param json
	 * @return true for notifying unhandled case to upper layer
	 */
	private boolean parseRelaySetup(String json) {
		boolean unhandled = true;

		try {
			JSONObject rs = new JSONObject(json);
			session.setUdpRsIp(rs.getString("rsIp"));
			session.setUdpRsPort(rs.getInt("rsPort"));
			session.setUdpRelayId(rs.getInt("relayId"));

			unhandled = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return unhandled;
	}

	/**
	 * Codes not listed return "". The JSON builders return null when they fail.
	 */
	public String getPayload() {
		String json = "";
		switch (messageCode) {
		case 1:
		case 2:
			json = buildAddressJson();
			break;
		case 3:
			json = buildSecretKeyJson();
			break;
		case 11:
			json = buildInitString(session.getTcpRelayId());
			break;
		case 15:
			json = buildInitString(session.getUdpRelayId());
			break;
		}

		return json;
	}

	/**
	 * Codes without a handler count as handled and return true. For handled codes, the result is
	 * the negated unhandled flag: code 99 with {"errorCode":3} stores 3 and returns true, while a
	 * missing key returns false.
	 */
	public boolean handleResponse(String json) {
		boolean unhandled = false;

		switch (messageCode) {
		case 7:
			unhandled = parseDestinationInfo(json);
			break;
		case 10:
			unhandled = parseRelayInfo(json);
			break;
		case 14:
			unhandled = parseRelaySetup(json);
			break;
		case 99:
			unhandled = parseErrorCode(json);
			break;
		}

		return !unhandled;
	}
}
