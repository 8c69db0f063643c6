package be.zalbera.ilabt.jfed.rspec.model;

/** The kinds of in-memory RSpec model: plain mutable objects, JavaFX-observable objects, or read-only snapshots. */
public enum ModelRspecType { BASIC, FX, IMMUTABLE }
