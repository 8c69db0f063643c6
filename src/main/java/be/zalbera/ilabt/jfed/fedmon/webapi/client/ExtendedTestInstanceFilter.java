/*
 * Extends the base test-instance filter with two optional yes/no criteria, whether an instance
 * needs to run and whether it has active tasks, and writes them into a request URI's query string.
 * The constructors mirror the base class's constructors and either leave both criteria empty, take
 * them as arguments, or copy them from another filter. When the URI is built, the base class adds
 * its parameters first, and then each extra criterion is added only if it is set.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.client;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.http.client.utils.URIBuilder;

public class ExtendedTestInstanceFilter extends TestInstanceFilter {

    /**
     * An empty Optional means no constraint on that property. A null value is also treated as
     * unset by the has...Filter checks.
     */
    protected final Optional<Boolean> needsToRun;
    protected final Optional<Boolean> hasActiveTasks;

    /**
     * Like the next three constructors, this leaves both extra criteria empty, so the filter adds
     * no parameters beyond the base class's.
     */
    public ExtendedTestInstanceFilter(int testInstanceId) {
        super(testInstanceId);
        needsToRun = Optional.empty();
        hasActiveTasks = Optional.empty();
    }

    public ExtendedTestInstanceFilter(List<Integer> testInstanceIds) {
        super(testInstanceIds);
        needsToRun = Optional.empty();
        hasActiveTasks = Optional.empty();
    }

    public ExtendedTestInstanceFilter(List<String> versionName, List<String> testInstanceName, List<String> testDefinitionName, List<Integer> testInstanceId, List<String> testbedCategory, List<String> testbedGeniName, List<String> testbedName, List<String> testbedUrns, Optional<Boolean> disabled) {
        super(versionName, testInstanceName, testDefinitionName, testInstanceId, testbedCategory, testbedGeniName, testbedName, testbedUrns, disabled);
        needsToRun = Optional.empty();
        hasActiveTasks = Optional.empty();
    }

    public ExtendedTestInstanceFilter(String versionNameArgString, String testInstanceNameArgString, String testDefinitionNameArgString, String testInstanceIdArgString, String testbedCategoryArgString, String testbedGeniNameArgString, String testbedNameArgString, String testbedUrnsArgString, Optional<Boolean> disabled) {
        super(versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString, testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedNameArgString, testbedUrnsArgString, disabled);
        needsToRun = Optional.empty();
        hasActiveTasks = Optional.empty();
    }

    /**
     * The Optionals are stored as given. A null argument is tolerated because hasNeedsToRunFilter
     * and hasActiveTasksFilter check for null before use.
     */
    public ExtendedTestInstanceFilter(List<String> versionName, List<String> testInstanceName, List<String> testDefinitionName, List<Integer> testInstanceId, List<String> testbedCategory, List<String> testbedGeniName, List<String> testbedName, List<String> testbedUrns, Optional<Boolean> disabled, Optional<Boolean> needsToRun, Optional<Boolean> hasActiveTasks) {
        super(versionName, testInstanceName, testDefinitionName, testInstanceId, testbedCategory, testbedGeniName, testbedName, testbedUrns, disabled);
        this.needsToRun = needsToRun;
        this.hasActiveTasks = hasActiveTasks;
    }

    public ExtendedTestInstanceFilter(String versionNameArgString, String testInstanceNameArgString, String testDefinitionNameArgString, String testInstanceIdArgString, String testbedCategoryArgString, String testbedGeniNameArgString, String testbedNameArgString, String testbedUrnsArgString, Optional<Boolean> disabled, Optional<Boolean> needsToRun, Optional<Boolean> hasActiveTasks) {
        super(versionNameArgString, testInstanceNameArgString, testDefinitionNameArgString, testInstanceIdArgString, testbedCategoryArgString, testbedGeniNameArgString, testbedNameArgString, testbedUrnsArgString, disabled);
        this.needsToRun = needsToRun;
        this.hasActiveTasks = hasActiveTasks;
    }

    /**
     * The copy shares the same Optional references as the source, which is harmless because
     * Optional is immutable.
     */
    public ExtendedTestInstanceFilter(ExtendedTestInstanceFilter testInstanceFilter) {
        super(testInstanceFilter);
        needsToRun = testInstanceFilter.getNeedsToRun();
        hasActiveTasks = testInstanceFilter.getHasActiveTasks();
    }

    /**
     * Turns a plain base filter into an extended one by adding the two criteria to the copied base
     * settings.
     */
    public ExtendedTestInstanceFilter(TestInstanceFilter testInstanceFilter, Optional<Boolean> needsToRun, Optional<Boolean> hasActiveTasks) {
        super(testInstanceFilter);
        this.needsToRun = needsToRun;
        this.hasActiveTasks = hasActiveTasks;
    }

    public Optional<Boolean> getHasActiveTasks() {
        return hasActiveTasks;
    }

    public Optional<Boolean> getNeedsToRun() {
        return needsToRun;
    }

    /**
     * The null check keeps this from throwing when a constructor was given null instead of
     * Optional.empty().
     */
    public boolean hasActiveTasksFilter() {
        return (hasActiveTasks != null) && hasActiveTasks.isPresent();
    }

    public boolean hasNeedsToRunFilter() {
        return (needsToRun != null) && needsToRun.isPresent();
    }

    /**
     * Example: with hasActiveTasks = Optional.of(true) and needsToRun empty, only activeTasks=true
     * is appended after the base parameters, and nextrun is omitted. Concatenating with "" turns
     * each Boolean into the text "true" or "false".
     */
    @Nonnull
    @Override
    public URIBuilder addToUriParameters(@Nonnull URIBuilder builder) {
        // The base parameters must be added first, so each extra parameter follows them in the
        // query string.
        builder = super.addToUriParameters(builder);

        //activeTasks=true
        if (hasActiveTasksFilter())
            builder = builder.addParameter("activeTasks", "" + hasActiveTasks.get());

        //nextrun=true
        if (hasNeedsToRunFilter())
            builder = builder.addParameter("nextrun", "" + needsToRun.get());

        return builder;
    }
}
