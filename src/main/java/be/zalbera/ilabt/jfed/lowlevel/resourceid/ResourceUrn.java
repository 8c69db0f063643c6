package be.zalbera.ilabt.jfed.lowlevel.resourceid;

/** A URN naming a resource (e.g. a GENI URN), as its string value. */
public interface ResourceUrn {
    String getValue();
}
