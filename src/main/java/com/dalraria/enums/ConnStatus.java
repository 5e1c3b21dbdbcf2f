/*
 * Connection states with paired integer codes; getInt and fromInt convert between the two in both
 * directions.
 */
package com.dalraria.enums;

public enum ConnStatus {
    DISCONNECTION("disconnection"),
    CONNECTION("connection"),
    CONNECTING("connecting"),
    DISCONNECTING("disconnecting"),
    ;

    private String value;

    ConnStatus(String value){
        this.value = value;
    }

    /**
     * Any state not matched earlier can only be DISCONNECTION, which yields 4377.
     */
    public int getInt(){
        return CONNECTION.equals(this) ? 4384 : CONNECTING.equals(this) ? 4385 : DISCONNECTING.equals(this) ? 4386: 4377;
    }

    /**
     * Every integer other than 4384, 4385 and 4386 falls back to DISCONNECTION, so
     * fromInt(getInt()) returns the starting constant for all four.
     */
    public static ConnStatus fromInt(int i){
        if(i == 4384){
            return CONNECTION;
        }else if(i == 4385){
            return CONNECTING;
        }else if(i == 4386){
            return DISCONNECTING;
        }
        return DISCONNECTION;
    }
}
