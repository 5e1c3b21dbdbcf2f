/*
 * Parses a JSON filter configuration into an IP whitelist, app whitelist and blacklist, and a
 * list-mode integer. It keeps the source text when parsing succeeds. The getters return the
 * internal lists themselves, so callers see later parses.
 */
package com.dalraria.entity;

import com.dalraria.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FilterConfig {
    private List<String> ipWhiteList = new ArrayList<>();
    private List<String> appWhiteList = new ArrayList<>();
    private List<String> appBlackList = new ArrayList<>();

    private String rawJson;
    private int appListMode;

    public FilterConfig(){}

    public List<String> getIpWhiteList() {
        return ipWhiteList;
    }

    public List<String> getAppWhiteList() {
        return appWhiteList;
    }

    public List<String> getAppBlackList() {
        return appBlackList;
    }

    public String getRawJson() {
        return rawJson;
    }

    public int getAppListMode() {
        return appListMode;
    }

    /**
     * The three lists are cleared first and filled in order, so a failure part-way leaves partial
     * lists. For example, if "blackDomainlist" is missing, both whitelists are filled and the
     * method returns false. rawJson and appListMode keep their previous values on failure. All
     * three arrays and "appListMode" are required.
     */
    public boolean parseJsonToObj(String json) {

        ipWhiteList.clear();
        appWhiteList.clear();
        appBlackList.clear();

        try {
            // A top-level value that is not an object, such as an array, raises the
            // ClassCastException caught below.
            JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();

            JSONArray ipWhite = jsonObject.getJSONArray("whiteIpSet");
            if(ipWhite.length() > 0) {
                for (int i = 0; i < ipWhite.length(); i++) {
                    // Each element is stored by its toString text, so numbers become strings.
                    ipWhiteList.add(ipWhite.get(i).toString());
                }
            }

            JSONArray appWhite = jsonObject.getJSONArray("whiteDomainlist");
            if(appWhite.length() > 0) {
                for (int i = 0; i < appWhite.length(); i++) {
                    appWhiteList.add(appWhite.get(i).toString());
                }
            }

            JSONArray appBlack = jsonObject.getJSONArray("blackDomainlist");
            if(appBlack.length() > 0) {
                for (int i = 0; i < appBlack.length(); i++) {
                    appBlackList.add(appBlack.get(i).toString());
                }
            }

            appListMode = jsonObject.getInt("appListMode");
            // Set only after every field has parsed, so it always matches the current successful
            // parse.
            rawJson = json;
            return true;
        }catch (JSONException | ClassCastException typeEx) {
            LogUtil.e(typeEx.getMessage() + json);
        }

        return false;
    }
}
