/*
 * Names the int codes stored in RelightPresetItem.type, from None at 0 through FaceAndEyeLight at
 * 11.
 */
package com.weltetec.xt.model.relight3d.preset;

public @interface RelightPresetType {
    int None = 0;
    int TemperatureLight = 1;
    int ColdWhiteSkin = 2;
    int ReflectBoard = 3;
    int GoboCard = 4;
    int PortraitLight = 5;
    int AtmosLight = 6;
    int DynamicAtmosLight = 7;
    int HeadSpacePortraitLight = 8;
    int MeiTongAtmos = 9;
    int AtmosGoboCard = 10;
    int FaceAndEyeLight = 11;
}
