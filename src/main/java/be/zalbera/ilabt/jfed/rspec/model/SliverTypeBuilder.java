/*
 * Gathers the fields of a SliverType in mutable form and builds an unchangeable one. Starting from
 * an existing SliverType copies all nine values into the builder's own lists, so edits leave the
 * original untouched. build can run more than once. Each call hands the current lists to the
 * SliverType constructor, which copies them, so later additions affect only later builds.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Builds a {@link SliverType}, possibly starting from a copy of another one. */
public class SliverTypeBuilder {
    private String name;
    private final List<DiskImage> diskImages = new ArrayList<>();
    private Integer xenCores;
    private Integer xenRam;
    private Integer xenDisk;
    private final List<ExtraXml> extraXml = new ArrayList<>();
    private final List<String> diskImageListRefs = new ArrayList<>();
    private final List<String> flavors = new ArrayList<>();
    private final List<String> flavorListRefs = new ArrayList<>();

    public SliverTypeBuilder(String name) {
        this.name = name;
    }

    public SliverTypeBuilder(SliverType orig) {
        this.name = orig.getName();
        // The original's lists are unmodifiable, so their elements are copied into this builder's
        // own ArrayLists, not shared.
        this.diskImages.addAll(orig.getDiskImages());
        this.xenCores = orig.getXenCores();
        this.xenRam = orig.getXenRam();
        this.xenDisk = orig.getXenDisk();
        this.extraXml.addAll(orig.getExtraXml());
        this.diskImageListRefs.addAll(orig.getDiskImageListRefs());
        this.flavors.addAll(orig.getFlavors());
        this.flavorListRefs.addAll(orig.getFlavorListRefs());
    }

    public SliverTypeBuilder name(String name) { this.name = name; return this; }
    public SliverTypeBuilder addDiskImage(DiskImage diskImage) { diskImages.add(diskImage); return this; }
    /**
     * Only the disk images have a replace-all step; the other lists only grow and keep duplicates.
     * A null collection throws NullPointerException after the list has already been cleared.
     */
    public SliverTypeBuilder setDiskImages(Collection<DiskImage> images) { diskImages.clear(); diskImages.addAll(images); return this; }
    public SliverTypeBuilder xenCores(Integer v) { xenCores = v; return this; }
    public SliverTypeBuilder xenRam(Integer v) { xenRam = v; return this; }
    public SliverTypeBuilder xenDisk(Integer v) { xenDisk = v; return this; }
    public SliverTypeBuilder addExtraXml(ExtraXml x) { extraXml.add(x); return this; }
    public SliverTypeBuilder addDiskImageListRef(String ref) { diskImageListRefs.add(ref); return this; }
    public SliverTypeBuilder addFlavor(String flavor) { flavors.add(flavor); return this; }
    public SliverTypeBuilder addFlavorListRef(String ref) { flavorListRefs.add(ref); return this; }

    public SliverType build() {
        return new SliverType(name, diskImages, xenCores, xenRam, xenDisk, extraXml, diskImageListRefs, flavors, flavorListRefs);
    }
}
