/*
 * Manual tests of JiraClient against a live issue tracker: they search issue keys by summary text,
 * read an issue description, add a comment and create an issue. The class is @Ignore, so JUnit
 * skips it. The read tests depend on one existing issue, FEDIBBTDEV-2728, whose summary and
 * description must still match the asserted text.
 */
package be.zalbera.ilabt.jfed.bugreport.jira;

import be.zalbera.ilabt.jfed.util.IOUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class JiraClientTest {
	
	/**
	 * Reads the password file and trims it. A read failure becomes an unchecked exception, so the
	 * test methods need not declare IOException.
	 */
	private String getPassword() {
		try {
			return IOUtils.fileToString("/home/testuser/tmp/jira.pass").trim();
		} catch (IOException e) {
			throw new RuntimeException("Failed to read password", e);
		}
	}
	
	private JiraClient getJiraClient() {
		return new JiraClient("https://tracker.example", "testuser", getPassword());
	}
	
	@Test
	public void testJiraSearch() throws JiraClient.JiraException {
		JiraClient jiraClient = getJiraClient();
		
		// The search is limited to project FEDIBBTDEV with one summary phrase. The assertion needs
		// exactly one match, so any other issue whose summary matches makes the test fail.
		List<String> issueKeys = jiraClient.getIssueKeysMatchingSummarySearch("FEDIBBTDEV", 
				Collections.singletonList("Jira REST API java client"),
				true);
		System.out.println("Found issues: " + issueKeys);
		MatcherAssert.assertThat(issueKeys, Matchers.is(Matchers.equalTo(Collections.singletonList("FEDIBBTDEV-2728"))));
	}
	
	@Test
	public void testJiraDescription() throws JiraClient.JiraException {
		JiraClient jiraClient = getJiraClient();
		
		String description = jiraClient.getIssueDescription("FEDIBBTDEV-2728");
		System.out.println("Found description: " + description);
		// A containsString check, so extra text in the description still passes.
		MatcherAssert.assertThat(description, Matchers.containsString("This is a test of the Jira REST API java client."));
	}
	
	@Test
	public void testAddComment() throws JiraClient.JiraException {
		JiraClient jiraClient = getJiraClient();
		
		// please always have this test commented out or ignored in production code:
		jiraClient.addComment("FEDIBBTDEV-2728", "This is just a test comment. Ignore it.");
	}
	@Test
	public void testCreateIssue() throws JiraClient.JiraException {
		JiraClient jiraClient = getJiraClient();
		
		// please always have this test commented out or ignored in production code:
		String issueKey = jiraClient.createIssue("FEDIBBTDEV", "This is a test issue. Ignore it.", "This is the description of the test message.", "Task", 
				Collections.singletonList("testuser_todo"),
				Collections.singletonList("jFed FedMon"), "testuser", "Release_R5.7.0",
				Collections.singletonList("FEDIBBTDEV-2728"));
		System.out.println("Created issue: " + issueKey);
		// Checks only that the returned key contains the project key, not any particular issue
		// number.
		MatcherAssert.assertThat(issueKey, Matchers.containsString("FEDIBBTDEV"));
	}

}
