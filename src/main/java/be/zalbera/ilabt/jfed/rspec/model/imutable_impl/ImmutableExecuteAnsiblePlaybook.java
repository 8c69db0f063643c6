/*
 * Read-only value holder for a playbook execution entry: a source and an optional output filename,
 * copied once from another ExecuteAnsiblePlaybook. Equality compares those two fields against any
 * ExecuteAnsiblePlaybook, read through its getters. hashCode combines the same two fields, so
 * equal objects of this class hash alike.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.ExecuteAnsiblePlaybook;

import java.util.Objects;

public class ImmutableExecuteAnsiblePlaybook implements ExecuteAnsiblePlaybook {

    private final String source;

    private final String outputFilename;

    public ImmutableExecuteAnsiblePlaybook(ExecuteAnsiblePlaybook orig) {
        source = orig.getSource();
        outputFilename = orig.getOutputFilename();
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getOutputFilename() {
        return outputFilename;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Checks instanceof on the interface rather than comparing classes, so another
        // implementation holding the same values can compare equal.
        if (!(o instanceof ExecuteAnsiblePlaybook)) return false;

        ExecuteAnsiblePlaybook that = (ExecuteAnsiblePlaybook) o;

        // Two nulls count as equal and null against a value as different; for example a null
        // outputFilename here matches only a null getOutputFilename().
        if (outputFilename != null ? !Objects.equals(outputFilename, that.getOutputFilename()) : that.getOutputFilename() != null)
            return false;
        if (source != null ? !Objects.equals(source, that.getSource()) : that.getSource() != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Null fields contribute 0; with both fields null the result is 31*0+0 = 0.
        int result = source != null ? source.hashCode() : 0;
        result = 31 * result + (outputFilename != null ? outputFilename.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Leaves the outputFilename part out entirely when it is null.
        return "ImmutableExecuteAnsibleCookbook{" +
                "source='" + source + '\'' +
                (outputFilename==null ? "" : ", outputFilename='" + outputFilename + '\'') +
                '}';
    }
}
