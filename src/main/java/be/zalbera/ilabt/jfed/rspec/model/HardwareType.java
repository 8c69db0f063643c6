package be.zalbera.ilabt.jfed.rspec.model;

import java.util.Objects;

/** A hardware type of an (advertised) node, optionally with the number of slots (emulab:node_type type_slots). */
public class HardwareType {
    private final String name;
    private final String typeSlots;

    public HardwareType(String name) { this(name, null); }

    public HardwareType(String name, String typeSlots) {
        this.name = name;
        this.typeSlots = typeSlots;
    }

    public String getName() { return name; }
    public String getTypeSlots() { return typeSlots; }

    public boolean hasTypeSlots() { return getTypeSlotsInt() != null; }

    /** The type slots as a number, or null when absent or not numeric ("unlimited"). */
    public Integer getTypeSlotsInt() {
        if (typeSlots == null) return null;
        try {
            return Integer.parseInt(typeSlots.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HardwareType)) return false;
        HardwareType that = (HardwareType) o;
        return Objects.equals(name, that.name) && Objects.equals(typeSlots, that.typeSlots);
    }

    @Override
    public int hashCode() { return Objects.hash(name, typeSlots); }

    @Override
    public String toString() { return name; }
}
