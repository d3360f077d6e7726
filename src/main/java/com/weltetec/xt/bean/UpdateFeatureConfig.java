/*
 * Groups UpdateFeature lists into high, medium and low device tiers; each list is null until it is
 * set.
 */
package com.weltetec.xt.bean;

import java.util.List;

public class UpdateFeatureConfig {
    public List<UpdateFeature> highDeviceFeatures;
    public List<UpdateFeature> mediumDeviceFeatures;
    public List<UpdateFeature> lowDeviceFeatures;
}
