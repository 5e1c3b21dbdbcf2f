package com.dalraria.interfaces;

/**
 * Receives a privacy-notice version and its text, split into a prefix, link text and tail.
 */
public interface DoWithPrivacyVersion {
    void showPrivacy(String version, String privacyVersion, String preStr, String llinkStr, String tailStr);
}
