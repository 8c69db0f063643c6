/*
 * Immutable value holding an Ansible playbook source and an optional output filename, copyable
 * from any ExecuteAnsiblePlaybook implementation; equality, hashing and the text form are all
 * built from those two fields.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.ExecuteAnsiblePlaybook;

import java.util.Objects;

public class BasicExecuteAnsiblePlaybook implements ExecuteAnsiblePlaybook {

	/**
	 * source of the playbook
	 */
	private final String source;

	/**
	 * optional filename
	 */
	private final String outputFilename;

	public BasicExecuteAnsiblePlaybook(String source, String outputFilename) {
		this.source = source;
		this.outputFilename = outputFilename;
	}

	public BasicExecuteAnsiblePlaybook(ExecuteAnsiblePlaybook o) {
		this.source = o.getSource();
		this.outputFilename = o.getOutputFilename();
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
		// Compares against the interface rather than this class, so an instance can equal another
		// implementation carrying the same source and filename.
		if (!(o instanceof ExecuteAnsiblePlaybook)) return false;

		ExecuteAnsiblePlaybook that = (ExecuteAnsiblePlaybook) o;
		if (outputFilename != null ? !Objects.equals(outputFilename, that.getOutputFilename()) : that.getOutputFilename() != null)
			return false;
		if (source != null ? !Objects.equals(source, that.getSource()) : that.getSource() != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Null fields hash as 0; with both fields null the result is 31 * 0 + 0 = 0.
		int result = source != null ? source.hashCode() : 0;
		result = 31 * result + (outputFilename != null ? outputFilename.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// The outputFilename part is left out entirely when it is null.
		return "BasicExecuteAnsibleCookbook{" +
				"source='" + source + '\'' +
				(outputFilename == null ? "" : (", outputFilename='" + outputFilename + '\'')) +
				"}";
	}
}
