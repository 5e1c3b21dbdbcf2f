/*
 * Names the login stages, each paired with the lowercase string that getValue returns.
 */
package com.dalraria.enums;

public enum AuthStep {
    CUSTOMERID("customerId"),
    USER("user"),
    OAUTH2("oauth2");

    private String value;

    AuthStep(String value){
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }
}
