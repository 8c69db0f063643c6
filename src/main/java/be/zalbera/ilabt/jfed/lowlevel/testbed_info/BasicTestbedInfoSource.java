/*
 * Builds a TestbedInfoSource from testbeds described in code: each builder's create() result goes,
 * in list order, into the list handed to the TestbedInfoSource constructor.
 */
package be.zalbera.ilabt.jfed.lowlevel.testbed_info;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a testbed directory from testbeds given in code.
 */
public final class BasicTestbedInfoSource {
    /**
     * Only the static factory is meant to be called.
     */
    private BasicTestbedInfoSource() {
    }

    public static TestbedInfoSource createFromTestbedBuilders(List<TestbedBuilder> testbedBuilders) {
        final List<Testbed> testbeds = new ArrayList<>();
        // An empty builder list passes an empty testbed list.
        for (TestbedBuilder b : testbedBuilders) testbeds.add(b.create());
        return new TestbedInfoSource(testbeds);
    }
}
