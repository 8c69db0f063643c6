package be.zalbera.ilabt.jfed.espec.bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * generic interface for a experiment specification files: an experiment-specification description file, and extra files
 */
public interface Bundle {
    String ESPEC_DESCRIPTION_FILENAME = "experiment-specification.yml";

    /**
     *
     * @return a list contain the filenames of all files in the bundle. The main espec description file
     * is also included.
     */
    @Nonnull
    List<String> getFileNames();

    @Nonnull
    byte[] getFileContent(@Nonnull String fileName) throws IOException;

    boolean isDir(@Nonnull String fileName) throws IOException;

    @Nonnull
    default String getExperimentSpecificationYml() throws IOException {
        assert getFileNames().contains(ESPEC_DESCRIPTION_FILENAME);
        return new String(getFileContent(ESPEC_DESCRIPTION_FILENAME), StandardCharsets.UTF_8);
    }
}
