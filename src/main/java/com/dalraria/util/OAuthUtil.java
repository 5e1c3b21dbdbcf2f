/*
 * Builds an OAuth authorization-code request, with optional PKCE, and reads values back from the
 * redirect URL. getOriginCode and GetRandomState make random uppercase-alphanumeric strings, and
 * getCodeChallenge derives a challenge from the origin code. produceAuthCodeUrl fills these into a
 * parameter template, startDefaultBrowser wraps the URL in a view intent, and
 * getAuthCodeOrErrFromUrl pulls a named value out of the returned URL. The three generated values
 * sit in static fields shared by all callers, so they stay fixed across calls until clearCache
 * runs.
 */
package com.dalraria.util;

import android.content.Intent;
import android.net.Uri;

import com.dalraria.BuildConfig;
import com.dalraria.enums.OAuthDigest;

import java.security.SecureRandom;
import java.util.Map;

public class OAuthUtil {
    public static final String HOST = "redirect";
    private static String m_OriginCode;
    private static String m_CodeChallenge;
    private static String m_RandomState;

    /**
     * Empty strings fail each getter's isEmpty check, so the next call generates or derives a
     * fresh value; run this before starting a new authorization.
     */
    public static void clearCache(){
        m_OriginCode = "";
        m_CodeChallenge = "";
        m_RandomState = "";
    }

	/**
	 * Returns the cached code when its length equals nSize; otherwise it draws nSize characters
	 * from the 36-symbol alphabet with SecureRandom and caches them. A different nSize replaces
	 * the cached code, and an nSize of 0 or less gives an empty string.
	 */
	public static String getOriginCode(int nSize){
        if( m_OriginCode != null && !m_OriginCode.isEmpty() && m_OriginCode.length() == nSize){
            return m_OriginCode;
        }

        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < nSize; i++)
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(rnd.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".length())));
        m_OriginCode = sb.toString();
        return m_OriginCode;
    }

    /**
     * Works the same way as getOriginCode, but caches in its own field, so the state is generated
     * independently of the origin code.
     */
    public static String GetRandomState(int nSize) {
        if( m_RandomState != null && !m_RandomState.isEmpty() &&
                m_RandomState.length() == nSize){
            return m_RandomState;
        }

        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < nSize; i++)
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(rnd.nextInt("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".length())));
        m_RandomState = sb.toString();
        return m_RandomState;

    }

    /**
     * Returns "" when nLength exceeds 128 or the origin is empty. A cached challenge whose length
     * equals nLength is returned without looking at strOrigin. Otherwise SHA256 uses ShaUtil's
     * Base64 hash cut to nLength, and any other digest uses the origin itself.
     */
    public static String getCodeChallenge(String strOrigin, int nLength, OAuthDigest digest ){
        if( nLength > 128 || strOrigin.isEmpty() )
            return "";

        if( m_CodeChallenge != null && !m_CodeChallenge.isEmpty() &&
                m_CodeChallenge.length() == nLength){
            return m_CodeChallenge;
        }

        m_CodeChallenge = strOrigin;
        if( digest == OAuthDigest.SHA256 )
            m_CodeChallenge = ShaUtil.getSha256Base64Hash(strOrigin, nLength);

        return m_CodeChallenge;
    }

    public static String produceAuthCodeUrl(String url, boolean isPKCEAuth, String strCodeChallenge,
                                            String strState, Map<String, String> urlParameters) {

        if (url.isEmpty())
            return "";

        if (!url.endsWith("?"))
            url += "?";

        StringBuilder sb = new StringBuilder();

        // Each template entry becomes key=value&. An entry whose value is exactly the
        // %codechallenge placeholder is dropped unless isPKCEAuth is set, so non-PKCE requests
        // carry no challenge parameter.
        for (Map.Entry<String, String> entry : urlParameters.entrySet()) {
            if ("%codechallenge".equals(entry.getValue())) {
                if (isPKCEAuth) {
                    sb.append(entry.getKey());
                    sb.append("=");
                    sb.append(entry.getValue());
                    sb.append("&");
                }
            } else {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                sb.append("&");
            }
        }

        String parameterStr = sb.toString();
        // Strips the one trailing '&'. An empty map gives an empty string, and the result is then
        // just url followed by '?'.
        if (parameterStr.endsWith("&")) {
            parameterStr = parameterStr.substring(0, parameterStr.length() - 1);
        }

        String strResult;
        // Placeholders are replaced before urlEncode runs, so the inserted values are escaped too.
        // For example, ':' in the redirect scheme becomes %3A, while '=', '&' and '/' pass
        // through, so the key=value layout survives.
        if (BuildConfig.SUPPORT_APPEX) {
            strResult = parameterStr.replace("%redireuri", "com.dalraria://" + HOST);
        } else {
            strResult = parameterStr.replace("%redireuri", "com.unicloudwan://" + HOST);
        }
        if (isPKCEAuth)
            strResult = strResult.replace("%codechallenge", strCodeChallenge);
        strResult = strResult.replace("%state", strState);
        strResult = urlEncode(strResult);
        return url + strResult;

    }

    /**
     * Only builds the intent; the caller must start it. FLAG_ACTIVITY_NEW_TASK lets it be started
     * from a non-activity context.
     */
    public static Intent startDefaultBrowser(String strUrl) {
        Uri uri = Uri.parse(strUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;

    }

    public static boolean hasAuthCode(String url, String strCode){
        return url.contains(strCode);
    }

    /**
     * Skips past the first occurrence of strCodeName plus one separator character and reads up to
     * the next '&' or the end. For ?code=abc&state=X with name code, the tail is code=abc&state=X
     * and end is 8, giving substring(5, 8) = abc. code=& gives an empty string. Only %20 and %27
     * are decoded.
     */
    public static String getAuthCodeOrErrFromUrl(String url, String strCodeName)
    {
        String authcode = "";

        int index = url.indexOf(strCodeName);
        if (index != -1) {
            url = url.substring(index);
            int end = url.indexOf('&');
            if (end == -1) {
                end = url.length();
            }

            if (end > strCodeName.length() + 1) {
                authcode = url.substring(strCodeName.length() + 1, end);
            }
            authcode = authcode.replace( "%20", " ");
            authcode = authcode.replace( "%27", "'");
        }
        return authcode;
    }

    /**
     * Percent-encodes space, quote, '%' and a fixed set of reserved characters one at a time.
     * Every other character, including non-ASCII ones, is copied unchanged.
     */
    public static String urlEncode (String strURL ) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < strURL.length(); i++) {
            if (strURL.charAt(i) == ' ')
                sb.append("%20");
            else if (strURL.charAt(i) == '"')
                sb.append("%22");
            else if (strURL.charAt(i) == '%')
                sb.append("%25");
            else if (strURL.charAt(i) == ':')
                sb.append("%3A");
            else if (strURL.charAt(i) == '[')
                sb.append("%5B");
            else if (strURL.charAt(i) == ']')
                sb.append("%5D");
            else if (strURL.charAt(i) == '\\')
                sb.append("%5C");
            else if (strURL.charAt(i) == '^')
                sb.append("%5E");
            else if (strURL.charAt(i) == '{')
                sb.append("%7B");
            else if (strURL.charAt(i) == '|')
                sb.append("%7C");
            else if (strURL.charAt(i) == '}')
                sb.append("%7D");
            else
                sb.append(strURL.charAt(i));
        }

        return sb.toString();

    }
}
