/*
 * Holds a device name and model, bound to the JSON keys deviceName and deviceModel.
 */
package com.weltetec.xt.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class DeviceBean {
    @JsonProperty("deviceName")
    public String deviceName;
    @JsonProperty("deviceModel")
    public String deviceModel;
}
