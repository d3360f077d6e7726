/*
 * Enumerates tutorial topics, pairing each with a human-readable tag and a lowercase, space-free
 * event key that the getters return. The setters change the single shared constant, so a replaced
 * tag or event is seen by every later reader in the process, not only by the caller.
 */
package com.weltetec.xt.enums;

public enum Tutorials {
    FACE_RETOUCH("Face Retouch", "faceretouch"),
    BEAUTIFY_FACE("Beautify Face", "beauty"),
    SKIN_TONE("Skin Tone", "skintone"),
    TOUCH_UP("Touch Up", "touchup"),
    MANUAL_SHRINK("Manual Shrink", "manualshrink"),
    MAKEUP("Makeup", "makeup"),
    REMOLD("Remold", "remold"),
    FREEZE("Freeze", "freeze"),
    WAIST("Waist", "waist"),
    BOOB("Boob", "boob"),
    BELLY("Belly", "belly"),
    LONGER("Longer", "longer"),
    LEGS("Legs", "legs"),
    STRAIGHT("Straight", "straight"),
    HIP("Hip", "hip"),
    PLUMP("Plump", "plump"),
    SHOULDER("Shoulder", "shoulder"),
    ARMS("Arms", "arms"),
    STRETCH("Stretch", "stretch"),
    ABS("Abs", "abs"),
    CLEAVAGE("Cleavage", "cleavage"),
    CLAVICLE("Clavicle", "clavicle"),
    PECTORALS("Pectorals", "pectorals"),
    TATTOOS("Tattoos", "tattoos"),
    HAIR("Hair", "hair"),
    MULTIPLE_FACE("Multiple Face Editing", "multipleface"),
    MULTIPLE_BODY("Multiple Body Editing", "multiplebody"),
    SMOOTH("Smooth", "smooth"),
    EVEN("Even", "even"),
    TEXTURE("Texture", "texture"),
    ACNE("Acne", "acne"),
    WRINKLE("Wrinkle", "wrinkle"),
    TEETH("Teeth", "teeth"),
    BRIGHTEN("Brighten", "brighten"),
    MATTE("Matte", "matte"),
    HIGHLIGHT("Highlight", "highlight"),
    MAKEUP_ADJUST("Adjust Makeup", "adjustmakeup"),
    FACE_PLUMP("Face Plump", "faceplump"),
    AI_REMOVE("AI Remove", "airemove");

    private String tag;
    /**
     * Lowercase key with no spaces, e.g. MULTIPLE_FACE maps to multipleface while its tag is
     * Multiple Face Editing.
     */
    private String event;

    /**
     * Runs once per constant when the enum class initialises, storing the two strings as given.
     */
    Tutorials(String tag, String event) {
        this.tag = tag;
        this.event = event;
    }

    public String getEvent() {
        return event;
    }

    public String getTag() {
        return tag;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
