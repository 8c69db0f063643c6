/*
 * Holds a node's sliver type as one unchangeable value: a name, disk images, nullable Xen cores,
 * RAM and disk numbers, extra XML, disk image list refs, flavors and flavor list refs. Each list
 * is copied into an unmodifiable list at construction, and a null collection becomes an empty
 * list. So the list getters never return null, and later changes to the caller's collection do not
 * show. SliverTypeBuilder reads these getters to start a copy and passes its own lists back
 * through the nine-argument constructor.
 */
package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A sliver_type of a node: its name, disk images, optional Xen settings (cores, ram, disk) and any other XML it
 * holds. Instances do not change; use {@link SliverTypeBuilder} to make a changed copy.
 */
public class SliverType {
    private final String name;
    private final List<DiskImage> diskImages;
    private final Integer xenCores;
    private final Integer xenRam;
    private final Integer xenDisk;
    private final List<ExtraXml> extraXml;
    private final List<String> diskImageListRefs;
    private final List<String> flavors;
    private final List<String> flavorListRefs;

    public SliverType(String name, Collection<DiskImage> diskImages, Integer xenCores, Integer xenRam, Integer xenDisk, Collection<ExtraXml> other) {
        // The short form passes null for the two ref lists and the flavors, so those come out
        // empty.
        this(name, diskImages, xenCores, xenRam, xenDisk, other, null, null, null);
    }

    public SliverType(String name, Collection<DiskImage> diskImages, Integer xenCores, Integer xenRam, Integer xenDisk, Collection<ExtraXml> other,
                      Collection<String> diskImageListRefs, Collection<String> flavors, Collection<String> flavorListRefs) {
        this.name = name;
        this.diskImages = copy(diskImages);
        this.xenCores = xenCores;
        this.xenRam = xenRam;
        this.xenDisk = xenDisk;
        this.extraXml = copy(other);
        this.diskImageListRefs = copy(diskImageListRefs);
        this.flavors = copy(flavors);
        this.flavorListRefs = copy(flavorListRefs);
    }

    private static <T> List<T> copy(Collection<T> c) {
        // new ArrayList takes a snapshot before the list is wrapped; null elements inside the
        // collection are kept.
        return c == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(c));
    }

    public String getName() { return name; }
    public List<DiskImage> getDiskImages() { return diskImages; }
    public Integer getXenCores() { return xenCores; }
    public Integer getXenRam() { return xenRam; }
    public Integer getXenDisk() { return xenDisk; }
    public List<ExtraXml> getExtraXml() { return extraXml; }
    public List<String> getDiskImageListRefs() { return diskImageListRefs; }
    public List<String> getFlavors() { return flavors; }
    public List<String> getFlavorListRefs() { return flavorListRefs; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SliverType)) return false;
        SliverType s = (SliverType) o;
        // Lists compare element by element in order, so the same flavors in a different order make
        // two types unequal.
        return Objects.equals(name, s.name) && diskImages.equals(s.diskImages) && Objects.equals(xenCores, s.xenCores)
                && Objects.equals(xenRam, s.xenRam) && Objects.equals(xenDisk, s.xenDisk) && extraXml.equals(s.extraXml)
                && diskImageListRefs.equals(s.diskImageListRefs) && flavors.equals(s.flavors) && flavorListRefs.equals(s.flavorListRefs);
    }

    @Override
    public int hashCode() { return Objects.hash(name, diskImages, xenCores, xenRam, xenDisk); }

    @Override
    public String toString() { return name; }
}
