/*
 * Shows a testbed's Terms & Conditions web page in an embedded browser and records the user's
 * answer, which the page reports by calling methods of a JavaScript bridge object. Each bridge
 * call rewrites the three answer fields together. checkUntil then demotes an approval whose end
 * lies in the past, and updateUntilView refreshes the label. setTestbed starts the loading, which
 * waits until the controller is initialized and a testbed is known. The caller reads hasApproved,
 * hasDeclined and getApprovedUntil once the window is closed.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnectionPool;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.preferences.ProxyPreferencesManager;
import be.zalbera.ilabt.jfed.util.RFC3339Util;
import be.zalbera.ilabt.jfed.util.TimeUtil;
import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.stage.Window;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GDPRDialog extends JFedBrowser {
    private final static Logger LOG = LoggerFactory.getLogger(GDPRDialog.class);

    /**
     * Source of the page URL and the header name; loadPage dereferences it, so no page is loaded
     * until it is set.
     */
    private Testbed testbed;

    @FXML
    protected Label untilLabel;

    //true on approval, false when the approval date lies in the past, null when not approved
    protected Boolean tcApproved = null;
    /**
     * True only after decline; every approve call resets it to null and decline resets tcApproved
     * to null, so after any bridge call at most one of the two is set.
     */
    protected Boolean tcDeclined = null;
    /**
     * End of the approval, or null when the page gave none; a null end never makes the approval
     * expire in checkUntil.
     */
    protected Instant approvedUntil = null;

    /**
     * Object handed to the page's JavaScript; each method overwrites the whole answer rather than
     * merging with an earlier call, so the last call from the page wins.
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
            // Open-ended approval: clearing approvedUntil makes checkUntil a no-op, so tcApproved
            // stays true and the label is hidden.
            gdprDialog.tcApproved = true;
            gdprDialog.approvedUntil = null;
            gdprDialog.tcDeclined = null;
            gdprDialog.checkUntil();
            gdprDialog.updateUntilView();
        }

        @Override
        public void approveWithDateInMillisecondsSinceEpoch(long dateInMsSinceEpoch)
        {
            LOG.debug("GDPRDialogJavaScriptBridge.approveWithDateInMillisecondsSinceEpoch(" + dateInMsSinceEpoch + ")");
            // The page passes milliseconds since the Unix epoch; for example 0 is the epoch
            // itself, long past, so checkUntil sets tcApproved to false.
            Instant instant = Instant.ofEpochMilli(dateInMsSinceEpoch);
            gdprDialog.tcApproved = true;
            gdprDialog.approvedUntil = instant;
            gdprDialog.tcDeclined = null;
            gdprDialog.checkUntil();
            gdprDialog.updateUntilView();
        }

        @Override
        public void approveDaysFromNow(int daysFromNow)
        {
            LOG.debug("GDPRDialogJavaScriptBridge.approveDaysFromNow(" + daysFromNow + ")");
            // Counted from the moment of the call; a negative count such as -1 gives a time a day
            // ago, which checkUntil turns into tcApproved false.
            Instant instant = Instant.now().plus(Duration.ofDays(daysFromNow));
            gdprDialog.tcApproved = true;
            gdprDialog.approvedUntil = instant;
            gdprDialog.tcDeclined = null;
            gdprDialog.checkUntil();
            gdprDialog.updateUntilView();
        }

        @Override
        public void approveWithDateISO8601(@Nullable String dateString)
        {
            LOG.debug("GDPRDialogJavaScriptBridge.approveWithDateISO8601(\"" + dateString + "\")");
            gdprDialog.tcApproved = true;
            try {
                // Blank text and the literal strings null and undefined, as JavaScript may pass
                // for a missing value, mean no end date; any other string is parsed as ISO 8601.
                gdprDialog.approvedUntil = ((dateString == null) || dateString.trim().isEmpty() || dateString.trim().equals("null") || dateString.trim().equals("undefined")) ? null : RFC3339Util.iso8601StringToDate(dateString).toInstant();
            } catch (ParseException e) {
                // On a parse error approvedUntil keeps whatever value it held before this call,
                // while tcApproved is still set to true.
                LOG.debug("GDPRDialogJavaScriptBridge.approve date parse error", e);
            }
            gdprDialog.tcDeclined = null;
            gdprDialog.checkUntil();
            gdprDialog.updateUntilView();
        }

        @Override
        public void decline() {
            LOG.debug("GDPRDialogJavaScriptBridge.decline");
            gdprDialog.tcApproved = null;
            gdprDialog.approvedUntil = null;
            // Declining clears any approval and its end date, so updateUntilView hides the label.
            gdprDialog.tcDeclined = true;
            gdprDialog.checkUntil();
            gdprDialog.updateUntilView();
        }

        @Override
        public void close() {
            LOG.debug("GDPRDialogJavaScriptBridge.close");
            // Hides the dialog's window, which ends a showAndWait that opened it.
            Window stage = gdprDialog.scene.getWindow();
            stage.hide();
        }
    }

    @Inject
    public GDPRDialog(
            @Nonnull GeniUserProvider geniUserProvider,
            @Nonnull SfaConnectionPool connectionPool,
            @Nonnull JFedTrustStore trustStore,
            @Nonnull JFedPreferences preferences,
            @Nonnull ProxyPreferencesManager proxyPreferencesManager
    ) {
        super(geniUserProvider, connectionPool, trustStore, preferences, proxyPreferencesManager);
    }

    //an approval that ends in the past is not an approval
    private void checkUntil() {
        // Compared with the clock at each call, so an end only a moment away can already count as
        // past by the time it is checked.
        if ((approvedUntil != null) && approvedUntil.isBefore(Instant.now())) {
            LOG.error("Approval is in the past");
            tcApproved = false;
        }
    }

    private void updateUntilView() {
        // Shown only when there is an end date; the text then gives the end as an RFC 3339 string,
        // followed by the relative time from TimeUtil.calcIn in parentheses.
        untilLabel.setVisible(approvedUntil != null);
        if (approvedUntil != null) {
            untilLabel.setText("Approved until " + RFC3339Util.instantToRFC3339String(approvedUntil) + " (" + TimeUtil.calcIn(approvedUntil) + ")");
        }
    }

    //returns true on approval, false when the approval date lies in the past, null when not approved
    @Nullable
    public Boolean hasApproved() {
        return tcApproved;
    }

    @Nullable
    public Boolean hasDeclined() {
        return tcDeclined;
    }

    @Nullable
    public Instant getApprovedUntil() {
        return approvedUntil;
    }

    public void setTestbed(Testbed testbed) {
        this.testbed = testbed;

        // Setting the testbed is what starts loading; if the controller is not initialized yet,
        // loadPageWhenReady returns without loading.
        loadPageWhenReady();
    }

    @Override
    @FXML
    protected void initialize() {
        super.initialize();
    }

    @Override
    protected void loadPageWhenReady() {
        // Both guards return silently, so the page is loaded only by a call made once initialized
        // is true and a testbed is set.
        if (!initialized)
            return;

        if (testbed == null)
            return;

        // register the javascript bridge later on the FX thread
        Platform.runLater(this::registerJsBridge);

        // The load is started right away, without waiting for the queued bridge registration.
        loadPage();
    }

    @Override
    protected Object makeJavascriptBridge() {
        // Bridge bound to this dialog, so page callbacks update its answer fields.
        return new GDPRDialogJavaScriptBridge(this);
    }

    protected void loadPage() {
        // A testbed without GDPR info, or without its URL, leaves the browser empty and only logs
        // a warning; the header is then not set either.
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

}
