/*
 * Three loading states: in progress, succeeded or failed.
 */
package com.dalraria.enums;

public enum ProgressStatus {
    Loading,
    LoadSuccess,
    LoadFailure
}
