package be.zalbera.ilabt.jfed.util.tmp_file_helpers;

import java.io.File;

/** An existing file used where a {@link TmpFile} is expected: it is neither written nor deleted. */
public class PermanentFile extends TmpFile {
    private final File file;

    public PermanentFile(File file) {
        this.file = file;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void store() {
    }

    @Override
    public void delete() {
    }
}
