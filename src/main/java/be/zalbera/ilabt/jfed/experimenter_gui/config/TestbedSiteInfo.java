/*
 * Holds one testbed site's URN and hrn together with observable counts of available and total
 * components, which a UI can bind to through the property accessors and update in place. Equality
 * and hashing use only the URN, so changing the counts does not alter a site's membership in a set
 * or its key in a map.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.config;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Objects;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class TestbedSiteInfo {
    private final GeniUrn urn;
    private final String hrn;
    private final IntegerProperty availableComponents;
    private final IntegerProperty totalComponents;

    public TestbedSiteInfo(GeniUrn urn, String hrn) {
        this.urn = urn;
        this.hrn = hrn;
        // -1 marks both counts as not yet known until they are set through the properties or given
        // to the four-argument constructor.
        this.availableComponents = new SimpleIntegerProperty(-1);
        this.totalComponents = new SimpleIntegerProperty(-1);
    }

    public TestbedSiteInfo(GeniUrn urn, String hrn, int availableComponents, int totalComponents) {
        this.urn = urn;
        this.hrn = hrn;
        this.availableComponents = new SimpleIntegerProperty(availableComponents);
        this.totalComponents = new SimpleIntegerProperty(totalComponents);
    }

    public GeniUrn getUrn() {
        return urn;
    }

    public String getHrn() {
        return hrn;
    }

    public int getAvailableComponents() {
        return availableComponents.get();
    }

    public IntegerProperty availableComponentsProperty() {
        return availableComponents;
    }

    public int getTotalComponents() {
        return totalComponents.get();
    }

    public IntegerProperty totalComponentsProperty() {
        return totalComponents;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TestbedSiteInfo that = (TestbedSiteInfo) o;
        // The hrn and the counts are ignored, so two entries with the same URN are equal even when
        // their counts differ.
        return Objects.equals(urn, that.urn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(urn);
    }

    @Override
    public String toString() {
        return "TestbedSiteInfo{" +
                "urn=" + urn +
                ", hrn='" + hrn + '\'' +
                ", availComps=" + availableComponents.intValue() +
                ", totalComps=" + totalComponents.intValue() +
                '}';
    }
}
