package lib.beauty.app.helper;

/**
 * Asks for the user's ad consent before the SDKs start. No consent service can be reached here,
 * so the answer is at once "not given".
 */
public class ConsentHelper {

    public interface ConsentCallback {
        void onResult(Boolean consent);
    }

    public static void grantCallback(ConsentCallback callback) {
        callback.onResult(false);
    }
}
