/*
 * Callback for version and token diagnosis checks, plus two follow-up actions.
 */
package com.dalraria.interfaces;

public interface DoWithDiagnosisResult {
    void doWithDiagnosisResult(boolean isVersionMatched, boolean isTokenMatched);

    void doCreateChangePassDlg();

    void doLogoutForTokenInvalid();
}
