package be.zalbera.ilabt.jfed.espec.model;

import javax.annotation.Nonnull;

/** Generated random content: format password, alphanum, base64 or binary, of the given length. */
public class GeneratedRandomFileSource extends FileSource {
    @Nonnull private final String format;
    private final int length;

    public GeneratedRandomFileSource(@Nonnull SourceType type, @Nonnull String value, @Nonnull String basename, @Nonnull String format, int length) {
        super(type, value, basename);
        this.format = format;
        this.length = length;
    }

    @Nonnull
    public String getFormat() {
        return format;
    }

    public int getLength() {
        return length;
    }
}
