package app.nativelib.archive;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the names of the libraries a native library (an ELF shared object) needs, so that
 * NativeLibLoader can load them first. Works on 32- and 64-bit files of either byte order.
 */
public class ZipArchive implements Closeable {
    private static final int PT_LOAD = 1;
    private static final int PT_DYNAMIC = 2;
    private static final long DT_NEEDED = 1;
    private static final long DT_STRTAB = 5;

    private final RandomAccessFile file;
    private final FileChannel channel;

    public ZipArchive(File libraryFile) throws IOException {
        file = new RandomAccessFile(libraryFile, "r");
        channel = file.getChannel();
    }

    /** The DT_NEEDED entries, e.g. "libc.so". */
    public List<String> listEntries() throws IOException {
        ByteBuffer ident = read(0, 16).order(ByteOrder.LITTLE_ENDIAN);
        if (ident.getInt(0) != 0x464c457f) { // "\x7fELF" read little-endian
            throw new IOException("not an ELF file");
        }
        boolean is64 = ident.get(4) == 2;
        ByteOrder order = ident.get(5) == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        ByteBuffer header = read(0, is64 ? 64 : 52).order(order);
        long phoff = is64 ? header.getLong(32) : header.getInt(28) & 0xffffffffL;
        int phentsize = header.getShort(is64 ? 54 : 42) & 0xffff;
        int phnum = header.getShort(is64 ? 56 : 44) & 0xffff;

        long dynOffset = -1;
        List<long[]> loads = new ArrayList<>(); // vaddr, offset, filesz
        for (int i = 0; i < phnum; i++) {
            ByteBuffer ph = read(phoff + (long) i * phentsize, phentsize).order(order);
            int type = ph.getInt(0);
            long offset = is64 ? ph.getLong(8) : ph.getInt(4) & 0xffffffffL;
            long vaddr = is64 ? ph.getLong(16) : ph.getInt(8) & 0xffffffffL;
            long filesz = is64 ? ph.getLong(32) : ph.getInt(16) & 0xffffffffL;
            if (type == PT_DYNAMIC) {
                dynOffset = offset;
            } else if (type == PT_LOAD) {
                loads.add(new long[]{vaddr, offset, filesz});
            }
        }
        if (dynOffset < 0) {
            return new ArrayList<>();
        }

        int entSize = is64 ? 16 : 8;
        List<Long> needed = new ArrayList<>();
        long strtab = -1;
        for (long pos = dynOffset; ; pos += entSize) {
            ByteBuffer dyn = read(pos, entSize).order(order);
            long tag = is64 ? dyn.getLong(0) : dyn.getInt(0);
            long val = is64 ? dyn.getLong(8) : dyn.getInt(4) & 0xffffffffL;
            if (tag == 0) {
                break;
            } else if (tag == DT_NEEDED) {
                needed.add(val);
            } else if (tag == DT_STRTAB) {
                strtab = val;
            }
        }
        long strOffset = -1;
        for (long[] load : loads) {
            if (strtab >= load[0] && strtab < load[0] + load[2]) {
                strOffset = strtab - load[0] + load[1];
            }
        }
        if (strOffset < 0) {
            throw new IOException("string table not found");
        }
        List<String> names = new ArrayList<>();
        for (long index : needed) {
            names.add(readString(strOffset + index));
        }
        return names;
    }

    private ByteBuffer read(long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new IOException("unexpected end of file");
            }
        }
        buffer.flip();
        return buffer;
    }

    private String readString(long position) throws IOException {
        StringBuilder sb = new StringBuilder();
        file.seek(position);
        int c;
        while ((c = file.read()) > 0) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
