/*
 * Builds three fixed call records in a list whose order sets each record's index, with every start
 * and stop time taken from one clock so expected dates can be recomputed. A test can store or
 * serialize a record, read it back, and pass both to assertSame, which compares them getter by
 * getter. Indexes 0 and 1 hold distinct non-null values. Index 2 has only its first argument set,
 * to test how nulls round-trip.
 */
package be.zalbera.ilabt.jfed.bugreport.test;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Proxy;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class BugReportCallTestCollection {
	/**
	 * Source of the instant that every start and stop time is offset from; getClock exposes it so
	 * a test can derive the same dates.
	 */
	private final Clock clock;
	/**
	 * Insertion order is the index order used by getByIndex: 0, 1, 2.
	 */
	private final List<SerializableApiCallDetails> all;
	
	public BugReportCallTestCollection() {
		// A fixed UTC clock makes each Date argument identical on every run, so stored timestamps
		// can be compared with equalTo.
		this(Clock.fixed(Instant.ofEpochSecond(1_264_896_000), ZoneId.of("UTC")));
	}
	
	public BugReportCallTestCollection(Clock clock) {
		// Must be assigned before the blocks below, because each of them reads clock.instant()
		// while building its dates.
		this.clock = clock;
		all = new ArrayList<>();
		
		{
			// Index 0: strings end in 1, port 22, 0 in the int slot and true in the boolean slot;
			// with clock instant T, start is T minus 9 minutes and stop is T minus 8 minutes, a
			// one-minute call.
			SerializableApiCallDetails s = new SerializableApiCallDetails(
					11,
					"authorityName1",
					"authorityUrn1",
					"baseServerUrl1",
					"callServerUrl1",
					new JFedConnection.SshProxyInfo("hostname1", 22, Proxy.limitUsername("usrname1"), null, "hostKey1"),
					"connectionSslAuthUserUrn1",
					"connectionBasicHttpAuthUsername1",
					"connectionId1",
					"connectionSslAuthUserCertificates1",
					"connectionAuthenticationMethod1",
					"connectionProtocol1",
					"connectionType1",
					"httpRequestStatusLine1",
					"httpRequestHeaders1",
					"httpRequest1",
					"httpResponseStatusLine1",
					"httpResponseHeaders1",
					"httpResponse1",
					"apiName1",
					"javaMethodName1",
					"geniMethodName1",
					"xmlRpcRequestJsonString1",
					"xmlRpcResponseJsonString1",
					"xmlRpcGeniResponseValue1",
					"xmlRpcGeniResponseOutput1",
					"xmlRpcGeniResponseCode1",
					0,
					"geniResponseCodeDescription1",
					true,
					"geniResponseOutput1",
					Date.from(clock.instant().minus(9L, ChronoUnit.MINUTES)),
					Date.from(clock.instant().minus(8L, ChronoUnit.MINUTES)),
					"protogeniSpewLogUrl1",
					"exceptionString1"
			);
			all.add(s);
		}
		
		{
			// Index 1 differs from index 0 in every field: strings end in 2, port 2222, 2 and
			// false in the int and boolean slots, and times of T minus 79 and T minus 78 minutes,
			// so it starts 70 minutes before index 0.
			SerializableApiCallDetails s = new SerializableApiCallDetails(
					12,
					"authorityName2",
					"authorityUrn2",
					"baseServerUrl2",
					"callServerUrl2",
					new JFedConnection.SshProxyInfo("hostname2", 2222, Proxy.limitUsername("usrname2"), null, "hostKey2"),
					"connectionSslAuthUserUrn2",
					"connectionBasicHttpAuthUsername2",
					"connectionId2",
					"connectionSslAuthUserCertificates2",
					"connectionAuthenticationMethod2",
					"connectionProtocol2",
					"connectionType2",
					"httpRequestStatusLine2",
					"httpRequestHeaders2",
					"httpRequest2",
					"httpResponseStatusLine2",
					"httpResponseHeaders2",
					"httpResponse2",
					"apiName2",
					"javaMethodName2",
					"geniMethodName2",
					"xmlRpcRequestJsonString2",
					"xmlRpcResponseJsonString2",
					"xmlRpcGeniResponseValue2",
					"xmlRpcGeniResponseOutput2",
					"xmlRpcGeniResponseCode2",
					2,
					"geniResponseCodeDescription2",
					false,
					"geniResponseOutput2",
					Date.from(clock.instant().minus(79L, ChronoUnit.MINUTES)),
					Date.from(clock.instant().minus(78L, ChronoUnit.MINUTES)),
					"protogeniSpewLogUrl2",
					"exceptionString2"
			);
			all.add(s);
		}
		
		{
			// call with all null values
			SerializableApiCallDetails s = new SerializableApiCallDetails(
					13,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null,
					null
			);
			// Because null is accepted even where indexes 0 and 1 pass an int or a boolean, those
			// constructor parameters must be reference types, and this record leaves them unset.
			all.add(s);
		}
	}
	
	/**
	 * Valid indexes are 0 to 2; any other value makes ArrayList.get throw
	 * IndexOutOfBoundsException. The stored object itself is returned, so changes made through it
	 * are seen by later calls.
	 */
	public SerializableApiCallDetails getByIndex(int index) {
		return all.get(index);
	}

	/**
	 * Returns the clock given to the constructor, or the fixed one from the no-argument
	 * constructor, so expected times can be computed as T minus the offsets above.
	 */
	public Clock getClock() {
		return clock;
	}
	
	/**
	 * Asserts that all fields of the two calls are equal.
	 */
	public void assertSame(
			SerializableApiCallDetails actual,
			SerializableApiCallDetails expected
	) {
		// Each assertThat throws AssertionError on the first mismatch, so later fields go
		// unchecked; equalTo matches when both values are null, which lets index 2 pass against
		// itself.
		MatcherAssert.assertThat(actual.getId(), Matchers.is(Matchers.equalTo(expected.getId())));
		MatcherAssert.assertThat(actual.getApiName(), Matchers.is(Matchers.equalTo(expected.getApiName())));
		MatcherAssert.assertThat(actual.getAuthorityName(), Matchers.is(Matchers.equalTo(expected.getAuthorityName())));
		MatcherAssert.assertThat(actual.getAuthorityUrn(), Matchers.is(Matchers.equalTo(expected.getAuthorityUrn())));
		MatcherAssert.assertThat(actual.getBaseServerUrl(), Matchers.is(Matchers.equalTo(expected.getBaseServerUrl())));
		MatcherAssert.assertThat(actual.getCallServerUrl(), Matchers.is(Matchers.equalTo(expected.getCallServerUrl())));
		MatcherAssert.assertThat(actual.getConnectionAuthenticationMethod(), Matchers.is(Matchers.equalTo(expected.getConnectionAuthenticationMethod())));
		MatcherAssert.assertThat(actual.getConnectionBasicHttpAuthUsername(), Matchers.is(Matchers.equalTo(expected.getConnectionBasicHttpAuthUsername())));
		MatcherAssert.assertThat(actual.getConnectionId(), Matchers.is(Matchers.equalTo(expected.getConnectionId())));
		MatcherAssert.assertThat(actual.getConnectionProtocol(), Matchers.is(Matchers.equalTo(expected.getConnectionProtocol())));
		MatcherAssert.assertThat(actual.getConnectionSslAuthUserCertificates(), Matchers.is(Matchers.equalTo(expected.getConnectionSslAuthUserCertificates())));
		MatcherAssert.assertThat(actual.getConnectionSslAuthUserUrn(), Matchers.is(Matchers.equalTo(expected.getConnectionSslAuthUserUrn())));
		MatcherAssert.assertThat(actual.getConnectionType(), Matchers.is(Matchers.equalTo(expected.getConnectionType())));
		MatcherAssert.assertThat(actual.getExceptionString(), Matchers.is(Matchers.equalTo(expected.getExceptionString())));
		MatcherAssert.assertThat(actual.getGeniMethodName(), Matchers.is(Matchers.equalTo(expected.getGeniMethodName())));
		MatcherAssert.assertThat(actual.getGeniResponseCode(), Matchers.is(Matchers.equalTo(expected.getGeniResponseCode())));
		MatcherAssert.assertThat(actual.getGeniResponseCodeDescription(), Matchers.is(Matchers.equalTo(expected.getGeniResponseCodeDescription())));
		MatcherAssert.assertThat(actual.getGeniResponseCodeIsSuccess(), Matchers.is(Matchers.equalTo(expected.getGeniResponseCodeIsSuccess())));
		MatcherAssert.assertThat(actual.getGeniResponseOutput(), Matchers.is(Matchers.equalTo(expected.getGeniResponseOutput())));
		MatcherAssert.assertThat(actual.getHttpRequest(), Matchers.is(Matchers.equalTo(expected.getHttpRequest())));
		MatcherAssert.assertThat(actual.getHttpRequestHeaders(), Matchers.is(Matchers.equalTo(expected.getHttpRequestHeaders())));
		MatcherAssert.assertThat(actual.getHttpRequestStatusLine(), Matchers.is(Matchers.equalTo(expected.getHttpRequestStatusLine())));
		MatcherAssert.assertThat(actual.getHttpResponse(), Matchers.is(Matchers.equalTo(expected.getHttpResponse())));
		MatcherAssert.assertThat(actual.getHttpResponseHeaders(), Matchers.is(Matchers.equalTo(expected.getHttpResponseHeaders())));
		MatcherAssert.assertThat(actual.getHttpResponseStatusLine(), Matchers.is(Matchers.equalTo(expected.getHttpResponseStatusLine())));
		MatcherAssert.assertThat(actual.getJavaMethodName(), Matchers.is(Matchers.equalTo(expected.getJavaMethodName())));
		MatcherAssert.assertThat(actual.getProtogeniSpewLogUrl(), Matchers.is(Matchers.equalTo(expected.getProtogeniSpewLogUrl())));
		// Depends on the proxy info type's equals method; with the default identity equals, a
		// record read back from storage would only match if it held the same object.
		MatcherAssert.assertThat(actual.getProxyInfo(), Matchers.is(Matchers.equalTo(expected.getProxyInfo())));
		// Date.equals compares millisecond values, so a store that cuts timestamps to coarser
		// precision would fail here and at the stop time, even though the minute offsets above are
		// whole.
		MatcherAssert.assertThat(actual.getStartTime(), Matchers.is(Matchers.equalTo(expected.getStartTime())));
		MatcherAssert.assertThat(actual.getStopTime(), Matchers.is(Matchers.equalTo(expected.getStopTime())));
		MatcherAssert.assertThat(actual.getXmlRpcGeniResponseCode(), Matchers.is(Matchers.equalTo(expected.getXmlRpcGeniResponseCode())));
		MatcherAssert.assertThat(actual.getXmlRpcGeniResponseOutput(), Matchers.is(Matchers.equalTo(expected.getXmlRpcGeniResponseOutput())));
		MatcherAssert.assertThat(actual.getXmlRpcGeniResponseValue(), Matchers.is(Matchers.equalTo(expected.getXmlRpcGeniResponseValue())));
		MatcherAssert.assertThat(actual.getXmlRpcRequestJsonString(), Matchers.is(Matchers.equalTo(expected.getXmlRpcRequestJsonString())));
		MatcherAssert.assertThat(actual.getXmlRpcResponseJsonString(), Matchers.is(Matchers.equalTo(expected.getXmlRpcResponseJsonString())));
	}
}
