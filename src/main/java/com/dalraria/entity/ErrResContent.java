/*
 * Pairs an error message with a flag marking that the client version is too low. The flag reads
 * false until it is set.
 */
package com.dalraria.entity;

public class ErrResContent {
    private String content;
    private boolean clientVersionLow;
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isClientVersionLow() {
        return clientVersionLow;
    }

    public void setClientVersionLow(boolean clientVersionLow) {
        this.clientVersionLow = clientVersionLow;
    }

    @Override
    public String toString() {
        return "ErrResContent{" +
                "content='" + content + '\'' +
                ", clientVersionLow=" + clientVersionLow +
                '}';
    }
}
