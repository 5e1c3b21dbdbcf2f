/*
 * Prompt kinds for password reset, each tagged with a camel-case string.
 */
package com.dalraria.enums;

public enum ResetPassPromptType {
    RESET_SUCCESS("resetSuccess"),
    SMS_lIMIT("smsLimit"),
    ;

    private String value;

    ResetPassPromptType(String value) {
        this.value = value;
    }

}
