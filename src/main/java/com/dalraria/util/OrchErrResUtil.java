/*
 * Turns error responses from the Orch API into display text, using a downloadable table of
 * per-code messages in English and Chinese. The table lives in three static maps keyed by error
 * code (English text, Chinese text and a client-version-low flag), plus the version string it was
 * loaded from. loadRes fills the maps from preferences or, when nothing is saved, asks the server
 * where the table is. getOrchErrContent parses an error JSON, may download a newer table, then
 * picks the message. Each successful download replaces the maps and is saved to preferences for
 * later launches.
 */
package com.dalraria.util;

import android.content.Context;
import android.text.TextUtils;

import com.dalraria.BuildConfig;
import com.dalraria.R;
import com.dalraria.entity.ErrResContent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrchErrResUtil {

    /**
     * Version of the table currently in the maps. It is null or empty until a load succeeds, and
     * it is compared with the server's errorResourceVersion to decide whether to download.
     */
    private static String version;
    private static Map<Integer, String> mapCn = new HashMap<>();
    private static Map<Integer, String> mapEn = new HashMap<>();
    private static Map<Integer, Boolean> mapVL = new HashMap<>();

    /**
     * Does nothing once the version and both text maps are filled. Otherwise saved content is
     * parsed into the maps, and the saved version is adopted only if that parse succeeds. With
     * nothing saved, the table is fetched over the network on the calling thread.
     */
    public static void loadRes(String resourceStr, String orchTenantBaseUrl, Context context){
        if( version == null ||
                version.isEmpty() ||
                mapCn.size() == 0 || mapEn.size() == 0){
            String savedVersion = PreferenceUtil.getValue("ORCH_RES_VERSION", "");
            String savedContent = PreferenceUtil.getValue("ORCH_RES_CONTENT", "");
            if( savedVersion.isEmpty() || savedContent.isEmpty() ){
                UpdateResFromOrch(resourceStr, orchTenantBaseUrl, context);
            }
            else{
                if( UpdateMemoryRes(savedContent) )
                    version = savedVersion;
            }
        }
    }

    /**
     * @Description: Get error code content from Orch API response message,
     * and save the content into dictionary.
     */
    public static ErrResContent getOrchErrContent(String orcherrContentStr, Context context) {
        ErrResContent content = new ErrResContent();
        int nErrorCode = -1;
        String errormessage = "";
        String clientmessage = "";
        String version = "";
        String url = "";
        if( orcherrContentStr == null || orcherrContentStr.isEmpty() ) {
            content.setContent(clientmessage);
            content.setClientVersionLow(false);
            return content;
        }
        try {
            // Expects an object with code, message and optional parameters. A parse or cast
            // failure is logged and leaves nErrorCode at -1 unless code was already read.
            JSONObject jsonContent = (JSONObject) new JSONTokener(orcherrContentStr).nextValue();
            nErrorCode = jsonContent.getInt("code");
            errormessage = jsonContent.getString("message");
            // org.json represents a JSON null as JSONObject.NULL, whose text is null, so this
            // check skips a null parameters value before getJSONObject is called.
            if( jsonContent.has("parameters") && !jsonContent.get("parameters").toString().equals("null")){
                JSONObject parameters = jsonContent.getJSONObject("parameters");
                if( parameters.has("errorResourceVersion") &&
                        parameters.has("errorResourceDownloadUrl") ) {
                    // A response carrying its own non-empty English and Chinese text is shown
                    // directly as the code plus the text matching the zh-CN locale, or the English
                    // text otherwise. In that case no table download is attempted.
                    if(parameters.has("message_cn") &&
                     !TextUtils.isEmpty(errormessage) &&
                     !TextUtils.isEmpty(parameters.getString("message_cn"))) {
                        String messageCn = parameters.getString("message_cn");
                        String language = Locale.getDefault().getLanguage();
                        String country = Locale.getDefault().getCountry();
                        LogUtil.d("dynamic error");
                        if ("zh".equals(language) && "CN".equals(country)) {
                            content.setContent(nErrorCode  + " " + messageCn);
                        } else {
                            content.setContent(nErrorCode  + " " + errormessage);
                        }
                        content.setClientVersionLow(false);
                        return content;
                    }
                    else {
                        LogUtil.d("static error");
                    }
                    version = parameters.getString("errorResourceVersion");
                    url = parameters.getString("errorResourceDownloadUrl");
                    // Downloads when the advertised version differs from the loaded one or either
                    // text map is empty. The download runs synchronously inside this call.
                    if (!version.equals(OrchErrResUtil.version) ||
                            mapEn == null  || mapEn.size() == 0 ||
                            mapCn == null  || mapCn.size() == 0 ) {
                        if (!url.isEmpty())
                            DownloadAndUpdateRes(parameters.toString(), context);
                    }
                }
            }
        } catch (JSONException | ClassCastException e) {
            LogUtil.e(e.getMessage()+orcherrContentStr);
        }
        // Code 1007 uses a fixed app string. Code 1999 uses the server message cut at its first
        // '.', so Busy. Retry becomes 1999 Busy. Neither code goes through the table.
        if( nErrorCode == 1007 ){
            clientmessage = context.getString(R.string.orch1007);
            content.setClientVersionLow(false);
        }
        else if( nErrorCode == 1999 ){
            clientmessage = "1999 " + errormessage;
            int index = clientmessage.indexOf('.');
            if( index != -1 )
                clientmessage = clientmessage.substring( 0, index);

            content.setClientVersionLow(false);
        }
        // Returning here keeps -1 (empty or unparsable input) and the two special codes out of
        // both the table lookup and the code prefix added below.
        if (nErrorCode == -1 || !clientmessage.isEmpty()) {
            content.setContent(clientmessage);
            return content;
        }

        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // In the zh-CN locale, a code found in the Chinese map gets the Chinese text, or the
        // English text when SUPPORT_APPEX is set and one exists. Elsewhere the English text is
        // used, falling back to the server message. The version-low flag comes from mapVL only
        // when table text is chosen.
        if ("zh".equals(language) && "CN".equals(country) && mapCn != null
                && mapCn.containsKey(nErrorCode) ) {
            if(BuildConfig.SUPPORT_APPEX) {
                if(mapEn !=null && mapEn.containsKey(nErrorCode)) {
                    clientmessage = mapEn.get(nErrorCode);
                    content.setClientVersionLow(mapVL.get(nErrorCode));
                }
            }
            else {
                clientmessage = mapCn.get(nErrorCode);
                content.setClientVersionLow(mapVL.get(nErrorCode));
            }
        } else {
            if( mapEn !=null && mapEn.containsKey(nErrorCode)){
                clientmessage = mapEn.get(nErrorCode);
                content.setClientVersionLow(mapVL.get(nErrorCode));
            }
            else {
                clientmessage = errormessage;
                content.setClientVersionLow(false);
            }
        }
        //error 1107 is shown without the leading code
        if( nErrorCode != 1107 ){
            clientmessage = nErrorCode + " " + clientmessage;
        }
        content.setContent(clientmessage);

        return content;
    }

    /**
     * Reads errorResourceVersion and errorResourceDownloadUrl from a JSON object. It returns
     * before any request when either is empty or the version is already loaded. On HTTP 200 the
     * body is parsed into the maps, and only if that succeeds is it saved and the version updated.
     */
    private static void DownloadAndUpdateRes(String orchContent, Context context) {
        String strErrVersion = "";
        String downloadUrl = "";
        HttpClient client = null;
        if( orchContent == null ) return;
        try {
            JSONObject jsonContent = (JSONObject) new JSONTokener(orchContent).nextValue();
            if (jsonContent.has("errorResourceVersion"))
                strErrVersion = jsonContent.getString("errorResourceVersion");
            if (jsonContent.has("errorResourceDownloadUrl"))
                downloadUrl = jsonContent.getString("errorResourceDownloadUrl");

            if( strErrVersion.isEmpty() ) return;
            if( downloadUrl.isEmpty() ) return;
            if( strErrVersion.equals(OrchErrResUtil.version)) return;

            HttpGet request = new HttpGet(downloadUrl);
            client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                String strContent = EntityUtils.toString(entity, "UTF-8");
                if( UpdateMemoryRes(strContent) ) {
                    SaveResToLocal( strContent, strErrVersion);
                    OrchErrResUtil.version = strErrVersion;
                }
            }
        } catch (IOException e) {
            LogUtil.e(context.getResources().getString(R.string.download_orch_res) + e.getMessage());
        } catch (JSONException | ClassCastException e) {
            LogUtil.e(context.getResources().getString(R.string.download_orch_res) + e.getMessage()+orchContent);
        } finally {
            if (client != null)
                client.getConnectionManager().shutdown();
        }
    }

    private static void SaveResToLocal(String strContent, String strErrVersion) {
        PreferenceUtil.setValue("ORCH_RES_VERSION", strErrVersion);
        PreferenceUtil.setValue("ORCH_RES_CONTENT", strContent);

    }

    /**
     * Clears all three maps, then parses an object whose values each hold error_Code,
     * clientVersionLow and error_Desc with en and cn. Entries lacking any of these fields are
     * skipped. mapVL gets every complete entry, while texts that are blank after trimming stay out
     * of the text maps. Returns false on any parse or cast failure.
     */
    private static boolean UpdateMemoryRes(String strContent) {
        if( mapCn == null )
            mapCn = new HashMap<>();
        if( mapEn == null )
            mapEn = new HashMap<>();
        if( mapVL == null )
            mapVL = new HashMap<>();

        mapCn.clear();
        mapEn.clear();
        mapVL.clear();
        try {
            JSONObject jsonContent = (JSONObject) new JSONTokener(strContent).nextValue();
            Iterator<String> keys = jsonContent.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                JSONObject singleError = jsonContent.getJSONObject(key);
                if (singleError.has("error_Code") &&
                        singleError.has("clientVersionLow") &&
                        singleError.has("error_Desc")) {

                    Integer errorCode = singleError.getInt("error_Code");
                    Boolean clientVersionLow = singleError.getBoolean("clientVersionLow");
                    mapVL.put(errorCode, clientVersionLow);
                    JSONObject errorDesc = singleError.getJSONObject("error_Desc");
                    if( errorDesc.has("en") &&
                            errorDesc.has("cn")) {

                        String strCn = errorDesc.getString("cn").trim();
                        String strEn = errorDesc.getString("en").trim();

                        if( !strEn.isEmpty() )
                            mapEn.put(errorCode, strEn);
                        if( !strCn.isEmpty() )
                            mapCn.put(errorCode, strCn);
                    }
                }
            }

        } catch (JSONException | ClassCastException e) {
            LogUtil.e(e.getMessage()+strContent);
            return false;
        }
        return true;
    }

    /**
     * Builds the resource URL from the tenant base, cut before its first /api, adding a slash if
     * needed: host/t/api/v1 with res gives host/t/res. An empty POST is sent, and a 200 body is
     * handed to DownloadAndUpdateRes as the object holding the version and download URL.
     */
    private static void UpdateResFromOrch(String resourceStr, String orchTenantBaseUrl, Context context) {
        StringBuilder resourcePathBuilder = new StringBuilder(orchTenantBaseUrl);
        int index = orchTenantBaseUrl.indexOf("/api");
        if (index != -1) {
            orchTenantBaseUrl = orchTenantBaseUrl.substring(0, index);
            resourcePathBuilder = new StringBuilder(orchTenantBaseUrl);
        }
        if (!orchTenantBaseUrl.endsWith("/")) {
            resourcePathBuilder.append("/");
        }
        resourcePathBuilder.append(resourceStr);
        String resourcePath = resourcePathBuilder.toString();
        HttpClient client = new DefaultHttpClient();

        HttpPost post = new HttpPost(resourcePath);
        try {
            post.setEntity(new StringEntity(""));
            HttpResponse response = client.execute(post);
            if( response.getStatusLine().getStatusCode() == 200){
                HttpEntity entity = response.getEntity();
                String strContent = EntityUtils.toString(entity, "UTF-8");
                DownloadAndUpdateRes(strContent, context);
            }
        } catch (IOException e) {
            LogUtil.e(context.getResources().getString(R.string.download_orch_res) + e.getMessage());
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

}
