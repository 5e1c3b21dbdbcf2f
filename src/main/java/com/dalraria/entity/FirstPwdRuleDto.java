package com.dalraria.entity;

import java.io.Serializable;

/**
 * One password rule of the server: a regular expression the whole new password must match, and
 * the text shown when it does not.
 */
public class FirstPwdRuleDto implements Serializable {
    private final String pwdRegularStr;
    private final String clientName;

    /**
     * Serializable because the rules travel in a Bundle inside FirstPwdRuleArr, so the fields must
     * stay serializable.
     */
    public FirstPwdRuleDto(String pwdRegularStr, String clientName) {
        this.pwdRegularStr = pwdRegularStr;
        this.clientName = clientName;
    }

    public String getPwdRegularStr() {
        return pwdRegularStr;
    }

    public String getClientName() {
        return clientName;
    }
}
