/*
 * Holds one authentication-method reply: content text, orchestration support flag, URL and whether
 * forgot-password is offered.
 */
package com.dalraria.entity;

public class AuthMethod {
    private String content;
    private boolean supportOrchAuth;
    private String url;
    /**
     * Defaults to true, so forgot-password stays enabled unless a setter turns it off.
     */
    private boolean enableForgetPassword = true;

    public boolean isEnableForgetPassword() {
        return enableForgetPassword;
    }

    public void setEnableForgetPassword(boolean enableForgetPassword) {
        this.enableForgetPassword = enableForgetPassword;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSupportOrchAuth() {
        return supportOrchAuth;
    }

    public void setSupportOrchAuth(boolean supportOrchAuth) {
        this.supportOrchAuth = supportOrchAuth;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // The output leaves out supportOrchAuth.
        return "AuthMethod{" +
                "content='" + content + '\'' +
                ", url='" + url + '\'' +
                ", enableForgetPassword=" + enableForgetPassword +
                '}';
    }
}
