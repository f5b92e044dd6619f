package com.lge.octopus.tentacles.lte.util;

/**
 * Length fields of the RAC frames and headers: 4 bytes, big-endian (as TcpConnection writes them).
 */
public class ByteUtil {
    public static byte[] toBytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int toInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }
}
