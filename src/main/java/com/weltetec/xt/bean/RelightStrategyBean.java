/*
 * Plain data holder with public fields and no behavior: a resource path, single
 * StrategyTemplateBean slots for named strategies, a popular list alongside a popularEnable flag,
 * and projector settings made of a type, name, feature id, panel map and template list.
 */
package com.weltetec.xt.bean;

import java.util.List;
import java.util.Map;

public class RelightStrategyBean {
    public String resourcePath;

    public StrategyTemplateBean gradiant;
    public StrategyTemplateBean sunsetRight;
    public StrategyTemplateBean sunsetLeft;

    public StrategyTemplateBean reflector;

    public StrategyTemplateBean warm;
    public StrategyTemplateBean cold;
    public StrategyTemplateBean atmosphere;

    public boolean popularEnable;
    public List<StrategyTemplateBean> popular;

    public int projectorType;
    public String projectorName;
    public int projectorFeatureId;
    public Map<String, Object> projectorPanelMap;
    public List<StrategyTemplateBean> projector;

}
