/*
 * Stores API call details as compressed files in a "jFedCalls" folder under the user data
 * directory, one file per call, named by the call's decimal id. Registering writes a file only if
 * none exists for that id, and getFullApiDetails reads the same name back and decompresses it.
 * loadExisting rebuilds refs from the file names alone. flushOld deletes numbered files that isOld
 * judges stale, and reduceOld rewrites files above LARGE_FILE_SIZE through reduce. Every walk
 * shares callDir and uses getIdFromFile, so files whose names are not integers are never treated
 * as calls.
 */
package be.zalbera.ilabt.jfed.log_cache;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsFactory;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.ApiCallIdGenerator;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class DiskApiCallDetailsCache extends ApiCallDetailsCache {
    private static final Logger LOG = LoggerFactory.getLogger(DiskApiCallDetailsCache.class);
    /**
     * The markers tag the log lines of each bulk operation on the directory, so each one can be
     * filtered on its own.
     */
    private static final Marker CLEAR_MARKER = MarkerFactory.getMarker("CLEAR");
    private static final Marker LOAD_MARKER = MarkerFactory.getMarker("LOAD");
    private static final Marker REDUCE_MARKER = MarkerFactory.getMarker("REDUCE");
    private static final Marker FLUSH_MARKER = MarkerFactory.getMarker("FLUSH");
    /**
     * Fixed at construction and shared by every read, write and walk, so all call files live
     * directly under this one folder.
     */
    private final Path callDir;
    private final SerializableApiCallDetailsFactory serializableApiCallDetailsFactory;

    @Inject
    DiskApiCallDetailsCache(SerializableApiCallDetailsFactory serializableApiCallDetailsFactory) {
        this.serializableApiCallDetailsFactory = serializableApiCallDetailsFactory;

        Path callDir;
        try {
            // createDirectories also makes a missing user data directory.
            callDir = JFedUtils.getUserDataDirectoryPath().resolve("jFedCalls");
            if (!Files.exists(callDir)) {
                Files.createDirectories(callDir);
            }
            LOG.debug("Created a tempdir for logging calls at {}", callDir);
        } catch (IOException e) {
            LOG.error("Could not create temporary directory to store jFed calls history!", e);
            // The cache cannot work without callDir, so construction fails.
            throw new UncheckedIOException(e);
        }
        this.callDir = callDir;
    }

    @Override
    protected SerializableApiCallDetails getFullApiDetails(ApiCallDetailsRef ref) {
        // The file name is the decimal ref id, matching the name used by registerApiCallDetails;
        // for example, id 42 maps to callDir/42.
        Path path = callDir.resolve(Integer.toString(ref.getId()));
        try {
            byte[] compressedDetails = Files.readAllBytes(path);
            return decompressFullApiDetails(compressedDetails);
        } catch (IOException e) {
            LOG.error("Could not read ApiCallDetails with ref " + ref, e);
            return null;
        }
    }

    @Override
    public void clear() {
        try {
            // The walk deletes regular files only; callDir and any subdirectories stay in place,
            // because neither directory callback deletes anything.
            Files.walkFileTree(callDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    LOG.debug(CLEAR_MARKER, "Skipping {}", dir.toString());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    try {
                        Files.delete(file);
                        LOG.debug(CLEAR_MARKER, "Successfully deleted file {}", file.toString());
                    } catch (IOException ex) {
                        LOG.warn(CLEAR_MARKER, "Could not delete file {}", file.toString());
                        // Rethrowing aborts the whole walk, so the files not yet visited stay on
                        // disk; the outer catch only logs this.
                        throw ex;
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)
                        throws IOException {
                    try {
                        // Entries whose attributes could not be read are deleted too, whatever
                        // their name.
                        Files.delete(file);
                        LOG.debug("Successfully deleted FAILING file {}", file.toString());
                    } catch (IOException ex) {
                        LOG.warn("Could not delete FAILING file {}", file.toString());
                        throw ex;
                    }

                    return FileVisitResult.CONTINUE;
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
    public ApiCallDetailsRef registerApiCallDetails(ApiCallDetails apiCallDetails) {
        ApiCallDetailsRef ref = new ApiCallDetailsRef(apiCallDetails);
        Path path = callDir.resolve(Integer.toString(ref.getId()));
        // The first write for an id wins: a second registration with the same id leaves the
        // existing file untouched and still returns a ref to it.
        if(!path.toFile().exists()) {
            try {
                Files.write(path, compressFullApiDetails(serializableApiCallDetailsFactory.createFromApiCallDetails(apiCallDetails), false));
            } catch (IOException e) {
                // A failed write is only logged and the ref is still returned, so a later read of
                // that ref finds no file and gets null.
                LOG.error("Error while writing ApiCallDetails to disk", e);
            }
        } else {
            LOG.debug("Detected that ApiCallDetails #{} already exists on disk. Ignoring new ApiCallDetails", apiCallDetails.getId());
        }
        return ref;
    }

    @Override
    public ApiCallDetailsRef registerApiCallDetails(
            SerializableApiCallDetails apiCallDetails) {
        // The ref is built from a copy, and a further copy is what gets compressed and written.
        SerializableApiCallDetails copy = new SerializableApiCallDetails(apiCallDetails);
        ApiCallDetailsRef ref = new ApiCallDetailsRef(copy);
        Path path = callDir.resolve(Integer.toString(ref.getId()));
        if(!path.toFile().exists()) {
            try {
                Files.write(path, compressFullApiDetails(new SerializableApiCallDetails(apiCallDetails), false));
            } catch (IOException e) {
                LOG.error("Error while writing ApiCallDetails to disk", e);
            }
        } else {
            LOG.debug("Detected that ApiCallDetails #{} already exists on disk. Ignoring new ApiCallDetails", apiCallDetails.getId());
        }
        return ref;
    }

    /**
     * Returns null for names that are not decimal integers, such as "calls.tmp", and for numbers
     * beyond the int range, since parseInt throws for both; "42" gives 42.
     */
    private static Integer getIdFromFile(Path file) {
        try {
            return Integer.parseInt(file.getFileName().toString());
        } catch (NumberFormatException e){
            return null;
        }
    }

    /**
     * Walks the call directory and returns the ApiCallDetailRefs of all {@link be.zalbera.ilabt.jfed.log.ApiCallDetails}
     * that are persisted in it.
     */
    public List<ApiCallDetailsRef> loadExisting() {
        // Only file names are read here, so entries are not decompressed, and the list order
        // follows the file system's walk order.
        List<ApiCallDetailsRef> res = new ArrayList<>();

        try {
            Files.walkFileTree(callDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    // Non-numeric names are skipped, so foreign files in the folder never become
                    // refs.
                    Integer id = getIdFromFile(file);
                    if (id != null) {
                        res.add(new ApiCallDetailsRef(id));
                        LOG.debug(LOAD_MARKER, "Successfully loaded file {}", file.toString());
                    }
                    else {
                        LOG.debug(LOAD_MARKER, "Not loaded: not a call file {}", file.toString());
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)
                        throws IOException {
                    // Unreadable entries are skipped instead of aborting the walk, so one bad file
                    // does not lose the others.
                    LOG.debug(LOAD_MARKER, "Ignoring FAILED file {}", file.toString());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOG.error("An error occurred while loading the calls cache", e);
        }
        LOG.info("Loaded previous disk call cache: " + res.size() + " calls recovered");
        return res;
    }

    private boolean isOld(Path path) {
        Integer id = getIdFromFile(path);
        // The id test comes first and needs no file access. If peekId gives 5000, id 3900 differs
        // by 1100 and is old, while 4100 differs by 900 and falls through to the date checks; ids
        // far above the counter count as old as well.
        if (id != null && Math.abs(ApiCallIdGenerator.peekId() - id) > 1000) {
            return true;
        }

        Instant daysAgo = Instant.now().minus(5, ChronoUnit.DAYS);
        try {
            BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
            // Either timestamp being more than five days in the past is enough to count the file
            // as old.
            if (attr.creationTime().toInstant().isBefore(daysAgo)) {
                return true;
            } else if (attr.lastModifiedTime().toInstant().isBefore(daysAgo)) {
                return true;
            }
            return false;
        } catch (IOException e) {
            LOG.error(FLUSH_MARKER, "Error while checking if " + path + " is old. Will assume it is.", e);
            // If the attributes cannot be read, the file is treated as old, so flushOld will try
            // to delete it.
            return true;
        }
    }

    public void flushOld() {
        try {
            Files.walkFileTree(callDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    Integer id = getIdFromFile(file);
                    // Non-numeric files are never deleted here, even if they are old.
                    if (id != null && isOld(file)) {
                        try {
                            Files.delete(file);
                        } catch (IOException e) {
                            // Unlike in clear, a failed delete is logged and the walk goes on with
                            // the next file.
                            LOG.error(FLUSH_MARKER, "Failed to delete {}", file.toString());
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)
                        throws IOException {
                    try {
                        // Unreadable entries are deleted whatever their name, even though
                        // visitFile spares non-numeric ones.
                        Files.delete(file);
                    } catch (IOException e) {
                        LOG.error(FLUSH_MARKER, "Failed to failed delete {}", file.toString());
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOG.error("An error occurred while flusing the calls cache", e);
        }
    }

    private void reduce(Path path) {
        Integer id = getIdFromFile(path);
        // Callers must pass a numeric call file; reduceOld filters on getIdFromFile before calling
        // this, and the assert only runs when assertions are enabled.
        assert (id != null);
        // The file is read back in full and then overwritten in place with the same name,
        // compressed with the flag set to true instead of the false used when registering.
        SerializableApiCallDetails full = getFullApiDetails(new ApiCallDetailsRef(id));
        try {
            Files.write(path, compressFullApiDetails(full, true));
        } catch (IOException e) {
            LOG.error(REDUCE_MARKER, "Failed to reduce {}", path.toString());
        } finally {
            // Dropping the reference and requesting a collection lets the decompressed details be
            // reclaimed before the walk moves on to the next large file.
            full = null;
            System.gc();
        }
    }

    public void reduceOld() {
        try {
            Files.walkFileTree(callDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Integer id = getIdFromFile(file);
                    // Files.size can throw; that ends the walk and is only logged by the outer
                    // catch.
                    if (id != null && Files.size(file) > LARGE_FILE_SIZE) {
                        reduce(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    LOG.debug(REDUCE_MARKER, "Ignoring FAILED file {}", file.toString());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOG.error("An error occurred while flusing the calls cache", e);
        }
    }
}
