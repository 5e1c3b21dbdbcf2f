/*
 * Kinds of network connection, each tagged with a lowercase string label.
 */
package com.dalraria.enums;

public enum NetworkType {
    WIFI("wifi"),
    MOBILE("mobile"),
    UNKNOWN("unknown"),
    NONE("none"),
    ;
    private String value;

    NetworkType(String value) {
        this.value = value;
    }
}
