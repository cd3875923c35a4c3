/*
 * Mutable settings bag filled by chained setters, each returning this so several calls fit in one
 * expression; getters return the stored values unchanged.
 */
package com.apptimize;

public class ApptimizeOptions {
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    private String deviceName;
    /**
     * Defaults: WARNING logging, visual changes on and explicit enabling off; device name,
     * customer user id and attribute provider stay null until set.
     */
    private LogLevel logLevel = LogLevel.WARNING;
    private String customerUserId;
    private boolean explicitEnablingRequired;
    private boolean visualChangesEnabled = true;
    private AttributeProvider attributeProvider;

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public ApptimizeOptions setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
        return this;
    }

    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    /**
     * Setters do no validation; every value, null included, is stored exactly as given.
     */
    public ApptimizeOptions setExplicitEnablingRequired(boolean explicitEnablingRequired) {
        this.explicitEnablingRequired = explicitEnablingRequired;
        return this;
    }

    public boolean isVisualChangesEnabled() {
        return visualChangesEnabled;
    }

    public ApptimizeOptions setVisualChangesEnabled(boolean visualChangesEnabled) {
        this.visualChangesEnabled = visualChangesEnabled;
        return this;
    }

    public AttributeProvider getAttributeProvider() {
        return attributeProvider;
    }

    public ApptimizeOptions setAttributeProvider(AttributeProvider attributeProvider) {
        this.attributeProvider = attributeProvider;
        return this;
    }
}
