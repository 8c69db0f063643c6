/*
 * Supplies three fixed OAuth access token builders, together with a separate token for insert
 * tests, to tests through the inherited BasicObjectTestCollection list. assertSameDetails compares
 * tokens by username, service provider base URL and token value.
 */
package be.zalbera.ilabt.jfed.bugreport.dao;

import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class OAuthAccessTokenTestCollection extends BasicObjectTestCollection<OAuthAccessToken, OAuthAccessTokenBuilder> {
	/**
	 * The clock is stored only so tests can build time values that match this collection.
	 */
	private final Clock clock;
	
	public OAuthAccessTokenTestCollection() {
		// The default is a fixed clock in UTC, so every instant a test derives from it is the same
		// on every run.
		this(Clock.fixed(Instant.ofEpochSecond(1264896000L), ZoneId.of("UTC"))); //2010-01-31T00:00:00Z
	}
	
	public OAuthAccessTokenTestCollection(Clock clock) {
		super(OAuthAccessToken.class, OAuthAccessTokenBuilder.class);
		this.clock = clock;
		
		final OAuthAccessTokenBuilder oAuthAccessToken1 = new OAuthAccessTokenBuilder();
		oAuthAccessToken1.setUsername("user1");
		oAuthAccessToken1.setServiceProviderBaseUrl("http://example.com/");
		oAuthAccessToken1.setAccessToken("FakeAccessToken1");
		all.add(oAuthAccessToken1);
		
		final OAuthAccessTokenBuilder oAuthAccessToken2 = new OAuthAccessTokenBuilder();
		oAuthAccessToken2.setUsername("user2");
		oAuthAccessToken2.setServiceProviderBaseUrl("http://example.com/");
		oAuthAccessToken2.setAccessToken("FakeAccessToken2");
		all.add(oAuthAccessToken2);
		
		// Token 3 reuses user1 with a different base URL, and token 2 shares token 1's URL with
		// another user, so a lookup must match on both fields to pick the right token.
		final OAuthAccessTokenBuilder oAuthAccessToken3 = new OAuthAccessTokenBuilder();
		oAuthAccessToken3.setUsername("user1");
		oAuthAccessToken3.setServiceProviderBaseUrl("http://example.com/2/");
		oAuthAccessToken3.setAccessToken("FakeAccessToken3");
		all.add(oAuthAccessToken3);
	}
	
	public Clock getClock() {
		return clock;
	}
	
	@Override
	public void assertSameDetails(OAuthAccessToken actual, OAuthAccessToken expected) {
		assertThat(actual.getUsername(), is(equalTo(expected.getUsername())));
		assertThat(actual.getServiceProviderBaseUrl(), is(equalTo(expected.getServiceProviderBaseUrl())));
		assertThat(actual.getAccessToken(), is(equalTo(expected.getAccessToken())));
	}
	
	/**
	 * The username and URL here match none of the three fixtures, so inserting this token does not
	 * collide with existing rows.
	 */
	public OAuthAccessToken getForInsert() {
		return new OAuthAccessTokenBuilder()
				.setUsername("dummy5")
				.setServiceProviderBaseUrl("http://example.com/5/")
				.setAccessToken("dummytokenInsert")
				.create();
	}
	
}
