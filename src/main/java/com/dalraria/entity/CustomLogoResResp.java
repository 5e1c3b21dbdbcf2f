/*
 * Carries a logo resource's key name, client name, URL and MD5 digest. All four are set only
 * through the constructor, and the shown code reads them back only through toString.
 */
package com.dalraria.entity;

public class CustomLogoResResp {
    private String keyName;
    private String clientName;
    private String url;
    private String md5;

    public CustomLogoResResp(String keyName, String clientName, String url, String md5) {
        this.keyName = keyName;
        this.clientName = clientName;
        this.url = url;
        this.md5 = md5;
    }

    @Override
    public String toString() {
        return "CustomLogoResResp{" +
                "keyName='" + keyName + '\'' +
                ", clientName='" + clientName + '\'' +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                '}';
    }
}
