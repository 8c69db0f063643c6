package be.zalbera.ilabt.jfed.scanner;

/** Kind of aggregate manager software a scanned server runs. */
public enum AuthorityType {
    EMULAB, FOAM, ORCA, SFAWRAP, GCF
}
