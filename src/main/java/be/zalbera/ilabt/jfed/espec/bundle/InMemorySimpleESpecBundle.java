/*
 * Wraps a single YAML string as a bundle that holds exactly one file,
 * experiment-specification.yml. The string is parsed once in the constructor and the model is
 * cached, so parse or read failures surface as IllegalArgumentException at construction. All file
 * queries answer from that fixed one-file view.
 */
package be.zalbera.ilabt.jfed.espec.bundle;

import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.parser.ExperimentSpecificationParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class InMemorySimpleESpecBundle implements ESpecBundle {
    @Nonnull
    private final String experimentSpecificationContent;
    @Nonnull
    private final ExperimentSpecification eSpec;

    public InMemorySimpleESpecBundle(@Nonnull String experimentSpecificationContent) {
        this.experimentSpecificationContent = experimentSpecificationContent;

        ExperimentSpecificationParser parser = new ExperimentSpecificationParser();
        try {
            // getExperimentSpecificationYml here is the override below, which returns the stored
            // string, so the field must be assigned before this call; the IOException branch
            // exists only because that method declares it.
            this.eSpec = parser.parse(getExperimentSpecificationYml());
        } catch (ExperimentSpecificationParser.ExperimentSpecificationParseException e) {
            throw new IllegalArgumentException("Failed to parse ExperimentSpecification", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read ExperimentSpecification", e);
        }
    }

    @Override
    @Nonnull
    public List<String> getFileNames() {
        // Only the .yml name is listed, so a request for the .yaml spelling fails in
        // getFileContent.
        return Collections.singletonList(ESPEC_DESCRIPTION_FILENAME);
    }

    @Override
    @Nonnull
    public byte[] getFileContent(@Nonnull String fileName) throws IOException {
        if (fileName.equals(ESPEC_DESCRIPTION_FILENAME)) {
            // Encodes as UTF-8 on each call, the same charset the interface default uses to
            // decode.
            return experimentSpecificationContent.getBytes(StandardCharsets.UTF_8);
        }
        throw new FileNotFoundException("InMemorySimpleESpecBundle can never have file \"" + fileName + "\"");
    }

    @Override
    public boolean isDir(@Nonnull String fileName) throws IOException {
        // Returns false for any name, including unknown ones, rather than throwing as getDirFiles
        // does.
        return false;
    }

    @Override
    public List<String> getDirFiles(@Nonnull String dirFileName) throws IOException {
        throw new FileNotFoundException("InMemorySimpleESpecBundle can never have a dir at all (\"" + dirFileName + "\" requested)");
    }

    @Override
    public boolean isExperimentSpecificationPresent() {
        // Always true, because the constructor has already parsed the content.
        return true;
    }

    @Override
    @Nonnull
    public String getExperimentSpecificationYml() throws IOException {
        return experimentSpecificationContent;
    }

    @Override
    @Nonnull
    public ExperimentSpecification getExperimentSpecification() {
        return eSpec;
    }
}
