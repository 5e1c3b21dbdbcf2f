package com.dalraria.entity;

/**
 * The state of the SMS verification dialog, kept so the dialog can be shown again after its
 * activity resumes.
 */
public class SMSDlgParam {
    private final String phoneNumber;
    private final String customerId;
    private final String user;
    private final String authUrl;
    private final String password;
    private final String middleToken;
    private final boolean codeSent;
    /**
     * Starts as "", so a first show sets empty text, never null.
     */
    private String code = "";
    /**
     * False at first; the dialog sets it on the close button, on cancel, and on a success or a
     * binding answer.
     */
    private boolean closedNormal;

    public SMSDlgParam(String phoneNumber, String customerId, String user, String authUrl,
                       String password, String middleToken, boolean codeSent) {
        this.phoneNumber = phoneNumber;
        this.customerId = customerId;
        this.user = user;
        this.authUrl = authUrl;
        this.password = password;
        this.middleToken = middleToken;
        this.codeSent = codeSent;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getUser() {
        return user;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public String getPassword() {
        return password;
    }

    public String getMiddleToken() {
        return middleToken;
    }

    public boolean isCodeSent() {
        return codeSent;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * True once the user closed the dialog or the verification ended it; false while it only
     * makes way for a fresh copy after the activity resumes.
     */
    public boolean isClosedNormal() {
        return closedNormal;
    }

    public void setClosedNormal(boolean closedNormal) {
        this.closedNormal = closedNormal;
    }
}
