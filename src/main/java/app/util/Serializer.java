/*
 * Java-serialization helpers that turn objects into bytes and back. Failures are logged, and the
 * helpers return null or possibly partial output instead of throwing.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class Serializer {

    public static <T> T readObject(InputStream inputStream) {
        Assertions.requireNonNull(inputStream);
        // try-with-resources closes the ObjectInputStream, which also closes the stream passed in.
        // The cast is unchecked, so a wrong type only fails where the caller assigns the result.
        try (ObjectInputStream in = new ObjectInputStream(inputStream)) {
            return (T) in.readObject();
        } catch (ClassNotFoundException | IOException e) {
            Assertions.logThrowable(e);
            return null;
        }
    }

    public static <T> T readObjectFromBytes(byte[] data) {
        Assertions.requireNonNull(data);
        return readObject(new ByteArrayInputStream(data));
    }

    public static void writeObject(Serializable obj, OutputStream outputStream) {
        Assertions.requireNonNull(outputStream);
        // Closing the ObjectOutputStream flushes it and also closes outputStream.
        try (ObjectOutputStream out = new ObjectOutputStream(outputStream)) {
            out.writeObject(obj);
        } catch (IOException e) {
            Assertions.logThrowable(e);
        }
    }

    public static byte[] toBytes(Serializable obj) {
        // writeObject only logs an IOException, so the returned array may be empty or hold a
        // truncated stream. The buffer starts at 512 bytes and grows as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(512);
        writeObject(obj, os);
        return os.toByteArray();
    }
}
