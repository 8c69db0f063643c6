/*
 * Keeps a slice's request RSpec and expiration in a properties file named after the slice URN,
 * inside a slice-recovery folder of the user data directory. The constructor loads any existing
 * file into the in-memory Properties, and the getters read only from that. bindToExperiment fills
 * the properties from an experiment and writes them back through store. exists checks for the file
 * without loading it, and delete removes the file but leaves the in-memory properties as they are.
 */
package be.zalbera.ilabt.jfed.experiment.util;

import be.zalbera.ilabt.jfed.experiment.Experiment;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What is needed to recover an experiment later on authorities that cannot list the slivers of a slice: its
 * request RSpec and expiration, kept in a file per slice in the user data directory.
 */
public class ExperimentRestoreInformation {
    private static final Logger LOG = LoggerFactory.getLogger(ExperimentRestoreInformation.class);

    private final GeniUrn sliceUrn;
    private final Properties props = new Properties();

    public ExperimentRestoreInformation(@Nonnull GeniUrn sliceUrn) {
        this.sliceUrn = sliceUrn;
        File f = file(sliceUrn);
        // A missing file leaves the properties empty, so both getters then return null.
        if (f.exists()) {
            try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
                props.load(r);
            } catch (IOException e) {
                // A read failure is only logged, so the object is still built and can still be
                // bound and saved.
                LOG.warn("Could not read {}", f, e);
            }
        }
    }

    private static File file(GeniUrn sliceUrn) {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore. For example, "urn:publicid:IDN+x+slice+s" becomes
        // "urn_publicid_IDN_x_slice_s.properties".
        return new File(new File(JFedUtils.getUserDataDirectoryFile(), "slice-recovery"),
                sliceUrn.toString().replaceAll("[^A-Za-z0-9._-]", "_") + ".properties");
    }

    public static boolean exists(@Nonnull GeniUrn sliceUrn) {
        return file(sliceUrn).exists();
    }

    @Nullable
    public Instant getExpirationTime() {
        String s = props.getProperty("expiration");
        // Expects the ISO-8601 text that Instant.toString writes in bindToExperiment; any other
        // text makes Instant.parse throw.
        return s == null ? null : Instant.parse(s);
    }

    @Nullable
    public String getRequestRspec() {
        return props.getProperty("request");
    }

    /** Saves the experiment's request and slice expiration now and whenever the expiration changes. */
    public void bindToExperiment(@Nonnull Experiment experiment) {
        if (experiment.getSlice() == null)
            return;
        Runnable save = () -> {
            if (experiment.getNewRequestRspecSource() != null && experiment.getNewRequestRspecSource().getRspecXmlString() != null)
                props.setProperty("request", experiment.getNewRequestRspecSource().getRspecXmlString());
            Instant exp = experiment.getSlice().getExpirationDate();
            if (exp != null)
                props.setProperty("expiration", exp.toString());
            // Nothing is written until a request is present, so an expiration on its own never
            // creates a file.
            if (props.containsKey("request"))
                store();
        };
        // The listener reruns the whole save, so each expiration change also refreshes the stored
        // request.
        experiment.getSlice().expirationDateProperty().addListener((o, a, b) -> save.run());
        save.run();
    }

    private synchronized void store() {
        File f = file(sliceUrn);
        try {
            // The slice-recovery folder is created on the first write if it is missing.
            Files.createDirectories(f.getParentFile().toPath());
            try (Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
                props.store(w, "recovery information of " + sliceUrn);
            }
        } catch (IOException e) {
            LOG.warn("Could not write {}", f, e);
        }
    }

    public void delete() {
        try {
            Files.deleteIfExists(file(sliceUrn).toPath());
        } catch (IOException e) {
            LOG.warn("Could not delete recovery information of {}", sliceUrn, e);
        }
    }
}
