/*
 * Serves as the abstract base for preset parameter payloads, which Jackson deserialises
 * polymorphically. Each subtype answers hasEffect, and instanceCopy builds a new object of the
 * same runtime class.
 */
package com.weltetec.xt.model.relight3d.preset;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.weltetec.xt.model.relight3d.preset.contents.AtmosGoboCardPresetContents;
import com.weltetec.xt.model.relight3d.preset.contents.AtmosLightPresetContents;
import com.weltetec.xt.model.relight3d.preset.contents.ColdWhiteSkinPresetContents;
import com.weltetec.xt.model.relight3d.preset.contents.DynamicAtmosLightPresetContents;
import com.weltetec.xt.model.relight3d.preset.contents.FaceAndEyeLightPresetContents;
import com.weltetec.xt.model.relight3d.preset.contents.GoboCardPresetContents;
import com.weltetec.xt.model.relight3d.preset.contents.HeadSpacePortraitLightPresetContents;
import com.weltetec.xt.model.relight3d.preset.contents.MeiTongAtmosPresetContents;
import com.weltetec.xt.model.relight3d.preset.contents.PortraitLightPresetContents;
import com.weltetec.xt.model.relight3d.preset.contents.ReflectBoardPresetContents;
import com.weltetec.xt.model.relight3d.preset.contents.RelightEmptyPresetContents;
import com.weltetec.xt.model.relight3d.preset.contents.TemperatureLightPresetContents;

/**
 * Jackson picks the subtype from the JSON property className, whose listed values match each
 * subclass's simple name; a missing or unlisted name deserialises as RelightEmptyPresetContents.
 * visible = true keeps className in the input for the chosen subtype's own deserialiser instead of
 * consuming it.
 */
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = AtmosLightPresetContents.class, name = "AtmosLightPresetContents"),
        @JsonSubTypes.Type(value = ColdWhiteSkinPresetContents.class, name = "ColdWhiteSkinPresetContents"),
        @JsonSubTypes.Type(value = DynamicAtmosLightPresetContents.class, name = "DynamicAtmosLightPresetContents"),
        @JsonSubTypes.Type(value = GoboCardPresetContents.class, name = "GoboCardPresetContents"),
        @JsonSubTypes.Type(value = PortraitLightPresetContents.class, name = "PortraitLightPresetContents"),
        @JsonSubTypes.Type(value = ReflectBoardPresetContents.class, name = "ReflectBoardPresetContents"),
        @JsonSubTypes.Type(value = TemperatureLightPresetContents.class, name = "TemperatureLightPresetContents"),
        @JsonSubTypes.Type(value = HeadSpacePortraitLightPresetContents.class, name = "HeadSpacePortraitLightPresetContents"),
        @JsonSubTypes.Type(value = MeiTongAtmosPresetContents.class, name = "MeiTongAtmosPresetContents"),
        @JsonSubTypes.Type(value = AtmosGoboCardPresetContents.class, name = "AtmosGoboCardPresetContents"),
        @JsonSubTypes.Type(value = FaceAndEyeLightPresetContents.class, name = "FaceAndEyeLightPresetContents"),
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "className", visible = true, defaultImpl = RelightEmptyPresetContents.class)
public abstract class RelightPresetContents {
    // Each subclass decides when its parameters produce a visible change.
    public abstract boolean hasEffect();

    // Reflectively calls the runtime class's no-argument constructor; this base version copies no
    // field values, so the result holds only what that constructor sets.
    public RelightPresetContents instanceCopy() {
        RelightPresetContents presetContents = null;
        try {
            presetContents = getClass().newInstance();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return presetContents;
    }
}
