package be.zalbera.ilabt.jfed.experiment;

/**
 * Groups experiment parts that live in one outside container (e.g. a GTS project).
 */
public interface ExperimentPartsContainer {
    String getName();

    boolean shouldBeDestroyedOnTermination();
}
