/*
 * Submits a bug report to a server through the web API client as a JavaFX task. The constructor
 * wraps the given client config in one that forwards every setting except the logger, and builds a
 * direct client on that wrapper. call() waits for the composer's preparation, polling every 800
 * ms. It then creates the report on the server and, for each API call detail the composer iterates
 * over, posts that detail's JSON to the created report's call endpoint, updating progress after
 * each post. The task value is the server-assigned report id. Two private helpers count bytes as a
 * file body is written, to turn that count into a percentage.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.bugreport.BugReport;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClientDirect;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BugReportToServerTask extends Task<Integer> {
	private static final Logger LOG = LoggerFactory.getLogger(BugReportToServerTask.class);
	private static final String BUG_REPORT_URL = "https://reports-api.example/bugreport";
	private final BugReportComposer bugReportComposer;
	private final FedmonWebApiClientDirect fedmonWebApiClient;
	private final FedmonWebApiClientConfig webApiClientConfig;

	public BugReportToServerTask(BugReportComposer bugReportComposer, FedmonWebApiClientConfig origFedmonWebApiClientConfig) {
		this.bugReportComposer = bugReportComposer;
		// The original config is kept so that call() builds the per-call URIs from it rather than
		// from the non-logging wrapper.
		this.webApiClientConfig = origFedmonWebApiClientConfig;

		// Delegates everything to the original config, except that it never provides a logger,
		// so calls made by this client are not logged.
		FedmonWebApiClientConfig noLoggingFedmonWebApiClientConfig = new FedmonWebApiClientConfig() {

			@Override
			public URIBuilder getUriBuilder(Class<? extends JsonLdObject> type, boolean isCollection) {
				return origFedmonWebApiClientConfig.getUriBuilder(type, isCollection);
			}

			@Override
			public URIBuilder getUriBuilder(Class<? extends JsonLdObject> type, String objectId, boolean isAction) {
				return origFedmonWebApiClientConfig.getUriBuilder(type, objectId, isAction);
			}

			@Override
			public JFedTrustStore getTrustStore() {
				return origFedmonWebApiClientConfig.getTrustStore();
			}

			@Override
			public List<X509Certificate> getUserCertificateChain() {
				return origFedmonWebApiClientConfig.getUserCertificateChain();
			}

			@Override
			public PrivateKey getUserPrivateKey() {
				return origFedmonWebApiClientConfig.getUserPrivateKey();
			}

			public be.zalbera.ilabt.jfed.log.Logger getLogger() {
				return null; //never a logger
			}
		};

		// The client sees only the wrapper, so it always gets a null logger.
		fedmonWebApiClient = new FedmonWebApiClientDirect(noLoggingFedmonWebApiClientConfig);

		// The title is set once from the subject at construction time; later changes to the
		// subject do not update it.
		updateTitle("Submit bugreport '" + bugReportComposer.getSubject() + "'");
	}

	@Override
	protected Integer call() throws Exception {
		if (!bugReportComposer.isPreparationFinished()) {
			updateMessage("Waiting for connectivity tests to finish");
			updateProgress(-1, 0); // indeterminate
			String dotsString = "";
			while(!bugReportComposer.isPreparationFinished()) {
				dotsString = dotsString + ".";
				if (dotsString.length()>3)
				dotsString = ".";
				updateMessage("Waiting for connectivity tests to finish" + dotsString);
				Thread.sleep(800);
			}
		}

		updateMessage("Preparing bug report");
		// Progress starts at 0 of the composer's total and is refreshed from the composer once the
		// report has been composed.
		updateProgress(0, bugReportComposer.getTotalProgress());
		BugReport bugReport = bugReportComposer.createBugReport();
		updateProgress(bugReportComposer.getProgress(), bugReportComposer.getTotalProgress());

		//here we send the bugreport without the call details to the fedmon server
		updateMessage("Sending bug report to Server");
		try {
			// The server returns the stored report with its assigned id, and that id is used to
			// build the call endpoint for every detail.
			BugReport createdBugReport = fedmonWebApiClient.create(bugReport);
			Integer createdId = createdBugReport.getId();
			updateProgress(bugReportComposer.getProgress(), bugReportComposer.getTotalProgress());

			updateMessage("Sending call logs to Server");
			//send call log files
			bugReportComposer.iterateOverApiCallDetails(
					(id, detail) -> {
						// construct the URI for the bugreport/{bugreportId}/call metadata
						String callCreateUriString = webApiClientConfig.getUriBuilder(BugReport.class, createdId + "/call", false).toString();
						URI callCreateUri;
						try {
							callCreateUri = new URI(callCreateUriString);
						} catch (URISyntaxException e) {
							// The task is marked failed, and a RuntimeException then leaves the
							// lambda because the checked exception cannot be thrown from it.
							failed();
							LOG.error("Failed to create bugreport call URI: \"" + callCreateUriString + "\"", e);
							throw new RuntimeException("Failed to create bugreport call URI \"" + callCreateUriString + "\"", e);
						}

						// create the call metadata entity to be supplied as data parameter to the POST
						String jsonData;
						try {
							jsonData = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(detail);
						} catch (JsonProcessingException e) {
							failed();
							LOG.error("Error converting call detail to JSON", e);
							throw new RuntimeException("Error converting call detail to JSON", e);
						}

						// The content type explicitly declares UTF-8 for the JSON body.
						StringEntity callDataEntity = new StringEntity(jsonData, ContentType.create(
								ContentType.APPLICATION_JSON.getMimeType(), "UTF-8"));

						// use the FedmonWebApiClientDirect to send metadata to fedmon server
						try {
							fedmonWebApiClient.contactServer(callCreateUri, callDataEntity,
									FedmonWebApiClientDirect.HttpMethod.POST, null, null);
						} catch (FedmonWebApiClient.FedmonWebApiClientException e) {
							LOG.error("Server error: Failed to create bugreport @ "+ callCreateUri.toASCIIString(), e);
							// Here failed() is scheduled on the JavaFX application thread through
							// Platform.runLater before the exception is rethrown.
							Platform.runLater(()-> failed());

							throw new RuntimeException("Server error: Failed to create bugreport @ "+ callCreateUri.toASCIIString(),
									e);
						}

						updateProgress(bugReportComposer.getProgress(), bugReportComposer.getTotalProgress());
					});

			return createdBugReport.getId();
		} catch (Exception e) {
			LOG.error("Exception posting bugreport: " + bugReport, e);
			return null;
		}
	}


	/**
	 * A multipart file body that, when written, wraps the target stream in a byte counter, so
	 * getProgress can report how much of the file has gone out.
	 */
	private static class FileBodyWithProgress extends FileBody {
		private OutputStreamProgress outstream;

		private FileBodyWithProgress(final File file, String mimeType, String charset) {
			super(file, mimeType, charset);
		}

		@Override
		public void writeTo(final OutputStream outstream) throws IOException {
			// The counting stream is created on each writeTo, so progress restarts from zero if
			// the body is written again.
			this.outstream = new OutputStreamProgress(outstream);
			super.writeTo(this.outstream);
		}

		/**
		 * Returns the progress
		 *
		 * @return percentage complete if known, 0 if not yet started or the content length is unknown
		 */
		public int getProgress() {
			if (outstream == null) {
				return 0;
			} else {
				final long contentLength = this.getContentLength();
				if (contentLength <= 0) { // Avoid division by zero and negative lengths
					return 0;
				}
				final long writtenLength = outstream.getWrittenLength();
				// Multiplying before dividing keeps integer precision: 500 bytes written of 2000
				// gives 100*500/2000 = 25.
				return (int) (100 * writtenLength / contentLength);
			}
		}
	}

	/**
	 * Forwards every write to the wrapped stream and counts the bytes. The count is volatile so
	 * that a thread polling getWrittenLength sees recent values.
	 */
	private static class OutputStreamProgress extends OutputStream {

		private final OutputStream outstream;
		private volatile long bytesWritten = 0;

		public OutputStreamProgress(final OutputStream outstream) {
			this.outstream = outstream;
		}

		public void write(final int b) throws IOException {
			outstream.write(b);
			// The count rises only after the wrapped write returns, so a write that throws is not
			// counted.
			bytesWritten += 1;
		}

		public void write(final byte[] b) throws IOException {
			outstream.write(b);
			bytesWritten += b.length;
		}

		public void write(final byte[] b, final int off, final int len)
				throws IOException {
			outstream.write(b, off, len);
			// Only len bytes are counted, not the whole array, because only that slice starting at
			// off is written.
			bytesWritten += len;
		}

		public void flush() throws IOException {
			outstream.flush();
		}

		public void close() throws IOException {
			outstream.close();
		}

		/**
		 * Returns the number of bytes written
		 *
		 * @return number of bytes written
		 */
		public long getWrittenLength() {
			return bytesWritten;
		}

	}

	@Override
	protected void failed() {
		super.failed();
		// As in the file task, the throwable is passed last so that SLF4J logs its stack trace,
		// and "no error" stands in when no exception is recorded.
		LOG.error("Writing bugreport to server failed: {}", getException() != null ? getException().getMessage() : "no error", getException());
	}

}
