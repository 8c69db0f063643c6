/*
 * Serves an experiment-specification bundle from a local directory: the constructor lists its
 * top-level entries once and requires the description file among them, after which names come from
 * that snapshot while content and directory checks resolve each name against the directory on
 * every call.
 */
package be.zalbera.ilabt.jfed.espec.bundle;

import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class LocalDirBundle implements Bundle {
    @Nonnull
    private final File dir;
    @Nonnull
    private final List<File> files;

    /**
     *
     * @param dir the directory containing the bundle
     * @throws RuntimeException if dir is not a directory or does not contain the required file
     */
    public LocalDirBundle(@Nonnull File dir) {
        this.dir = dir;
        // listFiles returns null when dir is not a directory or listing fails, which becomes the
        // exception below.
        File[] filesArr = dir.listFiles();
        if (filesArr == null)
            throw new RuntimeException("\"" + dir.getPath() + "\" is not a directory containing files, or an IO " +
                    "exception occured.");
        // Must be set before getFileNames runs in the check below; later changes to the directory
        // are not seen.
        this.files = Arrays.asList(filesArr);
        // require the main file
        if (!getFileNames().contains(ESPEC_DESCRIPTION_FILENAME))
            throw new RuntimeException("\"" + dir.getPath() + "\" does not contain the required file \"" +
                    ESPEC_DESCRIPTION_FILENAME + "\"");
    }



    @Override
    @Nonnull
    public List<String> getFileNames() {
        // Top-level names only, subdirectories included.
        return files.stream().map(File::getName).collect(Collectors.toList());
    }

    @Override
    @Nonnull
    public byte[] getFileContent(@Nonnull String fileName) throws IOException {
        // The name is not checked against the listed files.
        return IOUtils.fileToByteArray(new File(dir, fileName));
    }

    @Override
    public boolean isDir(@Nonnull String fileName) throws IOException {
        return new File(dir, fileName).isDirectory();
    }
}
