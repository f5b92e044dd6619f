/*
 * Builds and reads the fixed 110-byte RAC header that sits in front of every message body.
 * compose() fills the header from the message code, type and body length passed to the
 * constructor, plus keys and return data pulled from the shared SessionInfo and ServerConfig.
 * parse() reads the same fixed offsets back into the fields and stores the received return data in
 * the session, so a later compose() can send it back. Use the one-argument constructor only before
 * parse(), because compose() and getBodyLength() need bodyLengthBytes to be set.
 */
package com.lge.octopus.tentacles.lte.relay.message;

import android.content.Context;

import com.lge.octopus.tentacles.lte.session.ServerConfig;
import com.lge.octopus.tentacles.lte.session.SessionInfo;
import com.lge.octopus.tentacles.lte.util.ByteUtil;

import lib.media.common.AppLogger;

import java.util.Arrays;

public class RacHeader {
	private static final String TAG = "c";

	/**
	 * Shared session for this context; it supplies the source and destination session keys and
	 * holds return data between parse() and compose().
	 */
	private SessionInfo session;

	/**
	 * Defaults of 1 are what compose() writes for version and sub code unless parse() has
	 * overwritten them.
	 */
	private byte version = (byte) 0x01;
	private byte msgCode;
	private byte subCode = (byte) 0x01;
	private byte msgTypeCode;
	private byte[] appKey;
	private byte[] srcSessionKey;
	private byte[] destSessionKey;
	private byte[] reservationTime;
	private byte[] returnData;

	/**
	 * Set only by the four-argument constructor or by parse(); compose() copies it whole to offset
	 * 106.
	 */
	private byte[] bodyLengthBytes;

	public RacHeader(Context context) {
		this.session = SessionInfo.getInstance(context);
	}

	public RacHeader(Context context, byte msgCode, byte msgTypeCode,
			int bodyLength) {
		this(context);

		this.msgCode = msgCode;
		this.msgTypeCode = msgTypeCode;

		// Converted once here, so compose() and getBodyLength() both read the same stored bytes.
		this.bodyLengthBytes = ByteUtil.toBytes(bodyLength);
	}

	/**
	 * For the listed codes the destination field is left as 18 zero bytes. Any other code, such as
	 * 3 or 7, copies the secondary connection's session key. The case labels are decimal, so 90
	 * and 98 are the table keys 0x5A and 0x62.
	 */
	private boolean isDestinationInfoNecessary(byte msgCode) {
		boolean value = true;

		switch (msgCode) {
		case 2:
		case 4:
		case 1:
		case 98:
		case 5:
		case 12:
		case 90:
			value = false;
			break;
		default:
			break;
		}

		AppLogger.d(TAG, "[isDestinationInfoNecessary] value = " + value);

		return value;
	}

	/**
	 * Only codes 4, 5, 8, 9 and 13 copy session return data into the header; all others leave that
	 * field as 20 zero bytes.
	 */
	private boolean isReturnDataNecessary(byte msgCode) {
		boolean value = false;

		switch (msgCode) {
		case 5:
		case 4:
		case 8:
		case 13:
		case 9:
			value = true;
			break;
		default:
			break;
		}

		AppLogger.d(TAG, "[isReturnDataNecessary] value = " + value);

		return value;
	}

	public byte[] compose() {

		/*
		 * RAC header, 110 bytes in total:
		 * offset 0   : 1 byte msg version
		 * offset 1   : 1 byte msg code
		 * offset 2   : 1 byte msg sub code
		 * offset 3   : 1 byte msg type code
		 * offset 4   : 32 bytes app key
		 * offset 36  : 18 bytes source session key
		 * offset 54  : 18 bytes destination session key
		 * offset 72  : 14 bytes reservation time
		 * offset 86  : 20 bytes return data
		 * offset 106 : 4 bytes body length
		 */

		byte[] header = new byte[110];

		// Each field advances the offset by its fixed width, not by the number of bytes copied. A
		// shorter value is therefore padded with the zeros of the new array, and every later field
		// stays at its documented offset.
		int offset = 0;

		header[offset] = version;
		offset++;

		header[offset] = msgCode;
		offset++;

		header[offset] = subCode;
		offset++;

		header[offset] = msgTypeCode;
		offset++;

		String key = ServerConfig.getInstance().getAppKey();
		if (null != key) {
			appKey = key.getBytes();
		} else {
			// A missing app key copies nothing, so bytes 4 to 35 stay zero.
			appKey = "".getBytes();
		}

		System.arraycopy(appKey, 0, header, offset, appKey.length);
		offset += 32;
		AppLogger.d(TAG,
				"[compose] mAppKey length = " + appKey.length);

		// add Source Session Key
		srcSessionKey = session.getPrimaryConnection().getSessionKey().getBytes();
		System.arraycopy(srcSessionKey, 0, header, offset,
				srcSessionKey.length);
		offset += 18;
		AppLogger.d(TAG,"[compose] mSrcSessionKey = "+ session.getPrimaryConnection().getSessionKey());

		// add Destination Session Key
		if (isDestinationInfoNecessary(msgCode)) {
			destSessionKey = session.getSecondaryConnection().getSessionKey().getBytes();

		} else {
			destSessionKey = "".getBytes();
		}

		System.arraycopy(destSessionKey, 0, header, offset,
				destSessionKey.length);
		offset += 18;
		// The secondary connection is read for this log even when its key was not copied.
		AppLogger.d(TAG,
				"[compose] mDestSessionKey = "
						+ session.getSecondaryConnection().getSessionKey());

		// add Reservation Time
		reservationTime = "".getBytes();
		System.arraycopy(reservationTime, 0, header, offset,
				reservationTime.length);
		offset += 14;

		// add Return Data
		if (isReturnDataNecessary(msgCode)) {
			// This is the value the most recent parse() stored, so a reply echoes what the peer
			// sent.
			returnData = session.getReturnData();
		} else {
			returnData = "".getBytes();
		}
		AppLogger.d(TAG,"[compose] mReturnData = "+ Arrays.toString(returnData));

		System.arraycopy(returnData, 0, header, offset, returnData.length);
		offset += 20;

		// Ends at byte 109. For a 57-byte body, ByteUtil.toBytes(57) fills bytes 106 to 109.
		System.arraycopy(bodyLengthBytes, 0, header, offset,
				bodyLengthBytes.length);

		return header;
	}

	public int getBodyLength() {
		// Reads the length stored by the constructor or parse(); it does not recompute anything
		// from a body.
		return ByteUtil.toInt(bodyLengthBytes);
	}

	public byte getMsgCode() {
		return msgCode;
	}

	public byte getMsgTypeCode() {
		return msgTypeCode;
	}

	/**
	 * Reads the same fixed offsets compose() writes and needs at least 110 bytes; RacPacketCodec
	 * pads its input to that size before calling. It overwrites every field, including version and
	 * sub code, and it always returns true.
	 */
	public boolean parse(byte[] header) {
		AppLogger.d(TAG, "[parse] length = " + header.length);

		int offset = 0;

		version = header[offset];
		offset++;

		msgCode = header[offset];
		offset++;

		subCode = header[offset];
		offset++;

		msgTypeCode = header[offset];
		offset++;

		AppLogger.d(TAG, "[parse] mMsgVersion = " + version + ", mMsgCode = "
				+ msgCode + ", mMsgSubCode = " + subCode + ", mMsgTypeCode = "
				+ msgTypeCode);

		appKey = new byte[32];
		System.arraycopy(header, offset, appKey, 0, 32);
		offset += 32;
		AppLogger.d(TAG, "[parse] mAppKey length = " + appKey.length);

		srcSessionKey = new byte[18];
		System.arraycopy(header, offset, srcSessionKey, 0,
				18);
		offset += 18;
		AppLogger.d(TAG,"[parse] mSrcSessionKey = "+ new String(srcSessionKey, 0, srcSessionKey.length));

		destSessionKey = new byte[18];
		System.arraycopy(header, offset, destSessionKey, 0,
				18);
		offset += 18;
		AppLogger.d(TAG,"[parse] mDestSessionKey = "+ new String(destSessionKey, 0, destSessionKey.length));

		reservationTime = new byte[14];
		System.arraycopy(header, offset, reservationTime, 0,
				14);
		offset += 14;
		AppLogger.d(TAG,
				"[parse] mReservationTime = "
						+ new String(reservationTime, 0, reservationTime.length));

		returnData = new byte[20];
		System.arraycopy(header, offset, returnData, 0,
				20);
		// Stored even when the field is all zeros, replacing any earlier return data in the
		// session.
		session.setReturnData(returnData);
		offset += 20;
		AppLogger.d(TAG,"[parse] mReturnData = "+ Arrays.toString(returnData));

		// The last four bytes, 106 to 109, hold the body length, which getBodyLength() decodes.
		bodyLengthBytes = new byte[4];
		System.arraycopy(header, offset, bodyLengthBytes, 0, 4);
		AppLogger.d(TAG,
				"[parse] mBodyLength = " + ByteUtil.toInt(bodyLengthBytes));

		return true;
	}

}
