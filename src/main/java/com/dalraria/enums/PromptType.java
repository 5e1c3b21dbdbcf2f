/*
 * Prompt severity kinds, each tagged with a lowercase string label.
 */
package com.dalraria.enums;

public enum PromptType {
    SUCCESS("success"),
    ERROR("error"),
    WARNING("warning"),
    ;

    private String value;

    PromptType(String value) {
        this.value = value;
    }

}
