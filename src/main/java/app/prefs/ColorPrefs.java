/*
 * Stores three makeup color choices (skin, makeup and glitter) as hex strings in the
 * MakeupBrushStore instance it inherits, each with its own "has_set" flag. Each getter returns a
 * fixed default hex when nothing is stored. The flag lets callers tell that default apart from a
 * user's pick. Setting a color does not set its flag, so callers must call the matching mark
 * method themselves.
 */
package app.prefs;

/**
 * Accessors for makeup color selections stored via MakeupBrushStore.
 */
public class ColorPrefs extends MakeupBrushStore {

    public static String getSkinColor() {
        return readString("SKIN_COLOR", "#86512f");
    }

    public static void markSkinColorSet() {
        writeBoolean("has_set_skin_color", true);
    }

    public static boolean hasSkinColorSet() {
        return readBoolean("has_set_skin_color", false);
    }

    public static void setSkinColor(String hexColor) {
        writeString("SKIN_COLOR", hexColor);
    }

    public static String getMakeupColor() {
        return readString("MAKEUP_COLOR", "#fb526d");
    }

    public static void setMakeupColor(String hexColor) {
        writeString("MAKEUP_COLOR", hexColor);
    }

    public static void markMakeupColorSet() {
        writeBoolean("has_set_makeup_color", true);
    }

    public static boolean hasMakeupColorSet() {
        return readBoolean("has_set_makeup_color", false);
    }

    public static void setGlitterColor(String hexColor) {
        writeString("GLITTER_COLOR", hexColor);
    }

    public static String getGlitterColor() {
        return readString("GLITTER_COLOR", "#b2b6bc");
    }

    public static void markGlitterColorSet() {
        writeBoolean("has_set_glitter_color", true);
    }

    public static boolean hasGlitterColorSet() {
        return readBoolean("has_set_glitter_color", false);
    }
}
