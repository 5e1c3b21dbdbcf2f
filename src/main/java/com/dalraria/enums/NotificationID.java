/*
 * Notification identifiers; LASTMILE_DOWN carries id 100, which getValue returns.
 */
package com.dalraria.enums;

public enum NotificationID {
    //链路断开的通知
    LASTMILE_DOWN(100);


    private Integer value;

    NotificationID(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
