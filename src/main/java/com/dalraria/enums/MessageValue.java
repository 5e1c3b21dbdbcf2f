package com.dalraria.enums;

/**
 * Codes fall into two ranges: 8192 and 8194 for flow and DNS reports, and 12288 onward for token
 * and heartbeat failures.
 */
public enum MessageValue {

    /**
     * Flow statistics.
     */
    FLOWS(8192),

    /**
     * All DNS attempts failed.
     */
    ALL_DNS_FAIL(8194),

    /**
     * The token is invalid.
     */
    INVALID_TOKEN(12288),

    /**
     * The token is invalid and the password needs to be changed.
     */
    INVALID_TOKEN_CHANGE_PASSWORD(12289),

    /**
     * Heartbeat failed, disconnect.
     */
    HEART_BEAT_DISCONNECT(12293),

    /**
     * Heartbeat failed, reconnect.
     */
    HEART_BEAT_RECONNECT(12294),
    ;


    private Integer value;

    MessageValue(Integer value) {
        this.value = value;
    }

    public Integer getValue(){
        return value;
    }
}
