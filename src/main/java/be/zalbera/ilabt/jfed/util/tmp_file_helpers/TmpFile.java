package be.zalbera.ilabt.jfed.util.tmp_file_helpers;

import java.io.File;

/** A file that exists on disk only between {@link #store()} and {@link #delete()} (e.g. a key for an external tool). */
public abstract class TmpFile {
    public abstract File getFile();

    /** @return the absolute path of the file */
    public String getFilename() {
        return getFile().getAbsolutePath();
    }

    /** Writes the file to disk (readable by the current user only). Errors are unchecked. */
    public abstract void store();

    /** Removes the file from disk. */
    public abstract void delete();
}
