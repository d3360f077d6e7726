/*
 * Provides two system helpers. One reads an Android system property through reflection on
 * android.os.SystemProperties. The other runs an external command and returns its trimmed standard
 * output.
 */
package app.util2;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 读取系统属性相关
 */
public class SystemPropertyUtil {
    /**
     * 获取系统属性
     */
    public static String getSystemProperty(String propName, String defValue) {
        String prop = "";
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getDeclaredMethod("get", new Class[]{String.class, String.class});
            // Passes "" as the default so a missing or empty property falls through to defValue.
            // The receiver argument is ignored because get is static.
            prop = (String) getMethod.invoke(classType, new Object[]{propName, ""});
            if (TextUtils.isEmpty(prop)) {
                return defValue;
            }
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        return prop;
    }

    /**
     * 终端命令执行
     */
    public static String runCommand(String[] cmdps) {
        StringBuilder builder = new StringBuilder();
        ProcessBuilder cmd = new ProcessBuilder(cmdps);
        try {
            // Only standard output is read, and reading ends when the process closes it.
            Process mProcess = cmd.start();
            InputStream ins = mProcess.getInputStream();
            // Reads in 24-byte chunks and decodes each chunk on its own with the default charset.
            // An IOException discards any partial output and yields "".
            byte[] buf = new byte[24];
            int len;
            while ((len = ins.read(buf)) != -1) {
                String read = new String(buf, 0, len);
                builder.append(read);
            }
            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
            builder = new StringBuilder("");
        }
        String resultCom = builder.toString();
        return resultCom.trim();
    }
}
