/*
 * Sends the app's requests to two kinds of server: the domain authorization server, which names
 * the orchestrator serving a customer, and that orchestrator, for login, SSO, version, connection,
 * filter, diagnosis upload and password flows. Every public method except applyUploadUrl and the
 * static getters runs on a new thread and reports through a callback on that thread or, for the
 * password flows, as a Message to a Handler; applyUploadUrl blocks its caller instead. All
 * requests go through send, and failureCode turns exceptions into AuthStatus values. Static
 * volatile fields carry the last login's user, recovery codes, identity provider, privacy version
 * and PKCE code length from one call to the next.
 */
package com.dalraria.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalraria.BuildConfig;
import com.dalraria.LoginActivity;
import com.dalraria.R;
import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.CustomLogoResResp;
import com.dalraria.entity.ErrResContent;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.FirstPwdRuleDto;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.enums.OAuthDigest;
import com.dalraria.interfaces.DoWithAuthResult;
import com.dalraria.interfaces.DoWithChangePassword;
import com.dalraria.interfaces.DoWithConnResult;
import com.dalraria.interfaces.DoWithDiagnosisResult;
import com.dalraria.interfaces.DoWithDisconnectResult;
import com.dalraria.interfaces.DoWithFilterResult;
import com.dalraria.interfaces.DoWithLogResult;
import com.dalraria.interfaces.DoWithPrivacyVersion;
import com.dalraria.interfaces.DoWithResetOtpResult;
import com.dalraria.interfaces.DoWithUpgradeResult;
import com.dalraria.param.ValidateUserParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every request of the app to the domain authorization server and to the orchestrator. Answers go
 * to the callers' callbacks, on a background thread, or to their Handlers.
 */
public class HttpClient {
    /**
     * Settings that point the domain authorization server (and its backup) at another base URL,
     * such as a stand-in on this machine; without them the app asks the servers BuildConfig names.
     */
    public static final String ASSIGN_SERVER_SETTING = "dalraria.assignAuthServer";
    /**
     * Both settings are read through System.getProperty each time assignServer runs, so setting
     * them later takes effect on the next lookup.
     */
    public static final String BACKUP_ASSIGN_SERVER_SETTING = "dalraria.assignAuthServer.backup";
    /**
     * Path of the orchestrator's error texts, below its root.
     */
    private static final String ERROR_RESOURCE = "api/v1/errorResource";
    /**
     * Milliseconds: 15 s to connect and 20 s of silence while reading, applied to each request in
     * send.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 20000;
    /**
     * Length of the OAuth state; the same length is used when the state is made and when the
     * redirect's state is checked.
     */
    private static final int STATE_LENGTH = 16;
    /**
     * Message what codes: postToHandler answers come as 12288, checkVerifyInfo answers as 12304.
     */
    public static final int MSG_RESET_PASSWORD = 12288;
    public static final int MSG_VERIFY_INFO = 12304;

    /**
     * Written by worker threads and read elsewhere, hence volatile; each field keeps only the
     * newest value.
     */
    private static volatile String tmpUser = "";
    private static volatile String recoveryCode = "";
    private static volatile String identityProvider = "";
    private static volatile String privacyVersion = "";
    private static volatile String privacyUpdateDate = "";
    /**
     * PKCE verifier length from the last oauth2/config, 43 until then; OuterAuthNotifyOrch gives
     * it to getOriginCode again, so it has to hold the value openBrowser used.
     */
    private static volatile int codeLength = 43;

    private final Context context;

    public HttpClient(Context context) {
        // Only the application context is kept, so the worker threads hold no activity after it
        // closes.
        this.context = context.getApplicationContext();
    }

    /** The user of the last login answer, shown in the device-binding prompt. */
    public static String getTmpUser() {
        return tmpUser;
    }

    /** The OTP recovery codes that came with the last device-binding answer. */
    public static String getRecoveryCode() {
        return recoveryCode;
    }

    /** The identity provider of the last SSO login. */
    public static String getIdentityProvider() {
        return identityProvider;
    }

    /** The date the server gave for that privacy version, or "" for another version. */
    public static String getPrivacyUpdateDate(String version) {
        // Only a version equal to the one checkVersion last received gets its date; a null version
        // gives "".
        return version != null && version.equals(privacyVersion) ? privacyUpdateDate : "";
    }

    /**
     * The login: the customer-ID step (which orchestrator, which login style), then the privacy
     * and version checks, then the user's credentials. With the CUSTOMER_UI style it stops after
     * the first step; with a code and a middle token it is the second factor of a login.
     */
    public void validateUser(final String customerId, final String password, final String username, final String authUrl,
                             final String token, final DoWithAuthResult activity, final String verificationCode,
                             final String otpMiddleToken, final boolean changePass, final LoginUIStyle uiStyle,
                             final boolean isManual, final DoWithPrivacyVersion privacy, final Map<String, String> mapParam,
                             final DoWithUpgradeResult upgrade) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The serial is read on the worker thread and sent back with every result.
                String sn = DeviceUtil.getSn(context);
                // Set before any request, so error results carry this name unless an answer's
                // accountName replaces it.
                tmpUser = username;
                String orchUrl = authUrl;
                // An empty code means a first factor, which starts with the customer-ID step; a
                // second factor keeps authUrl as given.
                if (isEmpty(verificationCode)) {
                    AuthMethod method;
                    try {
                        method = queryAuthMethod(customerId);
                    } catch (Failure f) {
                        activity.doWithAuthResult(AuthStep.CUSTOMERID, f.code, customerId, password, username, authUrl, f.content, sn);
                        return;
                    }
                    // Stored as "1" or "0" before the style check, so even a CUSTOMER_UI call
                    // records whether forgotten passwords may be reset.
                    PreferenceUtil.setValue("EnableForgetPassword", method.isEnableForgetPassword() ? "1" : "0");
                    activity.doWithChangePassword(method.isEnableForgetPassword());
                    if (uiStyle == LoginUIStyle.CUSTOMER_UI) {
                        // The text is the login type, with " ENABLE" added when password reset is
                        // allowed: type "MIXED" with reset allowed gives "MIXED ENABLE". The
                        // assigned orchestrator URL goes back in place of authUrl.
                        String style = method.getContent() + (method.isEnableForgetPassword() ? " ENABLE" : "");
                        activity.doWithAuthResult(AuthStep.CUSTOMERID, AuthStatus.CHANGE_LOGIN_UI.getValue(), customerId,
                                password, username, method.getUrl(), style, sn);
                        return;
                    }
                    boolean mixedStyle = uiStyle == LoginUIStyle.MIX_THIRD_PART_UI || uiStyle == LoginUIStyle.MIX_USER_NAME_UI;
                    // The screen's style must match the server: a mixed style needs login type
                    // "MIXED" and any other style needs another type, and a known authUrl must
                    // equal the assigned one. For example, USERNAME_ONLY_UI against "MIXED" gives
                    // false != true, a mismatch, reported as ORCH_CONFIG_CHAGNE with empty text.
                    if (mixedStyle != "MIXED".equals(method.getContent())
                            || (!isEmpty(authUrl) && !authUrl.equals(method.getUrl()))) {
                        activity.doWithAuthResult(AuthStep.CUSTOMERID, AuthStatus.ORCH_CONFIG_CHAGNE.getValue(), customerId,
                                password, username, authUrl, "", sn);
                        return;
                    }
                    orchUrl = method.getUrl();
                    // The orchestrator's error texts are loaded before any of its answers need
                    // reading.
                    OrchErrResUtil.loadRes(ERROR_RESOURCE, orchUrl, context);
                    if (uiStyle == LoginUIStyle.MIX_THIRD_PART_UI) {
                        // The SSO path ends here; the login goes on in OuterAuthNotifyOrch with
                        // the browser's redirect.
                        openBrowser(customerId, orchUrl, activity, sn);
                        return;
                    }
                }
                // The version check runs only when a privacy or upgrade callback is given;
                // SmsAuthDialog passes neither and goes straight to authenticate.
                if (privacy != null || upgrade != null) {
                    VersionInfo version;
                    try {
                        version = checkVersion(customerId, PackageUtil.getAppVersionName(context), orchUrl);
                    } catch (Failure f) {
                        // Codes from TIMEOUT to UNKNOWNERROR inclusive pass through as they are;
                        // any other code, such as an HTTP status, becomes CHECK_VERSION_FAILED.
                        int code = f.code >= AuthStatus.TIMEOUT.getValue() && f.code <= AuthStatus.UNKNOWNERROR.getValue()
                                ? f.code : AuthStatus.CHECK_VERSION_FAILED.getValue();
                        String content = isEmpty(f.content) ? context.getString(R.string.check_failed) : f.content;
                        activity.doWithAuthResult(AuthStep.USER, code, customerId, password, username, orchUrl, content, sn);
                        return;
                    }
                    String accepted = PreferenceUtil.getValue("PRIVACY_VER", "");
                    if (privacy != null && !isEmpty(version.privacyVersion)) {
                        // Nothing accepted yet, or the stored value "newest", takes the server's
                        // version silently; a different accepted version stops the login at the
                        // privacy prompt. Accepted "2" with server "3" shows the prompt; accepted
                        // "" stores "3" and goes on.
                        if (accepted.isEmpty() || "newest".equals(accepted)) {
                            PreferenceUtil.setValue("PRIVACY_VER", version.privacyVersion);
                        } else if (!accepted.equals(version.privacyVersion)) {
                            privacy.showPrivacy(version.privacyUpdateDate, version.privacyVersion, password, customerId, username);
                            return;
                        }
                    }
                    // With an upgrade callback the login always stops here; the full
                    // ValidateUserParam lets the prompt resume it later.
                    if (upgrade != null) {
                        upgrade.showDlg(version.force, version.description, version.newVersion, version.downloadUrl, isManual,
                                new ValidateUserParam(customerId, password, username, orchUrl, token, activity, sn,
                                        verificationCode, otpMiddleToken, changePass, uiStyle, isManual, mapParam));
                        return;
                    }
                }
                authenticate(orchUrl, customerId, activity, token, changePass, password, username, verificationCode,
                        otpMiddleToken, mapParam);
            }
        }).start();
    }

    /**
     * The credentials step of a login, after the upgrade prompt let it go on.
     */
    public void continueValidateUser(final String authUrl, LoginUIStyle uiStyle, final String customerId, boolean isManual,
                                     final DoWithAuthResult activity, String id, final String token, final boolean changePass,
                                     final String password, final String username, final String verificationCode,
                                     final String otpMiddleToken, final Map<String, String> mapParam) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                authenticate(authUrl, customerId, activity, token, changePass, password, username, verificationCode,
                        otpMiddleToken, mapParam);
            }
        }).start();
    }

    /**
     * Posts the credentials to the orchestrator URL itself, not a sibling; a 200 answer's whole
     * body goes to the callback as retValue with code 0.
     */
    private void authenticate(String authUrl, String customerId, DoWithAuthResult activity, String token, boolean changePass,
                              String password, String username, String verificationCode, String middleToken,
                              Map<String, String> headers) {
        String sn = DeviceUtil.getSn(context);
        try {
            JSONObject body = json("customerId", customerId, "username", username, "password", password, "sn", sn,
                    "version", PackageUtil.getAppVersionName(context), "changePass", changePass);
            if (!isEmpty(verificationCode)) {
                // The second factor goes in the same post, under the field name "valication",
                // together with the middle token.
                body.put("valication", verificationCode);
                body.put("middleToken", middleToken);
            }
            Answer answer = send(new HttpPost(authUrl), body, token, headers);
            if (answer.code != 200) {
                reportFailure(AuthStep.USER, answer, activity, customerId, password, username, authUrl, sn);
                return;
            }
            JSONObject json = parse(answer.body);
            // The server's accountName takes precedence over the typed username for later prompts.
            tmpUser = json.has("accountName") ? json.getString("accountName") : username;
            if (json.has("customLogo")) {
                // Logo errors propagate to the catch below, so they report a failure code in place
                // of the 200 result.
                saveCustomLogo(customerId, json.getJSONObject("customLogo"));
            }
            activity.doWithAuthResult(AuthStep.USER, 0, customerId, password, username, authUrl, answer.body, sn);
        } catch (IOException | JSONException | ClassCastException e) {
            LogUtil.e(context.getString(R.string.authentication_result) + e.getMessage());
            // Reported with empty text; failureCode picks the AuthStatus from the exception's
            // type.
            activity.doWithAuthResult(AuthStep.USER, failureCode(e), customerId, password, username, authUrl, "", sn);
        }
    }

    /**
     * Passes an error answer on; an answer the error texts mark as "client version too low" also
     * opens the version-low prompt.
     */
    private void reportFailure(AuthStep step, Answer answer, DoWithAuthResult activity, String customerId, String password,
                               String username, String authUrl, String sn) {
        // The error text is resolved first; the body is then read only for side data, so a body
        // that is not JSON is just logged.
        ErrResContent content = OrchErrResUtil.getOrchErrContent(answer.body, context);
        try {
            JSONObject json = parse(answer.body);
            if (json.has("accountName")) {
                tmpUser = json.getString("accountName");
            }
            if (json.has("otpRecoverCode")) {
                JSONArray codes = json.getJSONArray("otpRecoverCode");
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < codes.length(); i++) {
                    // Joins the codes as bullet lines: ["a","b"] gives "· a\n· b".
                    text.append(i == 0 ? "· " : "\n· ").append(codes.getString(i));
                }
                recoveryCode = text.toString();
            }
        } catch (JSONException | ClassCastException e) {
            LogUtil.d(answer.body);
        }
        // A version-low answer makes two callbacks, the prompt first, then the result with
        // CLIENT_VERSION_LOW in place of the HTTP status.
        if (content.isClientVersionLow()) {
            activity.doWithClientVersionLow(content.getContent());
            activity.doWithAuthResult(step, AuthStatus.CLIENT_VERSION_LOW.getValue(), customerId, password, username,
                    authUrl, content.getContent(), sn);
        } else {
            activity.doWithAuthResult(step, answer.code, customerId, password, username, authUrl, content.getContent(), sn);
        }
    }

    /**
     * Opens the browser at the identity provider with a PKCE authorization request.
     */
    private void openBrowser(String customerId, String orchUrl, DoWithAuthResult activity, String sn) {
        try {
            JSONObject body = json("customerId", customerId);
            // oauth2/config sits beside the orchestrator URL, found with sibling.
            Answer answer = send(new HttpPost(sibling(orchUrl, "oauth2/config")), body, null, null);
            if (answer.code != 200) {
                reportFailure(AuthStep.OAUTH2, answer, activity, customerId, "", "", orchUrl, sn);
                return;
            }
            JSONObject config = parse(answer.body);
            identityProvider = config.getString("identityProvider");
            codeLength = config.getInt("codeLength");
            // Lengths outside 43..128 are refused before any verifier is made, and the length is
            // reported as the text.
            if (codeLength < 43 || codeLength > 128) {
                activity.doWithAuthResult(AuthStep.OAUTH2, AuthStatus.INVALID_CODE_LENGTH.getValue(), customerId, "", "",
                        orchUrl, String.valueOf(codeLength), sn);
                return;
            }
            // OAuthUtil's cache is cleared before getOriginCode and GetRandomState are called
            // below.
            OAuthUtil.clearCache();
            // Any digest other than "plain" uses SHA256.
            OAuthDigest digest = "plain".equals(config.getString("digest")) ? OAuthDigest.PLAIN : OAuthDigest.SHA256;
            String challenge = OAuthUtil.getCodeChallenge(OAuthUtil.getOriginCode(codeLength), codeLength, digest);
            if (challenge.isEmpty()) {
                activity.doWithAuthResult(AuthStep.OAUTH2, AuthStatus.INVALID_CODE_CHALLENGE.getValue(), customerId, "", "",
                        orchUrl, "", sn);
                return;
            }
            Map<String, String> parameters = new LinkedHashMap<>();
            JSONObject given = config.getJSONObject("parameters");
            // The server's extra parameters are copied in the JSON object's iteration order and
            // kept in that order by the LinkedHashMap.
            for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                String key = keys.next();
                parameters.put(key, given.getString(key));
            }
            String url = OAuthUtil.produceAuthCodeUrl(config.getString("authorizeUrl"), config.getBoolean("pkce"),
                    challenge, OAuthUtil.GetRandomState(STATE_LENGTH), parameters);
            LoginActivity.m_ReceiveBrowserReturn = true;
            context.startActivity(OAuthUtil.startDefaultBrowser(url));
            // The result carries OPEN_BROWSER and the URL; no credentials exist on this path, so
            // those fields are "".
            activity.doWithAuthResult(AuthStep.OAUTH2, AuthStatus.OPEN_BROWSER.getValue(), customerId, "", "", orchUrl, url, sn);
        } catch (IOException | JSONException | ClassCastException e) {
            activity.doWithAuthResult(AuthStep.OAUTH2, failureCode(e), customerId, "", "", orchUrl, "", sn);
        }
    }

    /**
     * Completes an SSO login with the browser's redirect: checks its state, code or error, and
     * hands the code with the PKCE verifier to the orchestrator.
     */
    public void OuterAuthNotifyOrch(final String customerId, final String redirectUri, final DoWithAuthResult activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sn = DeviceUtil.getSn(context);
                String state = OAuthUtil.getAuthCodeOrErrFromUrl(redirectUri, "state");
                String error = OAuthUtil.getAuthCodeOrErrFromUrl(redirectUri, "error");
                String code = OAuthUtil.getAuthCodeOrErrFromUrl(redirectUri, "code");
                int status = 0;
                String content = "";
                // Checked in order, first match wins: no "state=" in the URI, a state unequal to
                // GetRandomState(16), an error parameter, then an empty code. A redirect with the
                // right state and error=access_denied gives OAUTH2_FAILED with text
                // "access_denied".
                if (!OAuthUtil.hasAuthCode(redirectUri, "state=")) {
                    status = AuthStatus.MISSING_PARAM.getValue();
                } else if (!state.equals(OAuthUtil.GetRandomState(STATE_LENGTH))) {
                    status = AuthStatus.INVALID_STATE_PARAM.getValue();
                } else if (!error.isEmpty()) {
                    status = AuthStatus.OAUTH2_FAILED.getValue();
                    String description = OAuthUtil.getAuthCodeOrErrFromUrl(redirectUri, "error_description");
                    content = description.isEmpty() ? error : error + " " + description;
                } else if (code.isEmpty()) {
                    status = AuthStatus.NO_RESULT_RETURN_BROWSER.getValue();
                }
                if (status != 0) {
                    activity.doWithAuthResult(AuthStep.OAUTH2, status, customerId, "", "", "", content, sn);
                    return;
                }
                String orchUrl = "";
                try {
                    // The orchestrator is looked up again by customer ID, since nothing from
                    // openBrowser carries its URL here.
                    orchUrl = queryAuthMethod(customerId).getUrl();
                    // getOriginCode gets the codeLength stored by openBrowser, so the verifier
                    // sent is built with the same length the challenge was.
                    JSONObject body = json("customerId", customerId, "code", code,
                            "codeVerifier", OAuthUtil.getOriginCode(codeLength), "sn", sn,
                            "version", PackageUtil.getAppVersionName(context));
                    Answer answer = send(new HttpPost(sibling(orchUrl, "oauth2/notify")), body, null, null);
                    if (answer.code != 200) {
                        reportFailure(AuthStep.OAUTH2, answer, activity, customerId, "", "", orchUrl, sn);
                        return;
                    }
                    JSONObject json = parse(answer.body);
                    String user = json.has("accountName") ? json.getString("accountName") : "";
                    tmpUser = user;
                    activity.doWithAuthResult(AuthStep.OAUTH2, 0, customerId, "", user, orchUrl, answer.body, sn);
                } catch (Failure f) {
                    // A Failure from queryAuthMethod brings its own code and text; orchUrl is
                    // still "" then.
                    activity.doWithAuthResult(AuthStep.OAUTH2, f.code, customerId, "", "", orchUrl, f.content, sn);
                } catch (IOException | JSONException | ClassCastException e) {
                    activity.doWithAuthResult(AuthStep.OAUTH2, failureCode(e), customerId, "", "", orchUrl, "", sn);
                }
            }
        }).start();
    }

    /**
     * Tells the orchestrator the user signed out; the answer is only logged.
     */
    public void logout(final String authUrl, final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = json("sn", DeviceUtil.getSn(context));
                    // Only the status code or exception message is logged; the caller gets nothing
                    // back.
                    LogUtil.d("signout " + send(new HttpPost(authUrl), body, token, null).code);
                } catch (IOException e) {
                    LogUtil.d("signout " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Asks the orchestrator for a connection; an answer that asks for the logs starts a diagnosis.
     */
    public void connectOrch(final String url, final String token, final String versionCode, final DoWithLogResult diagnosis,
                            final DoWithConnResult result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = json("version", versionCode, "sn", DeviceUtil.getSn(context));
                    Answer answer = send(new HttpPost(url), body, token, null);
                    // The orch-logfile request is honoured on any status, before the result is
                    // examined.
                    startDiagnosisIfAsked(answer, diagnosis);
                    if (answer.code != 200) {
                        // On a non-200 only the code and error text are set; every other field is
                        // null and the last flag false.
                        result.doWithConnResult(answer.code, null, null, null, null, errorContent(answer), null, null,
                                null, null, null, null, null, false);
                        return;
                    }
                    JSONObject json = parse(answer.body);
                    // Optional fields come back null when missing or JSON null, so the receiver
                    // must allow nulls; the final true marks success.
                    result.doWithConnResult(0, optInt(json, "customerId"), optString(json, "commAddr"),
                            optInt(json, "cpeId"), optInt(json, "orchId"), "", optString(json, "filterUrl"),
                            optString(json, "heartbeatUrl"), optInt(json, "heartbeatInterval"), optString(json, "env"),
                            optInt(json, "handlingCategoryVersion"), optString(json, "sn"),
                            json.optJSONArray("bakCommAddr"), true);
                } catch (IOException | JSONException | ClassCastException e) {
                    LogUtil.e("connect " + e.getMessage());
                    result.doWithConnResult(failureCode(e), null, null, null, null, "", null, null, null, null, null,
                            null, null, false);
                }
            }
        }).start();
    }

    /**
     * Downloads the filter of that version.
     */
    public void GetAndUpdateFilterConfig(final String version, final String url, final DoWithFilterResult result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The token comes from the stored TOKEN preference, not from the caller.
                    Answer answer = send(new HttpGet(url), null, PreferenceUtil.getValue("TOKEN", ""), null);
                    // The version is passed as both first and last argument; the text is the
                    // filter on 200, the error text otherwise.
                    result.doWithFilterResult(version, answer.code, answer.code == 200 ? answer.body : errorContent(answer), version);
                } catch (IOException | IllegalArgumentException e) {
                    LogUtil.e("filter " + e.getMessage());
                    result.doWithFilterResult(version, failureCode(e), "", version);
                }
            }
        }).start();
    }

    /**
     * Reports the HTTP status with "" on 200 or the error text otherwise; a failed request gives
     * failureCode with "".
     */
    public void disconnect(final String url, final int customerId, final String token, final DoWithLogResult diagnosis,
                         final DoWithDisconnectResult result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = json("customerId", customerId, "sn", DeviceUtil.getSn(context));
                    Answer answer = send(new HttpPost(url), body, token, null);
                    startDiagnosisIfAsked(answer, diagnosis);
                    result.doWithDisconnectResult(answer.code, answer.code == 200 ? "" : errorContent(answer));
                } catch (IOException e) {
                    LogUtil.e("disconnect " + e.getMessage());
                    result.doWithDisconnectResult(failureCode(e), "");
                }
            }
        }).start();
    }

    /**
     * Asks for the newest version. The answer's newer version (null when this one is newest) goes
     * to showDlg with checkSuccess true; a failed check gives checkSuccess false.
     */
    public void autoUpgrade(final String customerId, final String versionCode, final String authUrl,
                            final DoWithUpgradeResult result, final ValidateUserParam param) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                VersionInfo version;
                try {
                    version = checkVersion(customerId, versionCode, authUrl);
                } catch (Failure f) {
                    LogUtil.e(context.getString(R.string.check_failed) + " " + f.code + " " + f.content);
                    // A failed check reaches showDlg with checkSuccess false and a null version;
                    // the failure itself is only logged.
                    result.showDlg(false, "", null, "", false, param);
                    return;
                }
                result.showDlg(version.force, version.description, version.newVersion, version.downloadUrl, true, param);
            }
        }).start();
    }

    /**
     * Posts to "version" beside authUrl and fills a VersionInfo, also keeping the privacy version
     * and date for getPrivacyUpdateDate and storing the update interval and this check's time in
     * preferences. Every field is required: a missing one is a JSONException, thrown on as a
     * Failure with JSONERROR.
     */
    private VersionInfo checkVersion(String customerId, String versionCode, String authUrl) throws Failure {
        try {
            JSONObject body = json("customerId", customerId, "version", versionCode, "platform", "android");
            Answer answer = send(new HttpPost(sibling(authUrl, "version")), body, null, null);
            if (answer.code != 200) {
                throw new Failure(answer.code, errorContent(answer));
            }
            JSONObject json = parse(answer.body);
            VersionInfo info = new VersionInfo();
            String newest = json.getString("newestVersion");
            // newVersion stays null unless the server's is strictly newer: "5.6.18" against
            // "5.6.9" is newer, since 18 > 9.
            info.newVersion = compareVersions(newest, versionCode) > 0 ? newest : null;
            info.force = json.getBoolean("forceUpgrade");
            info.description = json.getString("description");
            info.downloadUrl = json.getString("downloadUrl");
            info.privacyVersion = json.getString("privacyVersion");
            info.privacyUpdateDate = json.getString("privacyUpdateDate");
            privacyVersion = info.privacyVersion;
            privacyUpdateDate = info.privacyUpdateDate;
            PreferenceUtil.setValue("UPDATE_INTERVAL", String.valueOf(json.getInt("updateInterval")));
            PreferenceUtil.setValue("LAST_TIME_STAMP", String.valueOf(System.currentTimeMillis()));
            return info;
        } catch (IOException | JSONException | ClassCastException e) {
            throw new Failure(failureCode(e), "");
        }
    }

    /**
     * Uploads the diagnosis zip to the URL the orchestrator gives for it; waits for the answer.
     */
    public boolean applyUploadUrl(String url, String token, String customerId, int cpeId, String fileName, long fileSize,
                                  String filePath, boolean isMobileUpload, DoWithDiagnosisResult result) {
        // Two requests: the orchestrator gives an upload URL, then the zip is PUT there with the
        // same token.
        try {
            JSONObject body = json("customerId", customerId, "cpeId", cpeId, "fileName", fileName,
                    "fileSize", fileSize, "mobile", isMobileUpload);
            Answer answer = send(new HttpPost(url), body, token, null);
            if (answer.code != 200) {
                String content = errorContent(answer);
                LogUtil.e("log upload url " + answer.code + " " + content);
                // A 401 in the error text goes one of two ways: a text also holding "password"
                // asks for the change-password dialog, any other logs out.
                if (result != null && content.contains("401")) {
                    if (content.contains("password")) {
                        result.doCreateChangePassDlg();
                    } else {
                        result.doLogoutForTokenInvalid();
                    }
                }
                return false;
            }
            HttpPut put = new HttpPut(parse(answer.body).getString("uploadUrl"));
            put.setEntity(new FileEntity(new File(filePath), "application/zip"));
            int code = send(put, null, token, null).code;
            LogUtil.i("log upload " + code);
            // Any 2xx counts as uploaded, e.g. 201 or 204; only then is DIAGNOSIS_FAIL reset to
            // "0".
            if (code / 100 != 2) {
                return false;
            }
            PreferenceUtil.setValue("DIAGNOSIS_FAIL", "0");
            return true;
        } catch (IOException | JSONException | ClassCastException | IllegalArgumentException e) {
            LogUtil.e("log upload " + e.getMessage());
            return false;
        }
    }

    /**
     * The first step of a forgotten password: the server tells how the user can get a code and
     * which rules a new password follows. Answers come as message 12304.
     */
    public void checkVerifyInfo(final String customerId, final String username, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                try {
                    // The forgetpassword address sits beside the customer's orchestrator URL; it
                    // goes on as "url", so the later calls add /code and /reset to it.
                    String url = sibling(queryAuthMethod(customerId).getUrl(), "forgetpassword");
                    JSONObject body = json("customerId", customerId, "username", username);
                    Answer answer = send(new HttpPost(url + "/check"), body, null, null);
                    data.putInt("code", answer.code);
                    if (answer.code != 200) {
                        data.putString("content", errorContent(answer));
                    } else {
                        JSONObject json = parse(answer.body);
                        data.putString("url", url);
                        data.putString("customerId", customerId);
                        data.putString("username", username);
                        // resetPwdMethod is required; the four contact fields are null when
                        // absent.
                        data.putInt("resetPwdMethod", json.getInt("resetPwdMethod"));
                        for (String key : new String[]{"phone", "mailbox", "phoneMiddleToken", "mailboxMiddleToken"}) {
                            data.putString(key, optString(json, key));
                        }
                        FirstPwdRuleArr rules = new FirstPwdRuleArr();
                        rules.setStatusCode(answer.code);
                        rules.setContent(answer.body);
                        rules.setConfirmPwdSame(optString(json, "confirmPwdSame"));
                        ArrayList<FirstPwdRuleDto> list = new ArrayList<>();
                        JSONArray array = json.optJSONArray("pwdRule");
                        // A missing pwdRule array gives an empty list.
                        for (int i = 0; array != null && i < array.length(); i++) {
                            JSONObject rule = array.getJSONObject(i);
                            list.add(new FirstPwdRuleDto(rule.getString("pwdRegularStr"), rule.getString("clientName")));
                        }
                        rules.setRuleArr(list);
                        data.putSerializable("pwdRule", rules);
                    }
                } catch (Failure f) {
                    data.putInt("code", f.code);
                    data.putString("content", f.content);
                } catch (IOException | JSONException | ClassCastException e) {
                    // These failures leave "content" unset.
                    data.putInt("code", failureCode(e));
                }
                // One message goes out in every case.
                sendMessage(handler, MSG_VERIFY_INFO, data);
            }
        }).start();
    }

    /**
     * Has a password-reset code sent to the phone or the mailbox. Answers come as message 12288;
     * with withType they carry the type SEND_SMS and the channel.
     */
    public void resetPassCheckUser(String url, String customerId, String username, String target, boolean isPhone,
                                   String middleToken, Handler handler, boolean withType) {
        // The Bundle is begun here on the caller's thread and completed by the worker in
        // postToHandler.
        Bundle data = new Bundle();
        if (withType) {
            data.putString("type", "SEND_SMS");
            data.putBoolean("isPhone", isPhone);
        }
        // "/code" is added to the forgetpassword address from checkVerifyInfo.
        postToHandler(url + "/code", json("customerId", customerId, "username", username, "target", target,
                "isPhone", isPhone, "middleToken", middleToken), data, handler);
    }

    /**
     * Sets the new password with the code the user received. Answers come as message 12288 of
     * type RESET_PASSWORD.
     */
    public void resetPassword(String url, String target, boolean isPhone, String customerId, String username,
                              String password, String code, String middleToken, int times, Handler handler) {
        Bundle data = new Bundle();
        data.putString("type", "RESET_PASSWORD");
        data.putBoolean("isPhone", isPhone);
        // "times" goes to the server as given.
        postToHandler(url + "/reset", json("customerId", customerId, "username", username, "password", password,
                "code", code, "middleToken", middleToken, "target", target, "isPhone", isPhone, "times", times),
                data, handler);
    }

    /**
     * Posts the request and sends its status code and error text, added to data, to the handler
     * as message 12288.
     */
    private void postToHandler(final String url, final JSONObject body, final Bundle data, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Answer answer = send(new HttpPost(url), body, null, null);
                    data.putInt("code", answer.code);
                    // Error text only for a non-200; a 200 gives "".
                    data.putString("content", answer.code == 200 ? "" : errorContent(answer));
                } catch (IOException | IllegalArgumentException e) {
                    // IllegalArgumentException covers an unparsable URL; "content" is left unset
                    // then.
                    data.putInt("code", failureCode(e));
                }
                sendMessage(handler, MSG_RESET_PASSWORD, data);
            }
        }).start();
    }

    /**
     * Posts the old and new password with the session token; showResult gets the status with "" on
     * 200 or the error text, or failureCode with "".
     */
    public void changePassword(final String url, final String oldPassword, final String newPassword, final String token,
                               final DoWithChangePassword result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = json("oldPassword", oldPassword, "newPassword", newPassword);
                    Answer answer = send(new HttpPost(url), body, token, null);
                    result.showResult(answer.code, answer.code == 200 ? "" : errorContent(answer));
                } catch (IOException e) {
                    result.showResult(failureCode(e), "");
                }
            }
        }).start();
    }

    /**
     * Resets the OTP key with a recovery code; a success carries the new key and middle token.
     */
    public void resetOtp(final String url, final String middleToken, final String customerId, final String code,
                         final DoWithResetOtpResult result) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = json("customerId", customerId, "middleToken", middleToken,
                            "recoveryCode", code, "sn", DeviceUtil.getSn(context));
                    Answer answer = send(new HttpPost(url), body, null, null);
                    if (answer.code != 200) {
                        result.afterReset(answer.code, errorContent(answer), "", "", "");
                        return;
                    }
                    JSONObject json = parse(answer.body);
                    // All three fields are required on success; a missing one reports JSONERROR
                    // through the catch.
                    result.afterReset(200, "", json.getString("otpMiddleToken"), json.getString("accountName"),
                            json.getString("otpKey"));
                } catch (IOException | JSONException | ClassCastException e) {
                    result.afterReset(failureCode(e), "", "", "", "");
                }
            }
        }).start();
    }

    /**
     * Asks the domain authorization server, then its backup, which orchestrator serves the
     * customer and how its users log in.
     */
    private AuthMethod queryAuthMethod(String customerId) throws Failure {
        // Tries the main server, then the backup; only an I/O failure moves on. A non-200 or bad
        // JSON throws at once, so the backup is asked only when the first could not be reached.
        // Main timing out and backup answering 200 returns the backup's method; both unreachable
        // throws the last I/O Failure.
        Failure failure = null;
        for (String server : new String[]{assignServer(ASSIGN_SERVER_SETTING, BuildConfig.ASSIGN_AUTH_ORCH_URL),
                assignServer(BACKUP_ASSIGN_SERVER_SETTING, BuildConfig.BACKUP_ASSIGN_AUTH_ORCH_URL)}) {
            try {
                Answer answer = send(new HttpGet(server + "/api/v1/assign?customerId="
                        + URLEncoder.encode(customerId, "UTF-8")), null, null, null);
                if (answer.code != 200) {
                    throw new Failure(answer.code, errorContent(answer));
                }
                JSONObject json = parse(answer.body);
                AuthMethod method = new AuthMethod();
                method.setContent(json.getString("loginType"));
                method.setUrl(json.getString("orchUrl"));
                method.setEnableForgetPassword(json.getBoolean("enableForgetPassword"));
                LogUtil.d(method.toString());
                return method;
            } catch (IOException e) {
                failure = new Failure(failureCode(e), "");
            } catch (JSONException | ClassCastException e) {
                throw new Failure(AuthStatus.JSONERROR.getValue(), "");
            }
        }
        throw failure;
    }

    private static String assignServer(String setting, String host) {
        return System.getProperty(setting, "https://" + host);
    }

    /**
     * Saves the logo the orchestrator names where the main screen reads it, unless it is there
     * already.
     */
    private void saveCustomLogo(String customerId, JSONObject logo) throws JSONException, IOException {
        CustomLogoResResp resp = new CustomLogoResResp(logo.getString("keyName"), logo.getString("clientName"),
                logo.getString("url"), logo.getString("md5"));
        LogUtil.d(resp.toString());
        File dir = new File(context.getExternalFilesDir("CustomResource"), customerId + "/pictureLogo");
        File file = new File(dir, "homeLogo.png");
        // An existing file whose MD5 equals the given one, case ignored, is kept; otherwise the
        // logo is downloaded again.
        if (file.exists() && UploadFileUtil.getFileMD5(file.getPath()).equalsIgnoreCase(logo.getString("md5"))) {
            return;
        }
        Answer answer = send(new HttpGet(logo.getString("url")), null, null, null);
        // A non-200 or a folder that cannot be made skips the write without a report.
        if (answer.code == 200 && (dir.exists() || dir.mkdirs())) {
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(answer.bytes);
            }
        }
    }

    private void startDiagnosisIfAsked(Answer answer, DoWithLogResult diagnosis) {
        // Diagnosis starts only when the server asked for it and the caller gave a callback.
        if (answer.logfile && diagnosis != null) {
            LogUtil.i(context.getString(R.string.rec_orch_diag));
            DiagnosisUtil.doDiagnosis(context, true, false, diagnosis);
        }
    }

    private static void sendMessage(Handler handler, int what, Bundle data) {
        Message message = handler.obtainMessage(what);
        message.setData(data);
        handler.sendMessage(message);
    }

    private String errorContent(Answer answer) {
        return OrchErrResUtil.getOrchErrContent(answer.body, context).getContent();
    }

    /**
     * Each call builds and shuts down its own client, so no connection is shared between requests.
     * The body is attached only to a POST; the token goes in X-LW-AUTH-HEADER, every request
     * carries the sn header, and caller headers are added last.
     */
    private Answer send(HttpRequestBase request, JSONObject body, String token, Map<String, String> headers) throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(client.getParams(), READ_TIMEOUT);
        try {
            if (body != null && request instanceof HttpPost) {
                ((HttpPost) request).setEntity(new StringEntity(body.toString(), "UTF-8"));
                request.addHeader("Content-Type", "application/json");
            }
            if (!isEmpty(token)) {
                request.addHeader("X-LW-AUTH-HEADER", token);
            }
            request.addHeader("sn", DeviceUtil.getSn(context));
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    request.addHeader(header.getKey(), header.getValue());
                }
            }
            HttpResponse response = client.execute(request);
            Answer answer = new Answer();
            answer.code = response.getStatusLine().getStatusCode();
            // A missing entity gives empty bytes and "", never null, so parse and the error lookup
            // always get a string.
            answer.bytes = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            answer.body = new String(answer.bytes, "UTF-8");
            // logfile is true if any orch-logfile header equals "true" exactly.
            for (Header header : response.getHeaders("orch-logfile")) {
                answer.logfile |= "true".equals(header.getValue());
            }
            return answer;
        } finally {
            // Runs whether or not execute threw, releasing the client's connections.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * A JSON object of the given names and values, e.g. json("customerId", id, "sn", sn).
     */
    private static JSONObject json(Object... namesAndValues) {
        // Names and values alternate; values go in as given, so ints and booleans stay JSON
        // numbers and booleans.
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // Wrapped as an unchecked exception, so json needs no throws clause.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static JSONObject parse(String body) throws JSONException {
        // nextValue returns whatever the text holds; a top-level array or string makes the cast
        // throw ClassCastException, which callers catch beside JSONException.
        return (JSONObject) new JSONTokener(body).nextValue();
    }

    /**
     * Checked in order: unknown host, then any InterruptedIOException, socket timeouts included,
     * then JSON or cast errors; anything else is CONNECTERROR.
     */
    private static int failureCode(Exception e) {
        if (e instanceof UnknownHostException) {
            return AuthStatus.UNKNOWNHOST.getValue();
        } else if (e instanceof InterruptedIOException) {
            return AuthStatus.TIMEOUT.getValue();
        } else if (e instanceof JSONException || e instanceof ClassCastException) {
            return AuthStatus.JSONERROR.getValue();
        }
        return AuthStatus.CONNECTERROR.getValue();
    }

    /**
     * The address beside the given one, e.g. ".../api/v1/auth" and "connect" give
     * ".../api/v1/connect".
     */
    private static String sibling(String url, String name) {
        return url.substring(0, url.lastIndexOf('/') + 1) + name;
    }

    private static Integer optInt(JSONObject json, String key) throws JSONException {
        // Missing and JSON null both give null; a present value that cannot be read as an int
        // throws JSONException.
        return json.has(key) && !json.isNull(key) ? json.getInt(key) : null;
    }

    private static String optString(JSONObject json, String key) throws JSONException {
        return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Compares dotted version numbers part by part: "5.10" is newer than "5.9".
     */
    private static int compareVersions(String a, String b) {
        // Missing parts count as 0, so "5.6" equals "5.6.0".
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? parseVersionPart(left[i]) : 0;
            int r = i < right.length ? parseVersionPart(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int parseVersionPart(String part) {
        // Keeps only the leading digits: "18-beta" gives 18, "rc1" gives 0.
        String digits = part.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * One response, read fully into memory: status, raw bytes for the logo file, the same bytes as
     * UTF-8 text, and whether the server asked for logs.
     */
    private static class Answer {
        int code;
        byte[] bytes;
        String body;
        boolean logfile;
    }

    private static class VersionInfo {
        boolean force;
        String newVersion;
        String description;
        String downloadUrl;
        String privacyVersion;
        String privacyUpdateDate;
    }

    /**
     * Carries a status code and display text out of queryAuthMethod and checkVersion to the
     * caller's result.
     */
    private static class Failure extends Exception {
        final int code;
        final String content;

        Failure(int code, String content) {
            this.code = code;
            this.content = content;
        }
    }
}
