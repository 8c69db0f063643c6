/*
 * Abstracts a set of named files that carries an experiment specification YAML file plus its
 * parsed model. Implementations supply file listing, raw content, directory checks and the parsed
 * specification. The default methods build on getFileNames and getFileContent, and they look only
 * for the exact ESPEC_DESCRIPTION_FILENAME name.
 */
package be.zalbera.ilabt.jfed.espec.bundle;

import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Nonnull;

public interface ESpecBundle {
    @Nonnull
    List<String> getFileNames();

    @Nonnull
    byte[] getFileContent(@Nonnull String fileName) throws IOException;

    boolean isDir(@Nonnull String fileName) throws IOException;

    List<String> getDirFiles(@Nonnull String dirFileName) throws IOException;

    String ESPEC_DESCRIPTION_FILENAME = "experiment-specification.yml";

    static boolean isESpecDescriptionFilename(@Nonnull String fileName) {
        // Accepts both the .yml and .yaml spellings, whereas the default presence check and getter
        // below match only the .yml name.
        return fileName.equals(ESPEC_DESCRIPTION_FILENAME) || fileName.equals("experiment-specification.yaml");
    }

    default boolean isExperimentSpecificationPresent() {
        return getFileNames().contains(ESPEC_DESCRIPTION_FILENAME);
    }

    @Nonnull
    default String getExperimentSpecificationYml() throws IOException {
        // The assert runs only when the JVM has assertions enabled; otherwise a missing file
        // surfaces as whatever getFileContent of the implementation does.
        assert getFileNames().contains(ESPEC_DESCRIPTION_FILENAME);
        return new String(getFileContent(ESPEC_DESCRIPTION_FILENAME), StandardCharsets.UTF_8);
    }

    @Nonnull
    ExperimentSpecification getExperimentSpecification();

    /**
     * Checked exception for bundle construction failures; each constructor forwards to the
     * matching Exception constructor.
     */
    class ESpecBundleInitException extends Exception {
        public ESpecBundleInitException() {
        }

        public ESpecBundleInitException(String s) {
            super(s);
        }

        public ESpecBundleInitException(String s, Throwable throwable) {
            super(s, throwable);
        }

        public ESpecBundleInitException(Throwable throwable) {
            super(throwable);
        }

        public ESpecBundleInitException(String s, Throwable throwable, boolean b, boolean b1) {
            super(s, throwable, b, b1);
        }
    }
}
