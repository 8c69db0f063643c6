/*
 * Produces the content of one file source according to its type. isFast tells callers which types
 * can be fetched inline (BUNDLED, DIRECT, GENERATED) and which should run in the background
 * (DOWNLOAD, GIT, GITHUB). fetchBytes dispatches to a per-type private method; for GENERATED it
 * supports only the "random" value, whose bytes come from generateRandom.
 */
package be.zalbera.ilabt.jfed.espec.filefetcher;

import be.zalbera.ilabt.jfed.espec.bundle.ESpecBundle;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.GeneratedRandomFileSource;
import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

public class FileFetcher {

    @Nonnull private final FileSource fileSource;
    @Nonnull private final ESpecBundle bundle;

    public FileFetcher(@Nonnull FileSource fileSource, @Nonnull ESpecBundle bundle) {
        this.fileSource = fileSource;
        this.bundle = bundle;
    }

    @Nonnull
    public FileSource getFileSource() {
        return fileSource;
    }

    @Nonnull
    public ESpecBundle getBundle() {
        return bundle;
    }

    //-- methods FOR USERS of this class

    public boolean isFast() {
        // Any type not listed in this switch falls through to the IllegalStateException below.
        switch (fileSource.getType()) {
            case BUNDLED:
                return true;
            case DIRECT:
                return true;
            case DOWNLOAD:
                return false;
            case GIT:
                return false;
            case GITHUB:
                return false;
            case GENERATED:
                return true;
        }

        throw new IllegalStateException("Unsupported FileSource type: " + fileSource.getType().name());
    }


    @Nonnull
    public byte[] fetchBytes() throws IOException {
        switch (fileSource.getType()) {
            case BUNDLED:
                return fetchBundled();
            case DIRECT:
                return fetchDirect();
            case DOWNLOAD:
                return fetchDownload();
            case GIT:
                return fetchGit();
            case GITHUB:
                return fetchGithub();
            case GENERATED:
                // The value is matched case-insensitively, so "Random" works too; other GENERATED
                // values throw, and the file manager skips generated key pairs before ever calling
                // this.
                switch(fileSource.getValue().toLowerCase()){
                    case "random":
                        if(!(fileSource instanceof GeneratedRandomFileSource)) {
                            throw new IllegalStateException("Internal bug: random fileSource should be instance of GeneratedRandomFileSource, not " + fileSource.getClass().getName());
                        }
                        return generateRandom((GeneratedRandomFileSource) fileSource);
                    default:
                        throw new IllegalStateException("fetchBytes should not be called for GENERATED " + fileSource.getValue());
                }
        }

        throw new IllegalStateException("Unsupported FileSource type: " + fileSource.getType().name());
    }

    /**
     * The format is trimmed and lowercased, so " Base64 " selects base64; text formats are encoded
     * as UTF-8 bytes, and an unknown format throws IllegalStateException.
     */
    public static byte[] generateRandom(GeneratedRandomFileSource fileSource) {
        String format = fileSource.getFormat();
        int len = fileSource.getLength();

        switch (format.trim().toLowerCase()) {
            case "password":
                return RandomDataGenerator.generatePassword(len).getBytes(StandardCharsets.UTF_8);
            case "binary":
                return RandomDataGenerator.generateBinary(len);
            case "base64":
                return RandomDataGenerator.generateBase64(len).getBytes(StandardCharsets.UTF_8);
            case "alphanum":
                return RandomDataGenerator.generateAlphaNum(len).getBytes(StandardCharsets.UTF_8);
        }

        throw new IllegalStateException("generate:random does not support format \"" + format + "\"");
    }

    //-- private methods that handle the fetching for each source type

    @Nonnull
    private byte[] fetchBundled() throws IOException {
        // The source value is used as the name of the file inside the bundle.
        return bundle.getFileContent(fileSource.getValue());
    }

    @Nonnull
    private byte[] fetchDirect() {
        // For DIRECT sources the value itself is the file content, stored as its UTF-8 bytes.
        return fileSource.getValue().getBytes(StandardCharsets.UTF_8);
    }

    @Nonnull
    private byte[] fetchDownload() {
        // The value must be a URL; a malformed URL or a read error is rethrown as an unchecked
        // RuntimeException rather than an IOException.
        try {
            URL url = new URL(fileSource.getValue());
            return IOUtils.urlToByteArray(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Invalid URL", e);
        } catch (IOException e) {
            throw new RuntimeException("Error reading URL", e);
        }
    }

    @Nonnull
    private byte[] fetchGit() {
        //TODO
        throw new RuntimeException("Not yet implemented");
    }

    @Nonnull
    private byte[] fetchGithub() {
        //TODO
        throw new RuntimeException("Not yet implemented");
    }
}
