package com.lge.octopus.tentacles.lte.rac;

/**
 * Error codes reported by the RAC server and the connection layer.
 */

public enum ErrorCode {
    /**
     * UNKNOWN is what ErrorCodeParser returns when the error text contains none of the codes it
     * knows.
     */
    UNKNOWN,
    
    CGS_INVALID_ID_REQUESTED,
    CGS_SESSION_ALREADY_EXIST,
    
    PRF_ALREADY_EXISTED_RELATION,
    
    RAC_FAIL_TO_PS_INIT,
    RAC_ALREADY_INIT,
    RAC_SESSION_NOT_FOUND,
    RAC_RELAY_NOT_FOUND,
    RAC_IP_ADDRESS_CHANGED,
    RAC_SERVER_SHUT_DOWN,
    
    TCP_HANDSHAKING_TIMEOUT,
    UDP_CLOSE_SOCKET_TIMEOUT,
    STREAM_TIMEOUT
}
