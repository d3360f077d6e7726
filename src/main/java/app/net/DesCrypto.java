/*
 * Converts strings to and from Base64 text of DES-CBC ciphertext with PKCS7 padding. The string
 * wrappers encode text as UTF-8, call the byte-level methods and absorb their exceptions. Callers
 * get null for null input and an empty string when the cipher step throws.
 */
package app.net;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DesCrypto {
    public static String decryptString(String data) {
        if (data == null) return null;
        byte[] originData = null;
        try {
            originData = desDecrypt(Base64.decode(data.getBytes("utf-8"), Base64.NO_WRAP), "".getBytes());
        } catch (Exception ignored) {
        }
        if (originData == null) {
            return "";
        }
        try {
            return new String(originData, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Uses the same IV bytes as desEncrypt, so a ciphertext decrypts only with the key and IV that
     * produced it.
     */
    public static byte[] desDecrypt(byte[] data, byte[] key) throws Exception {
        DESKeySpec dks = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(dks);
        // addProvider returns -1 and changes nothing when the provider is already installed, so
        // repeated calls don't stack providers.
        Security.addProvider(new BouncyCastleProvider());
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding", "");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        return cipher.doFinal(data);
    }

    public static String encryptString(String data) {
        if (data == null) return null;
        byte[] encryptData = null;
        try {
            encryptData = desEncrypt(data.getBytes("utf-8"), "".getBytes("utf-8"));
        } catch (Exception ignored) {
        }
        if (encryptData == null) {
            return "";
        }
        // NO_WRAP keeps the Base64 on one line; 8 cipher bytes become 12 characters.
        return Base64.encodeToString(encryptData, Base64.NO_WRAP);
    }

    /**
     * PKCS7 pads to whole 8-byte blocks: 5 input bytes give 8 bytes out, and 8 give 16 because a
     * full pad block is added.
     */
    public static byte[] desEncrypt(byte[] data, byte[] key) throws Exception {
        DESKeySpec dks = new DESKeySpec(key);
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(dks);
        Security.addProvider(new BouncyCastleProvider());
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding", "");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        return cipher.doFinal(data);
    }
}
