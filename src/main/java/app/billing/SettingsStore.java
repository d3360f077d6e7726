package app.billing;

import app.prefs.StatusStore;

/**
 * The user's detection and camera settings: the detection mode (0 several persons, 1 one person,
 * chosen in the settings screen), the number of faces and bodies the editors keep per frame, and
 * whether the app opens on the camera. Kept in StatusStore; loadAll reads them at start.
 */
public class SettingsStore {

    public static final String KEY_DETECT_MODE = "setting_detect_mode";
    public static final String KEY_CAMERA_SHORTCUT = "setting_camera_shortcut";

    /** 0 several persons (the default), 1 one person. */
    public static int detectMode = 0;
    /** Face and body slots per frame: the editors size their per-person arrays by these. */
    public static int maxFace = 5;
    public static int maxBody = 5;
    public static boolean cameraShortcut;

    public static void loadAll() {
        detectMode = StatusStore.readInt(KEY_DETECT_MODE, 0);
        cameraShortcut = StatusStore.readBoolean(KEY_CAMERA_SHORTCUT, false);
    }

    public static void setDetectMode(int mode) {
        detectMode = mode;
        StatusStore.writeInt(KEY_DETECT_MODE, mode);
    }

    public static boolean isCameraShortcut() {
        return cameraShortcut;
    }

    /** The settings screen's switch and the splash's launch choice read the same setting. */
    public static boolean isCameraShortcutEnabled() {
        return cameraShortcut;
    }

    public static boolean isCameraLaunchEnabled() {
        return cameraShortcut;
    }

    public static void setCameraShortcut(boolean enabled) {
        cameraShortcut = enabled;
        StatusStore.writeBoolean(KEY_CAMERA_SHORTCUT, enabled);
    }
}
