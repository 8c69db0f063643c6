/*
 * Adds no state to the URI-only builder; both constructors just pass on, so a copy keeps the
 * original's URI and embedding flag.
 */
package be.zalbera.ilabt.util.jsonld.impl;

/** Base of builders of {@link ForeignIdObject}s. */
public abstract class ForeignIdObjectBuilder<T extends ForeignIdObject, B extends ForeignIdObjectBuilder<T, B>> extends UriOnlyObjectBuilder<T, B> {
    protected ForeignIdObjectBuilder() { }

    protected ForeignIdObjectBuilder(T orig) {
        super(orig);
    }
}
