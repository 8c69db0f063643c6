/*
 * Keeps a byte array and puts it in a temporary file whose unique name is reserved at
 * construction. The constructor creates the empty file at once, marks it for deletion at JVM exit
 * and restricts its permissions. store() recreates the file if delete() removed it, then writes
 * the content, so store and delete can alternate.
 */
package be.zalbera.ilabt.jfed.util.tmp_file_helpers;

import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A temporary file with given content; its name is fixed at construction, its content written by {@link #store()}. */
public class TmpContentFile extends TmpFile {
    private final File file;
    private final byte[] content;

    public TmpContentFile(String prefix, String extension, byte[] content) {
        this.content = content;
        try {
            // A null suffix makes Java use ".tmp". For example, prefix "key" with extension "pem"
            // gives a name like key-<random>.pem.
            this.file = File.createTempFile(prefix + "-", extension == null || extension.isEmpty() ? null : "." + extension);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create temporary file", e);
        }
        file.deleteOnExit();
        IOUtils.assureUserOnlyPerms(file, true, true, false);
    }

    public TmpContentFile(String prefix, String extension, String content) {
        this(prefix, extension, content.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void store() {
        try {
            // A file recreated after delete() is marked for deletion at exit again, but only when
            // this call actually created it.
            if (!file.exists() && file.createNewFile())
                file.deleteOnExit();
            IOUtils.assureUserOnlyPerms(file, true, true, false);
            // Files.write truncates any existing content, so repeated stores leave exactly the
            // given bytes.
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    @Override
    public void delete() {
        file.delete();
    }
}
