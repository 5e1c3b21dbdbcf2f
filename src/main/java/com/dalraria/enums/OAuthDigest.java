/*
 * Digest methods for the OAuth flow, each returning its lowercase name from getValue.
 */
package com.dalraria.enums;

public enum OAuthDigest {
    SHA256("sha256"),
    PLAIN("plain");

    private String value;

    OAuthDigest(String value){
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }
}
