package be.zalbera.ilabt.jfed.testing.base;

/**
 * The configuration of an {@link ApiTest}: a Jackson-(de)serialisable object, given to the test as JSON text.
 * Each test names its config class in its {@link ApiTestMetaData}.
 */
public interface ApiTestConfig {
}
