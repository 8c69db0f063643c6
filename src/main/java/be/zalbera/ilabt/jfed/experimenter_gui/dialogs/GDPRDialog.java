/*
 * Shows a testbed's Terms & Conditions web page in an embedded browser and records the user's
 * answer, which the page reports through a JavaScript bridge. The page loads only once both the
 * FXML initialize and setTestbed have run, in either order, because each calls loadPageWhenReady
 * and that method needs both. Each bridge callback rewrites the shared answer fields tcApproved,
 * tcDeclined and approvedUntil, recolours the scene root, runs checkUntil and refreshes the
 * "Approved until" label. Callers read the outcome afterwards through hasApproved, hasDeclined and
 * getApprovedUntil.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnectionPool;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.jfed.util.TimeUtil;

import com.sun.javafx.webkit.WebConsoleListener;

import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDPRDialog extends JFedBrowser {
	private static final Logger LOG = LoggerFactory.getLogger(GDPRDialog.class);

	/**
	 * Null until setTestbed is called; while it is null, loadPageWhenReady does nothing.
	 */
	@Nullable
	private Testbed testbed;

	@FXML
	protected Label untilLabel;

	/**
	 * Tri-state: null means no answer yet, true means approved, false means an approval whose end
	 * date had already passed; tcDeclined is only ever true (after decline) or null.
	 */
	protected Boolean tcApproved = null;
	protected Boolean tcDeclined = null;
	
	/**
	 * Null either when there is no approval or when the approval has no end date.
	 */
	protected Instant approvedUntil = null;

	@Inject
	public GDPRDialog(@Nonnull GeniUserProvider geniUserProvider,
					  @Nonnull SfaConnectionPool connectionPool,
					  @Nonnull JFedTrustStore jfedTrustStore,
					  @Nonnull JFedPreferences jFedPreferences) {
		super(geniUserProvider,
				connectionPool,
				jfedTrustStore,
				jFedPreferences);
	}
	
	/**
	 * Can only turn an approval into false, never the reverse. For example, approveDaysFromNow(-2)
	 * yields an instant two days back, so tcApproved becomes false while approvedUntil keeps that
	 * date and the label still shows it.
	 */
	private void checkUntil() {
		if (approvedUntil != null) {
			if (approvedUntil.isBefore(Instant.now())) {
				LOG.error("Approval is in the past");
				tcApproved = false;
			}
		}
	}
	
	/**
	 * The label is hidden when there is no end date; otherwise it shows the RFC 3339 timestamp
	 * followed by the relative time from TimeUtil.calcIn.
	 */
	private void updateUntilView() {
		untilLabel.setVisible(approvedUntil != null);
		if (approvedUntil != null) {
			untilLabel.setText("Approved until " + RFC3339Util.instantToRFC3339String(approvedUntil)
					+ " (" + TimeUtil.calcIn(approvedUntil)
					+ ")");
		}
	}

	/** Returns true when the terms have been approved. Returns false when the given approval date is in the past. Returns null when no approval was given. */
	@Nullable
	public Boolean hasApproved() {
		return tcApproved;
	}

	/** Returns true when the terms have been declined. Returns null otherwise. */
	@Nullable
	public Boolean hasDeclined() {
		return tcDeclined;
	}

	/** Returns when the approval is valid until, if approval until was given. */
	@Nullable
	public Instant getApprovedUntil() {
		return approvedUntil;
	}
	
	/**
	 * Setting the testbed after initialize loads the page at once; setting it earlier defers the
	 * load until initialize runs.
	 */
	public void setTestbed(Testbed testbed) {
		this.testbed = testbed;

		loadPageWhenReady();
	}


	@SuppressWarnings("Duplicates")
	@Override
	@FXML
	protected void initialize() {
		webEngine = webView.getEngine();

		URLStreamFactoryCustomizer.useDedicatedProxyForWebkit(new MyHttpUrlStreamHandler(),
				"https");

		// Must be set before loadPageWhenReady is called below, or the call would return without
		// loading.
		initialized = true;

		// On every successful page load the back-off is reset to 1 and the bridge is registered
		// again, so each page shown in the view gets the bridge.
		webEngine.getLoadWorker().stateProperty().addListener((ChangeListener<Worker.State>) (observable, oldState, newState) -> {
			if (newState == Worker.State.SUCCEEDED) {
				jsBridgeBackoff = 1;
				registerJsBridge();
			}
		});

		// Sets the global default console listener, so WebView console messages go to the debug
		// log.
		WebConsoleListener.setDefaultListener((webView, message, lineNumber, sourceId) -> {
			LOG.debug("[Webengine message] " + message
					+ "[at " + lineNumber + "]");
		});

		loadPageWhenReady();
	}

	@Override
	protected void loadPageWhenReady() {
		if (!initialized) {
			return;
		}
		// Both gates are needed: the web engine exists only after initialize, and the URL comes
		// from the testbed.
		if (testbed == null) {
			return;
		}

		// Queued on the FX thread; a successful load also registers the bridge again through the
		// state listener.
		Platform.runLater(this::registerJsBridge);

		loadPage();
	}

	@Override
	protected Object makeJavascriptBridge() {
		return new GDPRDialogJavaScriptBridge(this);
	}

	protected void loadPage() {
		// When gdprInfo or its URL is missing, only a warning is logged: no page is loaded and the
		// header text stays unchanged.
		if (testbed.getGdprInfo() == null) {
			LOG.warn("Cannot show Terms & Conditions page for Testbed without gdprInfo");
			return;
		}
		String gdprUrl = testbed.getGdprInfo().getGrpdUrl();
		if (gdprUrl == null) {
			LOG.warn("Cannot show Terms & Conditions page for Testbed without gdprInfo.grpdUrl");
			return;
		}

		headerLabel.setText("Terms & Conditions for " + testbed.getLongName());
		webEngine.load(gdprUrl);
	}

	/**
	 * Page JavaScript calls these methods. Every approve variant sets approved to true, clears
	 * declined and paints the root green, then runs checkUntil before updateUntilView so the label
	 * matches the final state.
	 */
	public static class GDPRDialogJavaScriptBridge extends JavaScriptBridge {
		@Nonnull
		private final GDPRDialog gdprDialog;

		public GDPRDialogJavaScriptBridge(@Nonnull GDPRDialog gdprDialog) {
			super(gdprDialog);
			this.gdprDialog = gdprDialog;
		}

		@Override
		public void approve() {
			LOG.debug("GDPRDialogJavaScriptBridge.approve");

			gdprDialog.scene.getRoot().setStyle("-fx-background-color: lawngreen");
			gdprDialog.tcApproved = true;
			gdprDialog.approvedUntil = null;
			gdprDialog.tcDeclined = null;

			gdprDialog.checkUntil();
			gdprDialog.updateUntilView();
		}

		@Override
		public void approveWithDateInMillisecondsSinceEpoch(long dateInMsSinceEpoch) {
			LOG.debug("GDPRDialogJavaScriptBridge.approveWithDateInMillisecondsSinceEpoch("+ dateInMsSinceEpoch + ")");
			Instant instant = Instant.ofEpochMilli(dateInMsSinceEpoch);

			gdprDialog.scene.getRoot().setStyle("-fx-background-color: lawngreen");
			gdprDialog.tcApproved = true;
			gdprDialog.approvedUntil = instant;
			gdprDialog.tcDeclined = null;

			gdprDialog.checkUntil();
			gdprDialog.updateUntilView();
		}

		@Override
		public void approveDaysFromNow(int daysFromNow) {
			LOG.debug("GDPRDialogJavaScriptBridge.approveDaysFromNow(" + daysFromNow + ")");
			// For example, daysFromNow 30 gives the current instant plus 30 × 24 hours.
			Instant instant = Instant.now().plus(Duration.ofDays(daysFromNow));

			gdprDialog.scene.getRoot().setStyle("-fx-background-color: lawngreen");
			gdprDialog.tcApproved = true;
			gdprDialog.approvedUntil = instant;
			gdprDialog.tcDeclined = null;

			gdprDialog.checkUntil();
			gdprDialog.updateUntilView();
		}

		@Override
		public void approveWithDateISO8601(@Nullable String dateString) {
			LOG.debug("GDPRDialogJavaScriptBridge.approveWithDateISO8601(\"" + dateString + "\")");

			gdprDialog.scene.getRoot().setStyle("-fx-background-color: lawngreen");
			gdprDialog.tcApproved = true;
			try {
				// A blank string, or the text "null" or "undefined" after trimming, counts as
				// approval with no end date.
				gdprDialog.approvedUntil = dateString != null && !dateString.trim().isEmpty() && !dateString.trim().equals("null") && !dateString.trim().equals("undefined")
						? RFC3339Util.iso8601StringToDate(dateString).toInstant()
						: null;
			} catch (ParseException e) {
				LOG.debug("GDPRDialogJavaScriptBridge.approve date parse error", e);
			}
			gdprDialog.tcDeclined = null;

			gdprDialog.checkUntil();
			gdprDialog.updateUntilView();
		}

		@Override
		public void decline() {
			LOG.debug("GDPRDialogJavaScriptBridge.decline");

			// Declining clears both the approval and the end date, so updateUntilView hides the
			// label.
			gdprDialog.scene.getRoot().setStyle("-fx-background-color: orangered");
			gdprDialog.tcApproved = null;
			gdprDialog.approvedUntil = null;
			gdprDialog.tcDeclined = true;

			gdprDialog.checkUntil();
			gdprDialog.updateUntilView();
		}

		@Override
		public void close() {
			LOG.debug("GDPRDialogJavaScriptBridge.close");
			// Only hides the window; the answer fields stay set for the caller to read.
			Window stage = gdprDialog.scene.getWindow();
			stage.hide();
		}

	}
}
