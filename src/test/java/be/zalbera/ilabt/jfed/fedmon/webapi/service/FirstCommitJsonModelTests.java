package be.zalbera.ilabt.jfed.fedmon.webapi.service;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json_test.FedmonApiCommonTest;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json_test.JsonEmbeddedParentsAndChildrenTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the first commit's own JSON-LD model tests of the web API (they are compiled with the main code, in
 * 045_service): URI to class lookup and embedded parents/children of the linked testbed data. The first commit's
 * database tests of that folder are not run: they read "../fedmon-webapi-service-TESTING.yml" outside the project
 * and fixture data (fill_tables.sql, fixtures/*.json) that is not part of the first commit.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({FedmonApiCommonTest.class, JsonEmbeddedParentsAndChildrenTest.class})
public class FirstCommitJsonModelTests {
}
