/*
 * Groups NewFeature lists into separate high, medium and low device fields.
 */
package com.weltetec.xt.bean;

import java.util.List;

public class FeatureConfig {

    public List<NewFeature> highDeviceFeatures;
    public List<NewFeature> mediumDeviceFeatures;
    public List<NewFeature> lowDeviceFeatures;

}
