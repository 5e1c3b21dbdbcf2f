/*
 * Fixed set of authentication outcome and instruction codes, each carrying an integer from 100 to
 * 117 that getValue returns.
 */
package com.dalraria.enums;

public enum AuthStatus {
    TIMEOUT(100),
    JSONERROR(101),
    CLASSCASTERROR(102),
    UNKNOWNHOST(103),
    CONNECTERROR(104),
    UNKNOWNERROR(105),
    INVALID_CODE_LENGTH(106),
    INVALID_CODE_CHALLENGE(107),
    NO_RESULT_RETURN_BROWSER(108),
    OAUTH2_FAILED(109),
    CHANGE_LOGIN_UI(110),
    OPEN_BROWSER(111),
    MISSING_PARAM(113),
    INVALID_STATE_PARAM(114),
    ORCH_CONFIG_CHAGNE(115),
    CLIENT_VERSION_LOW(116),
    CHECK_VERSION_FAILED(117),
    ;

    /**
     * Set only by the constructor, with no setter, so each constant keeps its code.
     */
    private Integer value;

    AuthStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return this.value;
    }

}
