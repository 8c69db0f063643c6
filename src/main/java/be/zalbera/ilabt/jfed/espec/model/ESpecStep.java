package be.zalbera.ilabt.jfed.espec.model;

/** One step of an ESpec run (an upload, an execute, a playbook...); used to rerun part of an ESpec. */
public interface ESpecStep {
}
