/*
 * Mutable holder for one login request's inputs: customer and user identity, password or token,
 * verification code and OTP token, UI style, flags, extra key-value parameters, and the
 * DoWithAuthResult callback to report back to. Every field is set through the all-argument
 * constructor and can be replaced afterwards through its setter. No setter or the constructor
 * checks its input, so any reference field may be null.
 */
package com.dalraria.param;

import com.dalraria.enums.LoginUIStyle;
import com.dalraria.interfaces.DoWithAuthResult;

import java.util.Map;

public class ValidateUserParam {

    private String customerId;
    private String password;
    private String username;
    private String authUrl;
    private String token;
    /**
     * Receiver of this request's outcome through the DoWithAuthResult methods.
     */
    private DoWithAuthResult activity;
    private String id;
    private String verificationCode;
    private String otpMiddleToken;
    private boolean changePass;
    /**
     * Login layout for this request; it may be null here, unlike the result of
     * LoginUIStyle.fromValue, which is never null.
     */
    private LoginUIStyle UIStyle;
    private boolean isManualLogin;
    /**
     * Extra request parameters; the constructor and setter store the caller's map itself, so later
     * changes the caller makes to that map show here.
     */
    private Map<String, String> mapParam;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public DoWithAuthResult getActivity() {
        return activity;
    }

    public void setActivity(DoWithAuthResult activity) {
        this.activity = activity;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getOtpMiddleToken() {
        return otpMiddleToken;
    }

    public void setOtpMiddleToken(String otpMiddleToken) {
        this.otpMiddleToken = otpMiddleToken;
    }

    public boolean isChangePass() {
        return changePass;
    }

    public void setChangePass(boolean changePass) {
        this.changePass = changePass;
    }

    public LoginUIStyle getUIStyle() {
        return UIStyle;
    }

    public void setUIStyle(LoginUIStyle UIStyle) {
        this.UIStyle = UIStyle;
    }

    public boolean isManualLogin() {
        return isManualLogin;
    }

    /**
     * Writes the isManualLogin field; the setter drops the is prefix to match the boolean getter
     * isManualLogin.
     */
    public void setManualLogin(boolean manualLogin) {
        isManualLogin = manualLogin;
    }

    public Map<String, String> getMapParam() {
        return mapParam;
    }

    public void setMapParam(Map<String, String> mapParam) {
        this.mapParam = mapParam;
    }

    /**
     * Takes all thirteen fields in declaration order; several String parameters sit side by side,
     * so swapped arguments still compile, and each one must be matched by position.
     */
    public ValidateUserParam(String customerId, String password, String username, String authUrl, String token,DoWithAuthResult activity, String id, String verificationCode,
                             String otpMiddleToken, boolean changePass, LoginUIStyle UIStyle, boolean isManualLogin, Map<String, String> mapParam) {
        this.customerId = customerId;
        this.password = password;
        this.username = username;
        this.authUrl = authUrl;
        this.token = token;
        this.activity = activity;
        this.id = id;
        this.verificationCode = verificationCode;
        this.otpMiddleToken = otpMiddleToken;
        this.changePass = changePass;
        this.UIStyle = UIStyle;
        this.isManualLogin = isManualLogin;
        this.mapParam = mapParam;
    }

    /**
     * Renders every field by concatenation; null fields appear as the text null, and activity and
     * mapParam use their own toString.
     */
    @Override
    public String toString() {
        return "ValidateUserParam{" +
                "customerId='" + customerId + '\'' +
                ", password='" + password + '\'' +
                ", username='" + username + '\'' +
                ", authUrl='" + authUrl + '\'' +
                ", token='" + token + '\'' +
                ", activity=" + activity +
                ", id='" + id + '\'' +
                ", verificationCode='" + verificationCode + '\'' +
                ", otpMiddleToken='" + otpMiddleToken + '\'' +
                ", changePass=" + changePass +
                ", UIStyle=" + UIStyle +
                ", isManualLogin=" + isManualLogin +
                ", mapParam=" + mapParam +
                '}';
    }
}
