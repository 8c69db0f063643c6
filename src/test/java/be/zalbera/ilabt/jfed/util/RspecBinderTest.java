package be.zalbera.ilabt.jfed.util;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

/** Bind the unbound nodes of a provided request RSpec to the tested testbed (the experiment setup's "bind unbound nodes"). */
public class RspecBinderTest {
    private static final String CM = "urn:publicid:IDN+wall2.example.org+authority+cm";
    private static final String RSPEC = "<rspec xmlns=\"http://www.geni.net/resources/rspec/3\" type=\"request\">"
            + "<node client_id=\"a\"><interface client_id=\"a:if0\"/></node>"
            + "<node client_id=\"b\" component_manager_id=\"urn:publicid:IDN+other.example.org+authority+cm\"><interface client_id=\"b:if0\"/></node>"
            + "<link client_id=\"l\"><component_manager name=\"urn:publicid:IDN+other.example.org+authority+cm\"/>"
            + "<interface_ref client_id=\"a:if0\"/><interface_ref client_id=\"b:if0\"/></link></rspec>";

    @Test
    public void unboundNodeAndItsLinkGetTheTarget() {
        List<String> warnings = new ArrayList<>();
        String bound = RspecBinder.bindUnboundTo(warnings::add, warnings::add, s -> { }, RSPEC, CM);

        assertTrue(warnings.toString(), warnings.isEmpty());
        ModelRspec model = new RequestRspecSource(bound, ModelRspecType.BASIC).getModelRspec();
        assertEquals(CM, model.getNodeByClientId("a").getComponentManagerId().getValue());
        assertEquals("urn:publicid:IDN+other.example.org+authority+cm", model.getNodeByClientId("b").getComponentManagerId().getValue());
        assertEquals(2, model.getLinkByClientId("l").getComponentManagerUrns().size());
    }

    @Test
    public void invalidTargetLeavesRspecUnchanged() {
        List<String> warnings = new ArrayList<>();
        assertSame(RSPEC, RspecBinder.bindUnboundTo(warnings::add, warnings::add, s -> { }, RSPEC, "not-a-urn"));
        assertEquals(1, warnings.size());
    }
}
