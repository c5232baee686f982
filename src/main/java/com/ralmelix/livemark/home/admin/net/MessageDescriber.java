/*
 * Turns an SppMessage into readable multi-line text. describeMessage prints the transaction id, a
 * command label and the body size. The label comes from describeCommand, which names a few message
 * types itself and passes every other type to describeType. Each per-type helper maps known
 * subtypes to names and falls back to the raw number, and most of them then append the extra
 * value.
 */
package com.ralmelix.livemark.home.admin.net;

import com.ralmelix.admin.net.MessageTypes;
import com.ralmelix.admin.net.SppMessage;
import com.ralmelix.livemark.service.ClientInfo;

/**
 * Provides a human readable description of different types of {@link SppMessage}.
 */
public class MessageDescriber {

	/**
	 * Private constructor, because the class offers only static methods.
	 */
	private MessageDescriber() {}

	private static String describeCommand(SppMessage message) {
		int messageType = message.getMessageType();
		int subType = message.getSubtype();
		int extra = message.getExtra();

		String buff;
		// Types 21, 22, 26, 27 and 28 are named here; for example, type 26 with subtype 1 gives
		// "HTTP_CONNECT/CONNECT_TEST", which carries no extra value.
		switch (messageType) {
			case 22:
				buff = describeProxy(subType, extra);
				break;
			case 21:
				buff = "PROFILES";
				break;
			case 27:
				buff = "APP_KILL";
				break;
			case 26:
				buff = describeConnect(subType);
				break;
			case 28:
				buff = "DOWNLOAD_BLOCK";
				break;
			default:
				buff = describeType(message);
		}
		return buff;
	}

	private static String describeConnect(int subType) {
		String buff = "HTTP_CONNECT/";
		switch (subType) {
			case 1:
				buff += "CONNECT_TEST";
				break;
			default:
				buff += String.valueOf(subType);
				break;
		}
		return buff;
	}

	private static String describeProxy(int subType, int extra) {
		String buff = "PROXY/";
		switch (subType) {
			case 2:
				buff += "GET_STATUS";
				break;
			default:
				buff += String.valueOf(subType);
				break;
		}
		buff += "/";
		// The extra value is always printed as a number, so subtype 2 with extra 5 gives
		// "PROXY/GET_STATUS/5".
		switch (extra) {
			default:
				buff += String.valueOf(extra);
				break;
		}
		return buff;
	}

	public static String describeMessage(SppMessage message) {
		final String nlTab = "\n\t- ";

		// For a message of type 5, subtype 1, extra 0, transaction 7 and a 12-byte body, this
		// yields "SPPMessage (trx 7) {\n\t- CONFIG/GET/0\n\t- body:12 bytes\n}"; a null body
		// counts as 0 bytes.
		return new StringBuilder().append("SPPMessage (trx ").append(message.getTransactionId()).append(") {")
				.append(nlTab).append(describeCommand(message))

				.append(nlTab).append("body:").append(message.getBody() == null ? 0 : message.getBody().length)
				.append(" bytes")

				.append("\n}").toString();
	}

	public static String describeType(SppMessage message) {
		int messageType = message.getMessageType();
		int subType = message.getSubtype();
		int extra = message.getExtra();

		String buff;
		switch (messageType) {
			case MessageTypes.MSG_ADMIN:
				buff = describeAck(message);
				break;
			case MessageTypes.MSG_ERROR:
				buff = describeError(subType, extra);
				break;
			case 3:
				buff = describeGestalt(subType, extra);
				break;
			case 5:
				buff = describeConfig(subType, extra);
				break;
			case 258:
				buff = describeNotify(subType, extra);
				break;
			case 2:
				buff = describeStatus(subType, extra);
				break;
			case 4:
				buff = describeLicense(subType, extra);
				break;
			default:
			// Unknown types print all three numbers, so type 99, subtype 1, extra 0 gives
			// "99/1/0".
			buff = messageType + "/" + subType + "/" + extra;
		}

		return buff;
	}

	private static String describeAck(SppMessage message) {
		// Describes a copy of the message through describeCommand and wraps that label in "ACK("
		// and ")".
		return "ACK(" + describeCommand(SppMessage.copy(message)) + ")";
	}

	private static String describeError(int subType, int extra) {
		String buff = "ERROR/" + subType;
		buff += "/" + extra;

		return buff;
	}

	private static String describeGestalt(int subType, int extra) {
		String buff = "GESTALT/" + subType;
		buff += "/" + extra;
		return buff;
	}

	private static String describeConfig(int subType, int extra) {
		String buff = "CONFIG/";
		switch (subType) {
			case 1:
				buff += "GET";
				break;
			case 2:
				buff += "SET";
				break;
			default:
				buff += subType;
				break;
		}
		buff += "/" + extra;
		return buff;
	}

	private static String describeNotify(int subType, int extra) {
		String buff = "NOTIFY/";
		switch (subType) {
			case 256:
				buff += "CONNECTION_WILL_CLOSE";
				break;
			default:
				buff += subType;
		}
		buff += "/" + extra;

		return buff;
	}

	private static String describeStatus(int subType, int extra) {
		String buff = "STATUS/";
		switch (subType) {
			case 0:
				buff += "GET";
				break;
			case 1:
				buff += "SET";
				break;
			default:
				buff += subType;
		}
		buff += "/" + extra;

		return buff;
	}

	private static String describeLicense(int subType, int extra) {
		String buff = "LICENSE/";

		switch (subType) {
			case 0:
				buff += "GET_INFO";
				break;
			case 1:
				buff += "GET_STATUS";
				break;
			case 2:
				buff += "SET";
				break;
			default:
				buff += subType;
		}
		// fromCode turns the extra value into a license status, and string concatenation prints
		// that status through its toString.
		buff += "/" + ClientInfo.LicenseStatus.fromCode(extra);

		return buff;
	}

}
