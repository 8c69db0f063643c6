package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json_test.FedmonApiCommonTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json_test.JsonEmbeddedParentsAndChildrenTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the JSON-LD model tests of the web API (they are compiled with the main code): URI to class lookup and
 * embedded parents/children of the linked testbed data. The database tests run in {@link WebApiServiceDbTests}.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({FedmonApiCommonTest.class, JsonEmbeddedParentsAndChildrenTest.class})
public class WebApiJsonModelTests {
}
