/*
 * Login screen layouts numbered 1 to 4, built from integers by fromValue.
 */
package com.dalraria.enums;

public enum LoginUIStyle {

    CUSTOMER_UI(1),
    USERNAME_ONLY_UI(2),
    MIX_THIRD_PART_UI(3),
    MIX_USER_NAME_UI(4),
    ;

    private final Integer value;
    LoginUIStyle(Integer value) {
        this.value = value;
    }

    /**
     * Unknown numbers such as 0 or 7 default to CUSTOMER_UI; a null argument throws
     * NullPointerException when the switch unboxes it.
     */
    public static LoginUIStyle fromValue(Integer value) {
        switch (value) {
            case 1: return CUSTOMER_UI;
            case 2: return USERNAME_ONLY_UI;
            case 3: return MIX_THIRD_PART_UI;
            case 4: return MIX_USER_NAME_UI;
            default: return CUSTOMER_UI;
        }
    }

    public Integer getValue() {
        return value;
    }
}
