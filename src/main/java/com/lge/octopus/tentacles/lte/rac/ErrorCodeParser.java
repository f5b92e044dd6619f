/*
 * Maps an error text to an ErrorCode by substring search: named server and transport codes are
 * tried first in a fixed order, then numeric RAC codes, and anything unmatched becomes UNKNOWN.
 */
package com.lge.octopus.tentacles.lte.rac;

public class ErrorCodeParser {
    public static ErrorCode parse(String error) {
        ErrorCode code = ErrorCode.UNKNOWN;

        // The first match wins, so a text holding both RAC.000.003 and 1202 yields
        // CGS_INVALID_ID_REQUESTED; error must be non-null, as contains() is called on it.
        if (error.contains("RAC.000.003")) {
            code = ErrorCode.CGS_INVALID_ID_REQUESTED;
        } else if (error.contains("RAC.000.005")) {
            code = ErrorCode.CGS_SESSION_ALREADY_EXIST;
        } else if (error.contains("PRF.201.101")) {
            code = ErrorCode.PRF_ALREADY_EXISTED_RELATION;
        } else if (error.contains("TCP_HANDSHAKING_TIMEOUT")) {
            code = ErrorCode.TCP_HANDSHAKING_TIMEOUT;
        } else if (error.contains("UDP_DISCONNECT")) {
            code = ErrorCode.UDP_CLOSE_SOCKET_TIMEOUT;
        } else if (error.contains("STREAM_TIMEOUT")) {
            code = ErrorCode.STREAM_TIMEOUT;
        } else if (error.contains("RAC_SERVER_SHUT_DOWN")) {
            code = ErrorCode.RAC_SERVER_SHUT_DOWN;
        } else {
            code = parseRacError(error);
        }

        return code;
    }

    /**
     * Example: "code 1203" matches none of the checks in parse() and returns RAC_RELAY_NOT_FOUND,
     * while "code 1204" returns UNKNOWN.
     */
    private static ErrorCode parseRacError(String error) {
        ErrorCode code = ErrorCode.UNKNOWN;

        // Numeric RAC codes are only checked after the named codes in parse()
        if (error.contains("1200")) {
            code = ErrorCode.RAC_FAIL_TO_PS_INIT;
        } else if (error.contains("1201")) {
            code = ErrorCode.RAC_ALREADY_INIT;
        } else if (error.contains("1202")) {
            code = ErrorCode.RAC_SESSION_NOT_FOUND;
        } else if (error.contains("1203")) {
            code = ErrorCode.RAC_RELAY_NOT_FOUND;
        } else if (error.contains("1205")) {
            code = ErrorCode.RAC_IP_ADDRESS_CHANGED;
        }

        return code;
    }
}
