package be.zalbera.ilabt.jfed.rspec.util;

/** Told how far a long RSpec operation (such as parsing a large advertisement) has come. */
public interface ProgressHandler {
    /** @param done work done so far, out of total */
    void onProgress(long done, long total);
}
