package be.zalbera.ilabt.jfed.rspec.model;

/** An openflow datapath element of an RSpec (kept as read, written back as read). */
public interface OpenflowDataPath {
    String getName();
    String getDpid();
    String getType();
}
