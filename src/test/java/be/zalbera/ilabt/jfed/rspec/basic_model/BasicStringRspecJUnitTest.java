/*
 * Runs three expectation methods of BasicStringRspecTest as JUnit tests, each test delegating to
 * one method.
 */
package be.zalbera.ilabt.jfed.rspec.basic_model;

import org.junit.Test;

/** Runs the expectations of the TestNG class BasicStringRspecTest under JUnit. */
public class BasicStringRspecJUnitTest {
    /**
     * JUnit 4 creates a new instance of the test class per test method, so each delegation gets
     * its own expectations object.
     */
    private final BasicStringRspecTest expectations = new BasicStringRspecTest();

    @Test
    public void wall2Manifest() {
        expectations.testWall2Manifest();
    }

    @Test
    public void wall2ManifestWithProxy() {
        expectations.testWall2ManifestWithProxy();
    }

    @Test
    public void helloGeniRequest() {
        expectations.testHelloGeni();
    }
}
