/*
 * Guards the app's string encryption helpers with environment checks and provides an AES cipher
 * that works on dash-separated hex. Loading the class throws if a debugger is attached.
 * encryptValue and decryptValue call verifyEnvironment on every use, which ends the process when
 * the app is debuggable or its signing certificate hash is not in knownSignatures. Only then is
 * the value passed to the shared AesCipher. warmUp runs both paths with null, so the checks and
 * class loading happen early without any cipher work.
 */
package app.signature;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Process;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppIntegrity {
    /**
     * Base64 SHA hashes of the allowed signing certificates, compared as exact strings with the
     * output of getSignatureHash.
     */
    public static final Collection<String> knownSignatures = new ArrayList<>(10);

    static {
        knownSignatures.add("eNKBXU2Mb8D89sxLHKEbThXrz/8=");
        knownSignatures.add("CLPtLXy6JBLxX7PJN5DjX5v/Pso=");
        knownSignatures.add("A4RgKS4lGIlYgirtEr57toC+bQ8=");
        knownSignatures.add("xPULaKiIdz5hQ8cRLSGGQSX0CoU=");
        knownSignatures.add("CIkX/45f9kke4FHg+BM5UTVIbNQ=");

        // Runs once, at class initialization; the exception reaches whatever first touched the
        // class as an initialization error.
        if (Debug.isDebuggerConnected()) throw new RuntimeException();
    }

    public static void verifyEnvironment(Context context) {
        rejectDebuggable(context);
        rejectUnknownSignature(context);
    }

    public static void rejectDebuggable(Context context) {
        // A null context skips the check rather than failing it.
        if (context == null) return;
        ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
        if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }

    public static void rejectUnknownSignature(Context context) {
        if (context == null) return;
        // A null hash, from a failed lookup or digest, is not in the list, so it also ends the
        // process.
        String signature = getSignatureHash(context);
        if (!knownSignatures.contains(signature)) {
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }

    public static String getSignatureHash(Context context) {
        if (context != null) {
            try {
                PackageManager packageManager = context.getApplicationContext().getPackageManager();
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                MessageDigest instance = MessageDigest.getInstance("SHA");
                // Only the first signature is hashed.
                instance.update(info.signatures[0].toByteArray());
                // Base64.DEFAULT appends a line break, which trim removes so the string can equal
                // the stored entries.
                return Base64.encodeToString(instance.digest(), Base64.DEFAULT).trim();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Ciphertext travels as uppercase hex pairs joined by dashes; for example bytes 0x0A and 0xFF
     * become 0A-FF. decrypt accepts this form with or without the dashes.
     */
    public static class AesCipher {
        public static AesCipher instance = null;
        public String charsetName = "UTF-8";
        public SecretKeySpec keySpec;
        public Cipher cipher;

        public static AesCipher getInstance() {
            if (instance == null) {
                instance = new AesCipher();
                instance.initialize("aes", "REPLACE_KEY_0016", "UTF-8");
            }
            return instance;
        }

        /**
         * Any failure, such as bad hex or bad padding, returns the input unchanged, so callers
         * cannot tell a failed decrypt from a plaintext result.
         */
        public String decrypt(String value) {
            if (value != null) {
                try {
                    byte[] bytes = hexToBytes(removeDashes(value));
                    // Re-initializing on each call resets the shared cipher before it is used.
                    cipher.init(Cipher.DECRYPT_MODE, keySpec);
                    byte[] pt = cipher.doFinal(bytes);
                    value = new String(pt, charsetName);
                } catch (Exception ignored) {
                }
            }
            return value;
        }

        public String encrypt(String value) {
            if (value != null) {
                try {
                    byte[] bytes = value.getBytes(charsetName);
                    cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                    // On any failure the plain input is returned as it was.
                    value = insertDashes(bytesToHex(cipher.doFinal(bytes)));
                } catch (Exception ignored) {
                }
            }
            return value;
        }


        public final void initialize(String algorithm, String keyValue, String charsetName) {
            configureCipher(algorithm, keyValue, charsetName);
        }

        /**
         * Both branches build the same key spec and cipher, so the algorithm argument does not
         * change the result. The key bytes use the field charsetName; the charsetName argument is
         * not read.
         */
        public final void configureCipher(String algorithm, String keyValue, String charsetName) {
            try {
                if ("aes".equalsIgnoreCase(algorithm)) {
                    keySpec = new SecretKeySpec(keyValue.getBytes(this.charsetName), "aes");
                    cipher = Cipher.getInstance("aes/ECB/PKCS5Padding");
                } else {
                    keySpec = new SecretKeySpec(keyValue.getBytes(this.charsetName), "aes");
                    cipher = Cipher.getInstance("aes/ECB/PKCS5Padding");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final String bytesToHex(byte[] hash) {
            String returnHashString = null;
            if (hash != null) {
                StringBuilder hexString = new StringBuilder();
                for (int i = 0; i < hash.length; i++) {

                    // Masking with 0xff maps negative bytes to 0 through 255, so -1 becomes ff; a
                    // single digit gets a leading zero.
                    String hex = Integer.toHexString(0xff & hash[i]);
                    if (1 == hex.length()) {
                        hex = "0" + hex;
                    }

                    hexString.append(hex.toUpperCase(Locale.ENGLISH));
                }
                returnHashString = hexString.toString();
            }
            return returnHashString;
        }

        public final String removeDashes(String value) {
            String paramValue = null;
            if (value != null) {
                // For example 0A-FF becomes 0AFF; input without a dash comes back as it is.
                if (-1 != value.indexOf("-")) {
                    StringBuilder value_param = new StringBuilder();
                    String[] mac_split = value.split("-");
                    for (int i = 0; i < mac_split.length; i++) {
                        value_param.append(mac_split[i]);
                    }
                    paramValue = value_param.toString();
                } else {
                    paramValue = value;
                }
            }
            return paramValue;
        }

        public final String insertDashes(String value) {
            String paramValue = null;
            if (value != null) {
                StringBuilder value_param = new StringBuilder();
                int i = 0;
                // Emits every pair except the last followed by a dash, then appends the last two
                // characters: 0AFF gives 0A- and then FF. Input needs at least two characters.
                for (i = 0; (2 + i) < value.length(); i += 2) {
                    value_param.append(value.substring(i, i + 2));
                    value_param.append("-");
                }
                value_param.append(value.substring(value.length() - 2, value.length()));

                paramValue = value_param.toString();
            }
            return paramValue;
        }

        public final byte[] hexToBytes(String hex) {

            byte[] bytes = null;
            // Empty input yields null. Each pair is read as the high digit times 16 plus the low
            // digit; for example FF gives 15*16+15 = 255, which is stored as the byte -1.
            if (hex.length() != 0) {
                bytes = new byte[hex.length() / 2];
                int i;
                for (i = 0; i < hex.length() / 2; i++) {
                    bytes[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 1), 16) * 0x10 +
                            Integer.parseInt(hex.substring(2 * i + 1, 2 * i + 2), 16));
                }
            }
            return bytes;
        }
    }


    public static void warmUp(Context context, boolean isEnabled) {
        if (isEnabled) {
            // Null values skip the cipher, but verifyEnvironment still runs.
            encryptValue(context, null);
            decryptValue(context, null);
        }
    }

    public static String encryptValue(Context context, String value) {
        verifyEnvironment(context);
        return value != null ? AesCipher.getInstance().encrypt(value) : null;
    }

    public static String decryptValue(Context context, String value) {
        verifyEnvironment(context);
        return value != null ? AesCipher.getInstance().decrypt(value) : null;
    }
}
