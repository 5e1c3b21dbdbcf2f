/*
 * Polls a heartbeat URL in an endless loop and turns each reply into Handler messages for the
 * service. Each poll sends a POST carrying the stored token and the device serial, then sleeps
 * heartInterval seconds before the next poll. A 200 reply can ask for a diagnosis run through a
 * header, and its JSON body can hold actions that become disconnect or reconnect messages with a
 * locale-chosen reason. A non-200 reply whose body code is 401 becomes a token message unless the
 * static disable401 flag is set. The loop ends when the thread is interrupted during its sleep.
 */
package com.dalraria.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalraria.R;
import com.dalraria.enums.MessageValue;
import com.dalraria.interfaces.DoWithLogResult;
import com.dalraria.service.ServiceCallback;
import com.dalraria.util.DeviceUtil;
import com.dalraria.util.DiagnosisUtil;
import com.dalraria.util.LogUtil;
import com.dalraria.util.PreferenceUtil;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HeartBeatRunable implements Runnable {

    private final ServiceCallback serviceCallback;
    private final Context context;
    private final String heartUrl;
    private final int heartInterval;
    /**
     * Read once in the constructor, so a token stored later is not seen until a new instance is
     * built.
     */
    private final String token;
    /**
     * Static and volatile so that setDisable401 on any thread affects the running loop; run clears
     * it at start, so a value set before the thread starts does not carry over.
     */
    private static volatile boolean disable401 = false;
    public HeartBeatRunable(ServiceCallback serviceCallback,Context context) {
        this.serviceCallback = serviceCallback;
        heartUrl = serviceCallback.getHeartUrl();
        heartInterval = serviceCallback.getHeartInterval();
        this.context = context;
        token= PreferenceUtil.getValue("TOKEN","");
    }

    @Override
    public void run() {
        disable401 = false;
        String result = "";
        // One client and one request are reused for every poll; the connection manager is shut
        // down only on the interrupt exit below.
        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(heartUrl);
        request.addHeader("X-LW-AUTH-HEADER",token);
        request.addHeader("sn", DeviceUtil.getSn(context));
        // Any IOException or JSON error in a poll is logged, and the loop still sleeps and tries
        // again.
        while (true) {
            try {
                HttpResponse response = client.execute(request);
                int code = response.getStatusLine().getStatusCode();
                HttpEntity entity = response.getEntity();
                if(code==200){
                    // Only the exact header value "true" starts a diagnosis, and the break stops
                    // at the first match, so at most one diagnosis runs per poll. Token problems
                    // found during diagnosis are reported with the same messages a 401 reply would
                    // send.
                    Header[] headers = response.getHeaders("orch-logfile");
                    for(Header header : headers){
                        String value = header.getValue();
                        if("true".equals(value)){
                            LogUtil.i(context.getString(R.string.rec_orch_diag));
                            DiagnosisUtil.doDiagnosis(context, true, false, new DoWithLogResult() {
                                @Override
                                public void doCreateChangePassDlg() {
                                    sendMessage(MessageValue.INVALID_TOKEN_CHANGE_PASSWORD);

                                }

                                @Override
                                public void doLogoutForTokenInvalid() {
                                    sendMessage(MessageValue.INVALID_TOKEN);

                                }
                            });
                            break;
                        }
                    }

                    // result keeps the body text so that the JSON catch below can log it; a
                    // top-level value that is not an object throws ClassCastException there.
                    result = EntityUtils.toString(entity, "UTF-8");
                    JSONObject jsonObj = (JSONObject) new JSONTokener(result).nextValue();
                    if(jsonObj.has("actionDataList")){
                        JSONArray actionDataList = jsonObj.getJSONArray("actionDataList");
                        if(actionDataList.length()>0){
                            LogUtil.d("heartbeat content："+ result);
                            // Each item is parsed again from its string form; an item with no
                            // "action" key keeps 0 and is ignored.
                            for(int i=0;i<actionDataList.length();i++){
                                JSONObject obj = (JSONObject) new JSONTokener(actionDataList.get(i).toString()).nextValue();
                                int action = 0;
                                if(obj.has("action")){
                                    action = obj.getInt("action");
                                }
                                if(action==1||action==4){
                                    // reason_zh is the default, and any locale other than zh-CN
                                    // overrides it with reason_en when that key exists. For
                                    // example, en-US with both keys gives the English text. A key
                                    // that is present but null sets log to null, which isEmpty
                                    // treats as empty, so the generic line is logged.
                                    String log = "";
                                    if(obj.has("reason_zh")){
                                        if(!obj.isNull("reason_zh")){
                                            log = obj.getString("reason_zh");
                                        }else{
                                            log = null;
                                        }
                                    }
                                    String language = Locale.getDefault().getLanguage();
                                    String country = Locale.getDefault().getCountry();
                                    if(!("zh".equals(language)&&"CN".equals(country))){
                                        if(obj.has("reason_en")){
                                            if(!obj.isNull("reason_en")){
                                                log = obj.getString("reason_en");
                                            }else{
                                                log = null;
                                            }
                                        }
                                    }
                                    if(action==1){
                                        if(TextUtils.isEmpty(log)){
                                            LogUtil.e(context.getString(R.string.disconnect_orch_log_is_empty));
                                            sendMessage(MessageValue.HEART_BEAT_DISCONNECT);
                                        }else{
                                            LogUtil.e(log);
                                            sendMessage(MessageValue.HEART_BEAT_DISCONNECT,log);
                                        }
                                        // A disconnect stops the remaining actions in this reply,
                                        // while reconnects do not break, so several reconnect
                                        // actions send several messages.
                                        break;
                                    }
                                    if(action==4){
                                        if(TextUtils.isEmpty(log)){
                                            LogUtil.w(context.getString(R.string.reconnect_orch_log_is_empty));
                                            sendMessage(MessageValue.HEART_BEAT_RECONNECT);
                                        }else{
                                            LogUtil.w(log);
                                            sendMessage(MessageValue.HEART_BEAT_RECONNECT,log);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }else{
                    // A missing "code" key leaves 0, and nothing is sent. For a 401, a body
                    // containing "password" anywhere selects the change-password message instead
                    // of the plain invalid-token one; while disable401 is true, neither is sent,
                    // but the body is still logged.
                    result = EntityUtils.toString(response.getEntity(), "UTF-8");
                    JSONObject jsonObj = (JSONObject) new JSONTokener(result).nextValue();
                    int bodyCode = 0;
                    if(jsonObj.has("code")){
                        bodyCode = jsonObj.getInt("code");
                    }
                    if(bodyCode ==401){
                        boolean containsPassword = result.contains("password");
                        if(!disable401 && !containsPassword) {
                            sendMessage(MessageValue.INVALID_TOKEN);
                        }else if(!disable401 && containsPassword){
                            sendMessage(MessageValue.INVALID_TOKEN_CHANGE_PASSWORD);
                        }
                    }
                    LogUtil.d(result);
                }
            }catch(UnknownHostException e){
                LogUtil.d(context.getString(R.string.heartbeat_exception) + context.getString(R.string.error_3018_cannot_resolve));
            }
            catch (IOException e){
                LogUtil.d(context.getString(R.string.heartbeat_exception)+e.getMessage());
            }catch (ClassCastException | JSONException e){
                LogUtil.d(context.getString(R.string.heartbeat_exception)+result+e.getMessage());
            }
            try {
                // Seconds to milliseconds, e.g. an interval of 30 sleeps 30000 ms. An interrupt
                // here is the normal way to stop the loop.
                Thread.sleep(heartInterval*1000);
            } catch (InterruptedException e) {
                LogUtil.i(context.getString(R.string.heartbeat_exit));
                client.getConnectionManager().shutdown();
                return;
            }
        }
    }
    /**
     * Static, so it affects every instance, including a loop already running.
     */
    public static void setDisable401(boolean  value){
        disable401=value;
    }
    /**
     * Sends an empty string as the message object when there is no reason text.
     */
    private void sendMessage(MessageValue value){
        sendMessage(value,"");
    }
    /**
     * Nothing is sent if the callback or its Handler is null; the reason text travels in
     * message.obj.
     */
    private void sendMessage(MessageValue value,String log){
        if(serviceCallback!=null){
            Handler handler = serviceCallback.getHandler();
            if(handler!=null){
                Message message = new Message();
                message.what = value.getValue();
                message.obj = log;
                handler.sendMessage(message);
            }
        }
    }
}
