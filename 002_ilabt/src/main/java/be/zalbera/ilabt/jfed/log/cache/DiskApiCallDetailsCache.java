/*
 * Persists each call's details as one deflate-compressed file in a private temporary directory,
 * named by the call id, and reads the file back when the inherited cache misses. Both register
 * methods convert their input to SerializableApiCallDetails, compress it with the base class
 * helper and write it once per id; a second registration with the same id is ignored. clear
 * deletes the files but keeps the directory. The directory and every written file are also
 * scheduled for deletion at JVM exit.
 */
package be.zalbera.ilabt.jfed.log.cache;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsFactory;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class DiskApiCallDetailsCache extends ApiCallDetailsCache {
    private static final Logger LOG = LoggerFactory.getLogger(DiskApiCallDetailsCache.class);
    /**
     * Tags the log lines of clear so that logging configuration can filter them separately.
     */
    private static final Marker CLEAR_MARKER = MarkerFactory.getMarker("CLEAR");

    private final Path tempDir;

    private final SerializableApiCallDetailsFactory serializableApiCallDetailsFactory;

    @Inject
    DiskApiCallDetailsCache(SerializableApiCallDetailsFactory serializableApiCallDetailsFactory) {
        super();
        this.serializableApiCallDetailsFactory = serializableApiCallDetailsFactory;

        Path tempDir;
        try {
            // Each instance gets its own freshly created directory, so two caches never share
            // files; the prefix only shapes the generated name.
            tempDir = Files.createTempDirectory("jFedCalls");
            // deleteOnExit removes paths in reverse order of registration. Files registered later
            // therefore go first, and this directory is tried last, when it may be empty; a
            // directory that still holds files is left behind.
            tempDir.toFile().deleteOnExit();
            LOG.debug("Created a tempdir for logging calls at {}", tempDir);
        } catch (IOException e) {
            LOG.error("Could not create temporary directory to store jFed calls history!", e);
            // Construction fails, as the cache cannot work without its directory.
            throw new UncheckedIOException("Could not create temporary directory to store jFed calls history", e);
        }
        this.tempDir = tempDir;
    }

    @Override
    protected SerializableApiCallDetails getFullApiDetails(final ApiCallDetailsRef ref) {
        // Files are named by the decimal id, so ref id 17 reads tempDir/17.
        final Path path = tempDir.resolve(Integer.toString(ref.getId()));
        try {
            byte [] compressedDetails = Files.readAllBytes(path);
            // Decoding failures are unchecked and pass straight through; only read errors are
            // handled below.
            return decompressFullApiDetails(compressedDetails);
        } catch (IOException e) {
            LOG.error("Could not read ApiCallDetails with ref " + ref, e);
            // A null from the loader makes getApiCallDetails throw rather than return null.
            return null;
        }
    }

    @Override
    public void clear() {
        try {
            // Only files are deleted and directories stay in place, including tempDir itself, so
            // later registrations can keep writing there. Values already held by the in-memory
            // cache are not invalidated and can still be returned until they expire or are
            // collected.
            Files.walkFileTree(tempDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    LOG.debug(CLEAR_MARKER, "Skipping {}", dir.toString());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file,
                                                 BasicFileAttributes attrs) throws IOException {
                    try {
                        Files.delete(file);
                        LOG.debug(CLEAR_MARKER, "Successfully deleted file {}", file.toString());
                    } catch (IOException ex) {
                        LOG.warn(CLEAR_MARKER, "Could not delete file {}", file.toString());
                        // Rethrowing stops the walk. The exception is logged below, and files not
                        // yet visited stay on disk.
                        throw ex;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    try {
                        // A file whose attributes could not be read is still tried for deletion;
                        // if that fails too, the walk ends.
                        Files.delete(file);
                        LOG.debug("Successfully deleted FAILING file {}", file.toString());
                    } catch (IOException ex) {
                        LOG.warn("Could not delete FAILING file {}", file.toString());
                        throw ex;
                    }
                    return  FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOG.error("An error occurred while clearing the calls cache", e);
        }

    }

    @Override
    public ApiCallDetailsRef registerApiCallDetails(final ApiCallDetails apiCallDetails) {
        final ApiCallDetailsRef ref = new ApiCallDetailsRef(apiCallDetails);
        final Path path = tempDir.resolve(Integer.toString(ref.getId()));
        // The first registration for an id wins. The ref is returned in every branch, including
        // after a failed write, in which case a later lookup finds no file.
        if(!path.toFile().exists()) {
            try {
                // The factory converts the live details into the serializable form before
                // compression.
                Files.write(path, compressFullApiDetails(serializableApiCallDetailsFactory.createFromApiCallDetails(apiCallDetails)));
                // Registered only after a successful write, and only once per id, because existing
                // files skip this branch.
                path.toFile().deleteOnExit();
            } catch (IOException e) {
                LOG.error("Error while writing ApiCallDetails to disk", e);
            }
        } else {
            LOG.warn("Detected that ApiCallDetails #{} already exists on disk. Ignoring new ApiCallDetails", apiCallDetails.getId());
        }
        return ref;
    }

    @Override
    public ApiCallDetailsRef registerApiCallDetails(final SerializableApiCallDetails apiCallDetails) {
        // we don't take ownership of apiCallDetails and it could be modified
        // => make a defensive copy
        final SerializableApiCallDetails copy = new SerializableApiCallDetails(apiCallDetails);
        final ApiCallDetailsRef ref = new ApiCallDetailsRef(copy);
        final Path path = tempDir.resolve(Integer.toString(ref.getId()));
        // Same write-once rule as the other overload: an existing file for this id is kept and the
        // new details are dropped.
        if(!path.toFile().exists()) {
            try {
                Files.write(path, compressFullApiDetails(new SerializableApiCallDetails(apiCallDetails)));
                path.toFile().deleteOnExit();
            } catch (IOException e) {
                LOG.error("Error while writing ApiCallDetails to disk", e);
            }
        } else {
            LOG.warn("Detected that ApiCallDetails #{} already exists on disk. Ignoring new ApiCallDetails", apiCallDetails.getId());
        }
        return ref;
    }
}
