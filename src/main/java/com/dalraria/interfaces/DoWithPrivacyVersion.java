package com.dalraria.interfaces;

/**
 * Shows an updated privacy notice: its update date and version, plus the login details to go on
 * with once it is accepted.
 */
public interface DoWithPrivacyVersion {
    void showPrivacy(String lastUpdateTime, String version, String password, String customerId, String user);
}
