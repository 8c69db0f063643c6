/*
 * Assembles a Slice from its URN, status, expiration time and sliver list through chained setters,
 * after which create hands the current values to the Slice constructor.
 */
package be.zalbera.ilabt.jfed.bugreport;

import be.zalbera.ilabt.jfed.bugreport.model.Sliver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class SliceBuilder {
    private String sliceUrn;
    private String status;
    private Instant expirationDate;
    private List<Sliver> slivers;

    public SliceBuilder() {
    }

    /**
     * Seeds the builder from an existing slice; a null orig throws NullPointerException at the
     * first getter call.
     */
    public SliceBuilder(Slice orig) {
        this.sliceUrn = orig.getSliceUrn();
        this.status = orig.getStatus();
        this.expirationDate = orig.getExpirationDate();
        this.slivers = orig.getSlivers();
    }

    public SliceBuilder setSliceUrn(String sliceUrn) {
        this.sliceUrn = sliceUrn;
        return this;
    }

    public SliceBuilder setStatus(String status) {
        this.status = status;
        return this;
    }

    public SliceBuilder setExpirationDate(Instant expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    public SliceBuilder setSlivers(List<Sliver> slivers) {
        this.slivers = slivers;
        return this;
    }

    /**
     * Creates the sliver list on first add, so a builder that never adds or sets slivers passes
     * null rather than an empty list to create.
     */
    public SliceBuilder addSliver(@Nonnull final Sliver sliver) {
        if (this.slivers == null) {
            this.slivers = new ArrayList<>();
        }
        this.slivers.add(sliver);
        return this;
    }


    public Slice create() {
        return new Slice(sliceUrn, status, expirationDate, slivers);
    }

}
