/*
 * Holds one static table of tuning values shared by every filter in the process. The static block
 * and resetDefaults write the same 25 entries, applyPreset restores them and overrides a subset
 * for styles 1 to 6, and readers pick values by index at use time. All other slots stay 0. Because
 * the table is static, a preset applied for one KiraFilter changes what every other instance
 * reads.
 */
package app.filter.kira;

public class ShaderParams {
    /**
     * In the classes that read it, MotionBlurPass reads slots 105 to 108 and 112 on every bind,
     * and KiraFilter.onSizeChanged reads 109 and 111 when sizing its reduced-size passes.
     */
    public static float[] params;
    static {
        params = new float[200];
        params[1] = 0.5f;
        params[2] = 0.48f;
        params[3] = 1.0f;
        params[4] = 0.5f;
        params[5] = 0.39f;
        params[6] = 1.0f;
        params[7] = 0.5f;
        params[8] = 0.5f;
        params[9] = 0.5f;
        params[52] = 0.57f;
        params[53] = 0.4f;
        params[54] = 0;
        params[55] = 1.0f;
        params[101] = 0.5f;
        params[102] = 0.75f;
        params[103] = 1.0f;
        params[104] = 0;
        params[105] = 0.35f;
        params[106] = 0.25f;
        params[107] = 0.45f;
        params[108] = 0.45f;
        params[109] = 0.25f;
        params[110] = 0.5f;
        params[111] = 1.0f;
        params[112] = 1.0f;

    }

    public static String[] presetNames = {"A", "B", "C", "D", "E", "F", "G", "H"};


    /**
     * Every slot a preset writes is in this list, so calling this first undoes any earlier preset
     * completely.
     */
    public static void resetDefaults(){
        params[1] = 0.5f;
        params[2] = 0.48f;
        params[3] = 1.0f;
        params[4] = 0.5f;
        params[5] = 0.39f;
        params[6] = 1.0f;
        params[7] = 0.5f;
        params[8] = 0.5f;
        params[9] = 0.5f;
        params[52] = 0.57f;
        params[53] = 0.4f;
        params[54] = 0;
        params[55] = 1.0f;
        params[101] = 0.5f;
        params[102] = 0.75f;
        params[103] = 1.0f;
        params[104] = 0;
        params[105] = 0.35f;
        params[106] = 0.25f;
        params[107] = 0.45f;
        params[108] = 0.45f;
        params[109] = 0.25f;
        params[110] = 0.5f;
        params[111] = 1.0f;
        params[112] = 1.0f;
    }


    /**
     * Style 7 rewrites exactly the defaults, so it matches any unlisted style such as 0 or 8.
     * Style 2 sets params[106] to 0 but leaves params[112] at its default 1.0.
     */
    public static void applyPreset(int style) {
        resetDefaults();
        // Style 1 sets params[111] to 0.25, so KiraFilter divides the screen width in dp by 1.25.
        if (style == 1){
            params[105]=0.25f;
            params[106]=0.0f;
            params[107]=0.45f;
            params[108]=0.5f;
            params[109]=0.375f;
            params[110]=0.26f;
            params[111]=0.25f;
            params[112]=0.8f;
            params[1]=0.7f;
        }
        else if (style == 2){
            params[105]=0.3f;
            params[106]=0.0f;
            params[107]=0.49f;
            params[108]=0.5f;
            params[109]=0.375f;
            params[110]=0.26f;
            params[111]=0.5f;
            params[1]=0.7f;
        }
        else if (style == 3){
            params[105]=0.35f;
            params[106]=0.36f;
            params[107]=0.49f;
            params[108]=0.5f;
            params[109]=0.375f;
            params[110]=0.26f;
            params[111]=0.25f;
            params[112]=0.8f;
            params[1]=0.7f;
        }
        else if (style == 4){
            params[105]=0.45f;
            params[106]=0.54f;
            params[107]=0.42f;
            params[108]=0.5f;
            params[109]=0.55f;
            params[1]=0.7f;
        }
        else if (style == 5){
            params[105]=0.35f;
            params[106]=0.15f;
            params[107]=0.45f;
            params[108]=0.45f;
            params[109]=0.55f;
            params[111]=0.5f;
            params[1]=0.7f;
        }
        else if (style == 6){
            params[105]=0.35f;
            params[106]=0.54f;
            params[107]=0.44f;
            params[108]=0.5f;
            params[109]=0.375f;
            params[1]=0.6f;
        }
        else if (style == 7){
            params[1] = 0.5f;
            params[2] = 0.48f;
            params[3] = 1.0f;
            params[4] = 0.5f;
            params[5] = 0.39f;
            params[6] = 1.0f;
            params[7] = 0.5f;
            params[8] = 0.5f;
            params[9] = 0.5f;
            params[52] = 0.57f;
            params[53] = 0.4f;
            params[54] = 0;
            params[55] = 1.0f;
            params[101] = 0.5f;
            params[102] = 0.75f;
            params[103] = 1.0f;
            params[104] = 0;
            params[105] = 0.35f;
            params[106] = 0.25f;
            params[107] = 0.45f;
            params[108] = 0.45f;
            params[109] = 0.25f;
            params[110] = 0.5f;
            params[111] = 1.0f;
            params[112] = 1.0f;
        }
    }
}
