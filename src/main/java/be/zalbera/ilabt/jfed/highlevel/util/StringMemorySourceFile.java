/*
 * Holds a text file for sshj uploads. The text is encoded once in the constructor, and both the
 * reported length and every stream come from those same bytes. Each getInputStream call returns a
 * new stream starting at byte 0, so the content can be read more than once.
 */
package be.zalbera.ilabt.jfed.highlevel.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

import net.schmizz.sshj.xfer.InMemorySourceFile;

/** Upload source for sshj (SCP/SFTP) with a text content (UTF-8) held in memory: one regular file, mode 644. */
public class StringMemorySourceFile extends InMemorySourceFile {
    private final String name;
    private final byte[] content;

    public StringMemorySourceFile(@Nonnull String name, @Nonnull String content) {
        this.name = name;
        // Encoding here means getLength counts bytes, not characters; "é", for example, is 2
        // bytes.
        this.content = content.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getLength() {
        return content.length;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public int getPermissions() {
        // The octal literal 0644 gives the owner read and write, and the group and others read
        // only.
        return 0644;
    }
}
