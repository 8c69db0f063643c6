/*
 * Manual tests that call a live service desk through JiraClient: they look up a service desk id by
 * key, look up a request type id by name, and create a real request. The class is @Ignore, so
 * JUnit skips it. Running it needs network access and a password file on the local machine.
 */
package be.zalbera.ilabt.jfed.bugreport.jira;

import be.zalbera.ilabt.jfed.util.IOUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.Random;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class HelpDeskClientTest {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	
	/**
	 * Reads the password from a local file and trims surrounding whitespace such as a trailing
	 * newline. An IOException is wrapped in an unchecked exception, so the test methods need not
	 * declare it.
	 */
	private String getPassword() {
		try {
			return IOUtils.fileToString("/home/testuser/tmp/jira.pass").trim();
		} catch (IOException e) {
			throw new RuntimeException("Failed to read password", e);
		}
	}
	
	/**
	 * Builds a new client for each test. The password file is read on every call.
	 */
	private JiraClient getJiraClient() {
		return new JiraClient("https://support.example", "testuser", getPassword());
	}
	
	@Test
	public void testGetServiceIDKey() throws JiraClient.JiraException {
		JiraClient jiraClient = getJiraClient();
		
		String id = jiraClient.getServiceDeskIdByKey("ILABT");
		System.out.println("Found service desk ID: " + id);
		// The test passes only while the remote desk with key ILABT has id "2".
		MatcherAssert.assertThat(id, Matchers.is(Matchers.equalTo("2")));
	}
	
	@Test
	public void getRequestTypeIdByName() throws JiraClient.JiraException, JsonProcessingException {
		JiraClient jiraClient = getJiraClient();
		
		// The request-type lookup needs the numeric desk id, so the key is resolved first.
		String serviceDeskId = jiraClient.getServiceDeskIdByKey("ILABT");
		
		String id = jiraClient.getRequestTypeIdByName(serviceDeskId, "Ask question");
		System.out.println("Found RequestTypeId id: " + id);
		MatcherAssert.assertThat(id, Matchers.is(Matchers.equalTo("16")));
	}
	
	@Test
	public void testCreateRequest() throws JiraClient.JiraException, JsonProcessingException {
		JiraClient jiraClient = getJiraClient();
		
		// A random int, possibly negative, is added to the summary so that requests made by
		// repeated runs can be told apart.
		int testGeneratedId = new Random().nextInt();
		
		// Each run creates a real request on the remote desk. The 16 passed here is the same
		// request type id that getRequestTypeIdByName expects for "Ask question".
		String id = jiraClient.createRequest("ILABT",
				"Test of the Jira ServiceDesk REST API random " + testGeneratedId,
				"This is a test of the Jira ServiceDesk REST API. " +
						"(A random number is added to the summary for debugging/testing purposes)" +
						"You can ignore it, and later completely remove it.",
				16,
				Collections.emptyList(), "testuser@mail.example", "Test User TESTING REST API",
				null
		);
		System.out.println("Found request id: " + id);
		MatcherAssert.assertThat(id, Matchers.is(Matchers.notNullValue()));
	}

}
