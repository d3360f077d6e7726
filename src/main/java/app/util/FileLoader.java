/*
 * Reads whole files into memory and, when the decrypt flag is on, passes the bytes through the
 * native CoCoEncrypt routine. The bytes are then returned as they are or decoded into a Bitmap. A
 * single shared instance is created statically. init stores a context and turns decryption on, so
 * readBytes and loadBitmap return undecrypted contents until init has run. Any failure returns
 * null.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prilaren.jni.cocohandle.CoCoEncrypt;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class FileLoader {

    public static FileLoader instance;
    public Context context;
    public boolean decrypt;

    static {
        instance = new FileLoader();
    }

    /**
     * Synchronized on the class, so no two calls enter the native routine at once. ensureLoaded is
     * called before every use.
     */
    public static synchronized byte[] decrypt(byte[] data) {
        CoCoEncrypt.ensureLoaded();
        return CoCoEncrypt.ll111l1llll(data);
    }

    public byte[] readBytes(String path){
        return readFileBytes(path, decrypt);
    }

    public Bitmap loadBitmap(String path){
        return decodeBitmap(path, decrypt);
    }

    public void init(Context context){
        this.context = context;
        decrypt = true;
    }

    public final byte[] readFileBytes(String filePath, boolean decrypt){
        try {
            FileInputStream fis = new FileInputStream(filePath);
            // Copies the file in 1000-byte chunks until read returns -1 at end of file.
            ByteArrayOutputStream output = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            while ((n = fis.read(b)) != -1) {
                output.write(b, 0, n);
            }
            fis.close();
            output.close();
            byte[] bytes = output.toByteArray();
            if (decrypt) {
                bytes =  decrypt(bytes);
            }
            return bytes;
        } catch (Exception e) {
            return null;
        }

    }

    public final Bitmap decodeBitmap(String filePath, boolean decrypt){
        try {
            FileInputStream fis = new FileInputStream(filePath);
            ByteArrayOutputStream output = new ByteArrayOutputStream(1000);
            byte[] b = new byte[1000];
            int n;
            while ((n = fis.read(b)) != -1) {
                output.write(b, 0, n);
            }
            fis.close();
            output.close();
            byte[] bytes = output.toByteArray();
            if (decrypt) {
                bytes = decrypt(bytes);
            }
            // decodeByteArray returns null for bytes that aren't a decodable image, so a null
            // result covers both failure kinds.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }
}
