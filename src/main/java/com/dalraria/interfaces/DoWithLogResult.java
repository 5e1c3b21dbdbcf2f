/*
 * Base diagnosis callback with an empty result handler; subclasses supply the other two methods.
 */
package com.dalraria.interfaces;

public abstract class DoWithLogResult implements DoWithDiagnosisResult {

    @Override
    public void doWithDiagnosisResult(boolean isVersionMatched, boolean isTokenMatched) {
    }
}
