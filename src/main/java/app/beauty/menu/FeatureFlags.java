package app.beauty.menu;

/**
 * Flags of one editing session: which detection counts were already reported, and which tools the
 * camera session used. init resets them when a session starts.
 */
public class FeatureFlags {

    // detection counts of the video editor, each logged once a session
    public static boolean bodyNoneLogged;
    public static boolean bodySingleLogged;
    public static boolean bodyMultiLogged;
    public static boolean bodyMultiLogged1;
    public static boolean bodyMultiLogged2;
    public static boolean bodyMultiLogged3;
    public static boolean bodyMultiLogged4;
    public static boolean faceNoneLogged;
    public static boolean faceSingleLogged;
    public static boolean faceMultiLogged;
    public static boolean faceMultiLogged1;
    public static boolean faceMultiLogged2;
    public static boolean faceMultiLogged3;
    public static boolean faceMultiLogged4;

    // detection counts of the photo tools, each reported once a session
    public static boolean faceDetectStartReported;
    public static boolean noFaceReported;
    public static boolean oneFaceReported;
    public static boolean multiFaceReported;
    public static boolean twoFacesReported;
    public static boolean threeFacesReported;
    public static boolean fourFacesReported;
    public static boolean fiveFacesReported;
    public static boolean bodyDetectStartReported;
    public static boolean noBodyReported;
    public static boolean oneBodyReported;
    public static boolean multiBodyReported;
    public static boolean twoBodiesReported;
    public static boolean threeBodiesReported;
    public static boolean fourBodiesReported;
    public static boolean fiveBodiesReported;

    // tools used in a camera session
    public static boolean beautyUsed;
    public static boolean cosmeticUsed;
    public static boolean filterUsed;
    public static boolean makeupUsed;
    public static boolean reshapeUsed;
    public static boolean stickerUsed;
    public static boolean toneUsed;
    public static boolean appliedAiPreset;
    public static boolean flagA;
    public static boolean flagB;

    // read by the save screen
    public static boolean firstSession;
    public static boolean returningSession;
    public static boolean optionG;
    public static boolean optionH;
    public static boolean optionI;

    // set by the album
    public static boolean fromEditType2;
    public static boolean fromEditType10;

    public static void init() {
        init(true);
    }

    /**
     * Resets the detection reports; a camera session also resets the tools it used.
     */
    public static void init(boolean camera) {
        bodyNoneLogged = bodySingleLogged = bodyMultiLogged = false;
        bodyMultiLogged1 = bodyMultiLogged2 = bodyMultiLogged3 = bodyMultiLogged4 = false;
        faceNoneLogged = faceSingleLogged = faceMultiLogged = false;
        faceMultiLogged1 = faceMultiLogged2 = faceMultiLogged3 = faceMultiLogged4 = false;
        faceDetectStartReported = noFaceReported = oneFaceReported = multiFaceReported = false;
        twoFacesReported = threeFacesReported = fourFacesReported = fiveFacesReported = false;
        bodyDetectStartReported = noBodyReported = oneBodyReported = multiBodyReported = false;
        twoBodiesReported = threeBodiesReported = fourBodiesReported = fiveBodiesReported = false;
        if (camera) {
            beautyUsed = cosmeticUsed = filterUsed = makeupUsed = false;
            reshapeUsed = stickerUsed = toneUsed = appliedAiPreset = false;
            flagA = flagB = false;
        }
    }
}
