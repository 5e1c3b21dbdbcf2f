package com.dalraria.enums;

/**
 * Each constant carries a fixed numeric message type. The value 3 is not assigned to any constant.
 */
public enum AgentMessageType {
    ENABLE_DALRARIA(0),
    DISABLE_DALRARIA(1),
    ROUTE_CONFIG(2),
    APP_WHITE_CONFIG(4),
    APP_BLACK_CONFIG(5),
    INTERFACE_IP(6),
    DNS_CONFIG(7),
    ;

    private Integer value;

    AgentMessageType(Integer value) {
        this.value = value;
    }

    /**
     * get AgentMessageType from int
     * @param i the message value
     * @return the matching type, or null if none matches
     */
    public static AgentMessageType fromInteger(Integer i){
        for (AgentMessageType agentMessageType : values()) {
            // This compares with equals, so a null argument, or a number with no constant such as
            // 3, falls through and returns null.
            if(agentMessageType.getValue().equals(i)) return agentMessageType;
        }
        return null;
    }

    public Integer getValue() {
        return value;
    }
}
