/*
 * Exposes a local directory as a bundle. The top-level entries are captured once at construction,
 * and their names form getFileNames. Content reads, directory checks and subdirectory listings hit
 * the filesystem at call time, with paths resolved against the directory. The specification is
 * parsed eagerly if present; otherwise eSpec stays null and getExperimentSpecification throws.
 */
package be.zalbera.ilabt.jfed.espec.bundle;

import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.parser.ExperimentSpecificationParser;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LocalDirESpecBundle implements ESpecBundle {
    @Nonnull
    private final File dir;
    @Nonnull
    private final List<File> files;
    @Nullable
    private final ExperimentSpecification eSpec;

    public LocalDirESpecBundle(@Nonnull File dir) {
        this.dir = dir;
        // listFiles returns null when the path is not a directory or an I/O error occurs; the
        // result is a snapshot, so entries added later are never listed.
        File[] filesArr = dir.listFiles();
        if (filesArr == null)
            throw new RuntimeException("\"" + dir.getPath() + "\" is not a directory containing files, or an IO exception occured.");
        this.files = Arrays.asList(filesArr);

        // The default getExperimentSpecificationYml checks getFileNames and reads through
        // getFileContent, so dir and files must be assigned before this point.
        if (getFileNames().contains(ESPEC_DESCRIPTION_FILENAME)) {
            ExperimentSpecificationParser parser = new ExperimentSpecificationParser();
            try {
                this.eSpec = parser.parse(getExperimentSpecificationYml());
            } catch (ExperimentSpecificationParser.ExperimentSpecificationParseException e) {
                throw new IllegalArgumentException("Failed to parse ExperimentSpecification", e);
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to read ExperimentSpecification", e);
            }
        } else {
            this.eSpec = null;
        }
    }

    @Override
    @Nonnull
    public List<String> getFileNames() {
        return files.stream().map(File::getName).collect(Collectors.toList());
    }

    @Override
    @Nonnull
    public byte[] getFileContent(@Nonnull String fileName) throws IOException {
        // Not limited to listed names; a nested path such as sub/a.txt also resolves against dir.
        return IOUtils.fileToByteArray(new File(dir, fileName));
    }

    @Override
    public boolean isDir(@Nonnull String fileName) throws IOException {
        // Joined as a string, so fileName may be a relative path; for example, dir /tmp/b with
        // sub/x gives /tmp/b/sub/x.
        String fullPath = assureEndWithSlash(dir.getAbsolutePath()) + fileName;
        File f = new File(fullPath);
        if (!f.exists())
            throw new FileNotFoundException("file \"" + fileName + "\" does not exist in bundle");
        return f.isDirectory();
    }

    @Override
    public List<String> getDirFiles(@Nonnull String dirFileName) throws IOException {
        String fullPath = assureEndWithSlash(dir.getAbsolutePath()) + dirFileName;
        File f = new File(fullPath);
        if (!f.exists())
            throw new FileNotFoundException("file \"" + dirFileName + "\" does not exist in bundle");

        // list returns null for a path that is not a directory, and that null is what tells a
        // plain file apart here.
        String[] res = f.list();
        if (res == null)
            throw new IllegalArgumentException("file \"" + dirFileName + "\" in bundle is not a directory");
        // Each child is prefixed with the requested directory, for example sub and a.txt give
        // sub/a.txt, so the results can be passed back to getFileContent or isDir.
        return Arrays.asList(res)
                .stream()
                .map(rf -> assureEndWithSlash(dirFileName) + rf)
                .collect(Collectors.toList());
    }

    @Override
    @Nonnull
    public ExperimentSpecification getExperimentSpecification() {
        if (eSpec == null)
            throw new RuntimeException("\"" + dir.getPath() + "\" does not contain the required file \"" + ESPEC_DESCRIPTION_FILENAME + "\"");
        return eSpec;
    }

    @Nonnull
    private static String assureEndWithSlash(@Nonnull String p) {
        if (p.endsWith("/"))
            return p;
        return p + "/";
    }
}
