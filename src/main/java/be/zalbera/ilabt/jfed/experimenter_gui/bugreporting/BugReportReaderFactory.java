/*
 * Builds BugReportReader objects from either a byte stream or a character reader. Because this is
 * a singleton, every reader it creates gets the same injected ApiCallDetailsCache.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsCache;

import java.io.InputStream;
import java.io.Reader;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BugReportReaderFactory {

	private final ApiCallDetailsCache cache;

	@Inject
	public BugReportReaderFactory(ApiCallDetailsCache cache) {
		this.cache = cache;
	}

	public BugReportReader createBugReportReader(InputStream inputStream) {
		return new BugReportReader(inputStream, cache);
	}

	public BugReportReader createBugReportReader(Reader reader) {
		return new BugReportReader(reader, cache);
	}
}
