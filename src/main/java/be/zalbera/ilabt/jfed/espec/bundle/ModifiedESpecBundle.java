/*
 * Overlays a replacement specification on another bundle. The new model is serialized to YAML once
 * at construction. That text replaces experiment-specification.yml in getFileContent and
 * getExperimentSpecificationYml. File listing, other file contents and directory queries are
 * delegated unchanged to the wrapped bundle. The wrapped bundle's own parsed specification is
 * never consulted.
 */
package be.zalbera.ilabt.jfed.espec.bundle;

import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModifiedESpecBundle implements ESpecBundle {
    private static final Logger LOG = LoggerFactory.getLogger(ModifiedESpecBundle.class);
    @Nonnull
    private final ESpecBundle orig;
    @Nonnull
    private final ExperimentSpecification newExperimentSpecification;
    @Nonnull
    private final String newExperimentSpecificationYml;

    public ModifiedESpecBundle(@Nonnull ESpecBundle orig, @Nonnull ExperimentSpecification newExperimentSpecification) {
        this.orig = orig;
        this.newExperimentSpecification = newExperimentSpecification;

        YAMLFactory yf = new YAMLFactory();
        ObjectMapper mapper = new ObjectMapper(yf);
        StringWriter stringWriter = new StringWriter();
        try {
            // A single write on this SequenceWriter emits one pretty-printed YAML document into
            // the StringWriter.
            SequenceWriter seqWriter = mapper.writerWithDefaultPrettyPrinter().writeValues(stringWriter);
            seqWriter.write(newExperimentSpecification);
            stringWriter.flush();
            String yml = stringWriter.getBuffer().toString();
            newExperimentSpecificationYml = yml;
            LOG.debug("Updated experiment-specification.yml is:\n" + yml);
        } catch (IOException e) {
            // Wrapped unchecked, so the constructor declares no exception and callers cannot get a
            // half-built instance.
            throw new RuntimeException("Failed to write updated experiment-specification.yml", e);
        }
    }

    @Override
    @Nonnull
    public List<String> getFileNames() {
        // The list comes from the wrapped bundle, so the specification file appears here only if
        // the original had it, even though getFileContent and isExperimentSpecificationPresent
        // always serve it.
        return orig.getFileNames();
    }

    @Override
    @Nonnull
    public byte[] getFileContent(@Nonnull String fileName) throws IOException {
        // Only the exact .yml name is replaced; a request for the .yaml spelling falls through to
        // the original content.
        if (fileName.equals(ESPEC_DESCRIPTION_FILENAME)) {
            return newExperimentSpecificationYml.getBytes(StandardCharsets.UTF_8);
        }
        return orig.getFileContent(fileName);
    }

    @Override
    public boolean isExperimentSpecificationPresent() {
        // True whatever the wrapped bundle holds, since the serialized replacement always exists.
        return true;
    }

    @Override
    @Nonnull
    public String getExperimentSpecificationYml() throws IOException {
        return newExperimentSpecificationYml;
    }

    @Override
    public boolean isDir(@Nonnull String fileName) throws IOException {
        return orig.isDir(fileName);
    }

    @Override
    public List<String> getDirFiles(@Nonnull String dirFileName) throws IOException {
        return orig.getDirFiles(dirFileName);
    }

    @Override
    @Nonnull
    public ExperimentSpecification getExperimentSpecification() {
        return newExperimentSpecification;
    }
}
