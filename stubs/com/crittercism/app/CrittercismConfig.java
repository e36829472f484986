/*
 * Stand-in for the Crittercism SDK's settings (com.crittercism.app.CrittercismConfig): see
 * Crittercism.java. The stand-in does no network monitoring, so the switch is only kept.
 */
package com.crittercism.app;

public class CrittercismConfig {

    private boolean serviceMonitoringEnabled = true;

    public final void setServiceMonitoringEnabled(boolean enabled) {
        serviceMonitoringEnabled = enabled;
    }
}
