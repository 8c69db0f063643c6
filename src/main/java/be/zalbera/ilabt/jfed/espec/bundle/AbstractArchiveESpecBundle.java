/*
 * Reads an ESpec bundle from an archive, which may be compressed, and detects the format from its
 * content. The constructor makes the passes over the archive: one probe to see whether a
 * compressor recognises the stream, then one full read that records every entry, captures the
 * specification file and parses it. All bytes come from an InputStreamSupplierThrowingIOException,
 * which must return a fresh stream from the start on each call; the single-use constructor meets
 * this by buffering the whole archive and replaying it. Name and directory queries use the entries
 * recorded at construction, while getFileContent reopens and rescans the archive on every call.
 */
package be.zalbera.ilabt.jfed.espec.bundle;

import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.parser.ExperimentSpecificationParser;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractArchiveESpecBundle implements ESpecBundle{
    private final static Logger LOG = LoggerFactory.getLogger(AbstractArchiveESpecBundle.class);
    /**
     * Holds the whole archive in memory when the input is single-use, and is null when the
     * supplier can reopen the source itself.
     */
    private final byte[] bytes;

    /**
     * This is called twice in the constructor and once per getFileContent, so each call must give
     * a new stream positioned at the start of the archive.
     */
    @Nonnull private final InputStreamSupplierThrowingIOException inputStreamSupplier;

    /**
     * Entries are kept in archive order with their raw names, which may start with "./", so
     * callers normalise names before comparing.
     */
    @Nonnull private final List<ArchiveEntry> archiveEntries;
    @Nonnull private final String eSpecYmlContent; //the content of the ESpec description that was found in archive
    /**
     * Decided once by the probe in the constructor, so every later reopen wraps the stream the
     * same way.
     */
    private final boolean isCompressedArchive;
    @Nonnull private final CompressorStreamFactory compressorStreamFactory;
    @Nonnull private final ArchiveStreamFactory archiveStreamFactory;
    @Nonnull private final ExperimentSpecification eSpec;

    /**
     * Load all
     * @param singleUseInputStream InputStream with the contents of the archive file. It is read completely into memory once.
     * @throws ESpecBundleInitException when failed
     */
    public AbstractArchiveESpecBundle(InputStream singleUseInputStream) throws ESpecBundleInitException {
        // The lambda returns the same stream on every call, which works only because onlyOnce
        // makes the constructor call it exactly once and buffer its bytes.
        this(()->singleUseInputStream, true);
    }

    @Nonnull
    private String normalizeArchiveFilename(@Nonnull String archiveFilename) {
        // Only one leading "./" is removed, so "./conf/x.yaml" becomes "conf/x.yaml" but "././x"
        // becomes "./x".
        if (archiveFilename.startsWith("./"))
            return archiveFilename.substring(2);
        else
            return archiveFilename;
    }

    /**
     * Runs the whole load in order: buffer the input or keep the supplier, probe for compression,
     * record the entries and the specification, then parse. Any failure leaves no instance behind.
     */
    AbstractArchiveESpecBundle(@Nonnull InputStreamSupplierThrowingIOException inputStreamSupplier, boolean onlyOnce) throws ESpecBundleInitException {
        if(onlyOnce) {
            try {
                bytes = IOUtils.streamToByteArray(inputStreamSupplier.get());
            } catch (IOException e) {
                throw new ESpecBundleInitException("Error reading bundle from InputStream", e);
            }
        } else {
            bytes = null;
        }
        // Each call creates a new ByteArrayInputStream over the same array, so the buffered
        // archive can be read any number of times.
        this.inputStreamSupplier = onlyOnce
                ? ()->new ByteArrayInputStream(bytes)
                : inputStreamSupplier;

        this.archiveEntries = new ArrayList<>();
        final String foundESpecYmlContent;
        {
            String foundESoecYmlContentTmp = null; //to assure that final field is assigned in all code paths
            compressorStreamFactory = new CompressorStreamFactory();
            archiveStreamFactory = new ArchiveStreamFactory();

            boolean isCompressedArchive;
            // This is the probe. The factory inspects the stream's signature, which needs mark
            // support, hence the BufferedInputStream. Any CompressorException or IOException, such
            // as an unrecognised signature on a plain tar or zip, counts as not compressed.
            try (InputStream inputStream = this.inputStreamSupplier.get();
                 BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                 CompressorInputStream ignored = compressorStreamFactory.createCompressorInputStream(bufferedInputStream)) {
                isCompressedArchive = true;
            } catch(CompressorException | IOException e) {
                isCompressedArchive = false;
            }
            this.isCompressedArchive = isCompressedArchive;
            LOG.debug("Inputstream was " + (isCompressedArchive ? "a" : "NOT a") + " compressed archive");

            List<String> foundFilenames = new ArrayList<>();

            // This second pass starts from a fresh stream. The decompressed stream is buffered
            // again because format detection by ArchiveStreamFactory also needs mark support.
            try (InputStream inputStream = this.inputStreamSupplier.get();
                 BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                 ArchiveInputStream archiveInput = isCompressedArchive
                         ?
                         archiveStreamFactory.createArchiveInputStream(
                                 new BufferedInputStream(compressorStreamFactory.createCompressorInputStream(bufferedInputStream)))
                         : archiveStreamFactory.createArchiveInputStream(bufferedInputStream)) {

                // Every entry is recorded, directories included. If more than one entry carries an
                // accepted specification name, the last one read wins because the variable is
                // overwritten.
                for (ArchiveEntry archiveEntry = archiveInput.getNextEntry(); archiveEntry != null; archiveEntry = archiveInput.getNextEntry()) {
                    this.archiveEntries.add(archiveEntry);
                    foundFilenames.add(normalizeArchiveFilename(archiveEntry.getName()));
                    if (ESpecBundle.isESpecDescriptionFilename(normalizeArchiveFilename(archiveEntry.getName()))) {
                        // readEntryContent reads only until the current entry ends, so
                        // getNextEntry continues correctly afterwards.
                        byte[] content = readEntryContent(archiveInput, archiveEntry);
                        foundESoecYmlContentTmp = new String(content, StandardCharsets.UTF_8);
                    }
                }

                archiveInput.close();
            } catch (CompressorException | ArchiveException e) {
                // Unrecognised or malformed formats become ESpecBundleInvalidArchiveException, a
                // subclass, so callers can tell a bad archive from an I/O failure and still catch
                // both as ESpecBundleInitException.
                throw new ESpecBundleInvalidArchiveException("Invalid ESpec archive", e);
            } catch (IOException e) {
                throw new ESpecBundleInitException("Failed to process ESpec archive", e);
            }

            if(foundESoecYmlContentTmp != null) {
                foundESpecYmlContent = foundESoecYmlContentTmp;
            } else {
                // The message lists the normalised names of all entries to show what the archive
                // did contain.
                throw new RuntimeException("Archive does not contain the required file \"experiment-specification.yaml\". Files in archive: " + foundFilenames);
            }
        }
        this.eSpecYmlContent = foundESpecYmlContent;
        ExperimentSpecificationParser parser = new ExperimentSpecificationParser();
        try {
            // The spec found above is parsed eagerly; parse errors leave the constructor as
            // unchecked IllegalArgumentException.
            this.eSpec = parser.parse(eSpecYmlContent);
        } catch (ExperimentSpecificationParser.ExperimentSpecificationParseException e) {
            throw new IllegalArgumentException("Failed to parse ExperimentSpecification:" + e.getMessage(), e);
        }
    }

    /**
     * Matches a slash followed by at least one character: "a.txt" and "dir/" do not match, while
     * "dir/a.txt" and "dir/sub/" do.
     */
    private Pattern inDir = Pattern.compile(".*/.+$");

    @Nonnull
    public List<String> getFileNames() {
        // Keeps only top-level names after normalisation. For example, "./a.yaml" gives "a.yaml"
        // and "dir/" stays, while "dir/b.txt" is dropped.
        return this.archiveEntries
                .stream()
                .map(ArchiveEntry::getName)
                .map(this::normalizeArchiveFilename)
                .filter(name -> !inDir.matcher(name).matches()) //filter out files in dir
                .collect(Collectors.toList());
    }

    @Nonnull
    public byte[] getFileContent(@Nonnull String fileName) throws IOException {
        // Each call reopens the archive through the supplier and scans it from the start, so the
        // cost grows with the entry's position. The name must equal the normalised entry name
        // exactly, and the first match is returned.
        try (InputStream inputStream = inputStreamSupplier.get();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                ArchiveInputStream archiveInput = isCompressedArchive
                        ?
                        archiveStreamFactory.createArchiveInputStream(
                                new BufferedInputStream(compressorStreamFactory.createCompressorInputStream(bufferedInputStream)))
                        : archiveStreamFactory.createArchiveInputStream(bufferedInputStream)) {
            for (ArchiveEntry archiveEntry = archiveInput.getNextEntry(); archiveEntry != null; archiveEntry = archiveInput.getNextEntry()) {
                if (normalizeArchiveFilename(archiveEntry.getName()).equals(fileName)) {
                    return readEntryContent(archiveInput, archiveEntry);
                }
            }
            archiveInput.close();
        } catch (ArchiveException | CompressorException e) {
            throw new IOException("Failed to process ESpec archive", e);
        }

        // Reached only when the scan ends without a match.
        throw new IOException("There is no file with name \"" + fileName + "\"");
    }
    /**
     * Both sides get a trailing slash, so "conf" and "conf/" both match the entry "conf/". A file
     * entry named "conf" also matches and gives false, and an unknown name throws
     * FileNotFoundException.
     */
    public boolean isDir(@Nonnull String filename) throws IOException {
        final String dirFilenameSlash = assureEndWithSlash(filename);
        return this.archiveEntries
                .stream()
                .filter(Objects::nonNull)
                .filter(e -> Objects.equals(assureEndWithSlash(normalizeArchiveFilename(e.getName())), dirFilenameSlash))
                .findAny()
                .orElseThrow(() -> new FileNotFoundException("There is no file with name \"" + filename + "\""))
                .isDirectory();
    }
    /**
     * isDir throws FileNotFoundException for an unknown name, and this method throws
     * IllegalArgumentException when the name is a file.
     */
    public List<String> getDirFiles(@Nonnull String dirFileName) throws IOException {
        if(!isDir(dirFileName)) {
            throw new IllegalArgumentException("file \"" + dirFileName + "\" in bundle is not a directory");
        }
        // Keeps direct children only, as full normalised paths. With "d/", the names "d/a.txt" and
        // "d/sub/" are kept. "d/sub/b.txt" is rejected because its next slash, at index 5, is not
        // the last character, and "d/" itself fails the length filter.
        final String dirFilenameSlash = assureEndWithSlash(dirFileName);
        return this.archiveEntries
                .stream()
                .filter(Objects::nonNull)
                .map(ArchiveEntry::getName)
                .map(this::normalizeArchiveFilename)
                .filter(n -> n.length() > dirFilenameSlash.length())
                .filter(n -> n.startsWith(dirFilenameSlash))
                .filter(n -> {
                    int slash = n.indexOf('/', dirFilenameSlash.length()); //another slash?
                    return slash == -1 || slash == n.length() - 1; //no other slash or it is the last
                })
                .collect(Collectors.toList());
    }

    @Nonnull
    public ExperimentSpecification getExperimentSpecification() {
        // Parsed once in the constructor, so every call returns that same object.
        return eSpec;
    }

    /**
     * Always true: the constructor fails when the archive has no ESpec description.
     */
    @Override
    public boolean isExperimentSpecificationPresent() {
        return true;
    }

    /**
     * The ESpec description found in the archive, under either accepted name (the constructor parses this too).
     */
    @Override
    @Nonnull
    public String getExperimentSpecificationYml() {
        return eSpecYmlContent;
    }

    /**
     * Reads from the archive stream, which reports end of data at the end of the current entry.
     */
    @Nonnull
    private static byte[] readEntryContent(@Nonnull ArchiveInputStream archiveInput, @Nonnull ArchiveEntry archiveEntry) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = archiveInput.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, read);
        }
        // A size of -1 means unknown and skips the check. A known size that differs from the bytes
        // read means the entry was cut short.
        if (archiveEntry.getSize() >= 0 && out.size() != archiveEntry.getSize())
            throw new IOException("Unexpected end of stream");
        return out.toByteArray();
    }

    @Nonnull
    private static String assureEndWithSlash(@Nonnull String path) {
        // "conf" becomes "conf/", and a name that already ends in a slash is returned as is.
        if(path.endsWith("/")) {
            return path;
        } else {
            return path + "/";
        }
    }

    /**
     * Like a Supplier, but it may throw IOException, so reopening a file or URL can fail with a
     * checked exception.
     */
    public interface InputStreamSupplierThrowingIOException {
        InputStream get() throws IOException;
    }

    /**
     * Raised when Commons Compress cannot recognise or decode the archive format.
     */
    public static class ESpecBundleInvalidArchiveException extends ESpecBundleInitException {
        public ESpecBundleInvalidArchiveException() {
        }

        public ESpecBundleInvalidArchiveException(String s) {
            super(s);
        }

        public ESpecBundleInvalidArchiveException(String s, Throwable throwable) {
            super(s, throwable);
        }

        public ESpecBundleInvalidArchiveException(Throwable throwable) {
            super(throwable);
        }

        public ESpecBundleInvalidArchiveException(String s, Throwable throwable, boolean b, boolean b1) {
            super(s, throwable, b, b1);
        }
    }
}
