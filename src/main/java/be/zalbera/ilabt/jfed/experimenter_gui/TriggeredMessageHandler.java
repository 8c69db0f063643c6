/*
 * Shows configured pop-up messages in response to GUI events and remembers per message whether and
 * when it was shown, so repeat rules can hold across runs. The constructor loads the saved history
 * from a JSON file in the user data directory. It then makes sure every configured message has a
 * history entry. onEvent filters the messages for one trigger by server, proxy preferences, the
 * "do not show again" choice and frequency, and hands each match to doTrigger. doTrigger shows a
 * blocking dialog and then updates that message's history entry. The history is written back by
 * save, which onEvent calls on the EXIT trigger.
 */
package be.zalbera.ilabt.jfed.experimenter_gui;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TriggeredMessage;
import be.zalbera.ilabt.jfed.preferences.CorePreferenceKey;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.util.JFedUtils;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles events sent by other parts of the GUI and reacts on the triggered messages in the GUI configuration.
 * Takes care of keeping a history of when certain messages were shown.
 * Also takes care of saving this history.
 * Handles displaying the triggered message dialogs.
 */
@Singleton
public class TriggeredMessageHandler {
    private static final Logger LOG = LoggerFactory.getLogger(TriggeredMessageHandler.class);

    public final JFedPreferences jFedPreferences;
    /**
     * Null when no user data directory is known, in which case nothing is loaded and save does
     * nothing.
     */
    public final File historyFile;
    /**
     * A copy of the configured list, so changes here do not touch the config object.
     */
    public List<TriggeredMessage> triggeredMessages;

    /**
     * Keyed by message id; can also hold entries loaded from the file for ids no longer
     * configured, and save writes those back as well.
     */
    public final Map<Integer, TriggeredMessageHistory> triggeredMessagesHistoryById;


    private static class TriggeredMessageHistory {
        private final Integer triggeredMessageId;
        private boolean dontShowAgainClicked;
        private Date lastShown;

        private TriggeredMessageHistory(Integer triggeredMessageId) {
            this.triggeredMessageId = triggeredMessageId;
            this.dontShowAgainClicked = false;
            this.lastShown = null;
        }

        @JsonCreator
        public TriggeredMessageHistory(@JsonProperty("triggeredMessageId") Integer triggeredMessageId,
                                       @JsonProperty("dontShowAgainClicked") boolean dontShowAgainClicked,
                                       @JsonProperty("lastShown") Date lastShown) {
            this.triggeredMessageId = triggeredMessageId;
            this.dontShowAgainClicked = dontShowAgainClicked;
            this.lastShown = lastShown;
        }

        @JsonProperty
        public Integer getTriggeredMessageId() {
            return triggeredMessageId;
        }

        @JsonProperty
        public boolean isDontShowAgainClicked() {
            return dontShowAgainClicked;
        }

        @JsonProperty
        public Date getLastShown() {
            return lastShown;
        }

        public void setDontShowAgainClicked(boolean dontShowAgainClicked) {
            this.dontShowAgainClicked = dontShowAgainClicked;
        }

        public void setLastShown(Date lastShown) {
            this.lastShown = lastShown;
        }
    }

    @Inject
    public TriggeredMessageHandler(JFedPreferences jFedPreferences, JFedGuiConfig jFedGuiConfig) {
        this.jFedPreferences = jFedPreferences;


        this.triggeredMessagesHistoryById = new HashMap<>();

        // readValue runs before any entry is put, so if the file cannot be parsed the map stays
        // empty and every message starts with fresh history.
        String jFedUserDataDir = JFedUtils.getUserDataDirectory();
        if (jFedUserDataDir != null) {
            File userDataDir = new File(jFedUserDataDir);
            historyFile = new File(userDataDir, "triggeredMessagesHistory.json");
            if (historyFile.exists()) {
                ObjectMapper mapper = new ObjectMapper();

                try {
                    List<TriggeredMessageHistory> triggeredMessageHistoryList = mapper.readValue(historyFile,
                            new TypeReference<List<TriggeredMessageHistory>>() {});
                    for (TriggeredMessageHistory tmh : triggeredMessageHistoryList) {
                        triggeredMessagesHistoryById.put(tmh.getTriggeredMessageId(), tmh);
                    }
                } catch (IOException e) {
                    LOG.error("Failed to read TriggeredMessageHistory from \"" + historyFile.getPath() + "\"", e);
                }
            }

        } else {
            historyFile = null;
        }

        assert jFedGuiConfig != null;
        triggeredMessages = new ArrayList<>(jFedGuiConfig.getTriggeredMessages());

        for (TriggeredMessage triggeredMessage : this.triggeredMessages) {
            // Every configured message gets a history entry here, so onEvent and save can rely on
            // one existing.
            TriggeredMessageHistory history = triggeredMessagesHistoryById.computeIfAbsent(triggeredMessage.getId(),
                    id -> new TriggeredMessageHistory(triggeredMessage.getId()));
            // The stored date is dropped for once-per-session messages, so they can show once in
            // each run while the daily and once rules keep their saved dates.
            if (triggeredMessage.getFrequency() == TriggeredMessage.TriggerFrequency.ONCE_PER_SESSION) {
                history.setLastShown(null);
            }
        }

        LOG.debug("initialised with " + triggeredMessages.size() + " triggeredMessages");
    }

    public void save() {
        if (historyFile == null) {
            return;
        }
        LOG.debug("Saving TriggeredMessageHistory to " + historyFile);
        ObjectMapper mapper = new ObjectMapper();

        try {
            List<TriggeredMessageHistory> triggeredMessageHistoryList = new ArrayList<>(triggeredMessagesHistoryById.values());
            mapper.writeValue(historyFile, triggeredMessageHistoryList);
        } catch (IOException e) {
            LOG.error("Failed to write TriggeredMessageHistory to \"" + historyFile.getPath() + "\"", e);
        }
    }

    /**
     * With no servers given, any message restricted to a server can never fire for this call.
     */
    public void onEvent(TriggeredMessage.GuiTrigger guiTrigger) {
        onEvent(guiTrigger, Collections.emptyList());
    }

    /**
     * Checks every configured message against the trigger in config order, and shows each one that
     * passes all the checks below. Several dialogs can appear for one event, each after the
     * previous one is closed.
     */
    public void onEvent(TriggeredMessage.GuiTrigger guiTrigger, List<Server> involvedServers) {
        List<Integer> involvedServerIds;
        if (involvedServers != null) {
            // Null servers and servers without an id are dropped, so the server check below
            // compares only real ids.
            involvedServerIds = involvedServers.stream()
                    .filter(Objects::nonNull)
                    .map(PrimaryIdObject::getId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else {
            involvedServerIds = Collections.emptyList();
        }

        LOG.debug("onEvent(" + guiTrigger+ ", " + involvedServerIds+ ")");

        try {
            for (TriggeredMessage triggeredMessage : this.triggeredMessages) {
                if (guiTrigger == triggeredMessage.getGuiTrigger()) {
                    TriggeredMessageHistory history = triggeredMessagesHistoryById.computeIfAbsent(triggeredMessage.getId(),
                            id -> new TriggeredMessageHistory(triggeredMessage.getId()));

                    // reasons not to trigger things
                    boolean trigger = true;

                    // A server-restricted message fires only if that server id is among the
                    // involved servers.
                    if (triggeredMessage.getOnlyTriggerForServer() != null
                            && !involvedServerIds.contains(triggeredMessage.getOnlyTriggerForServer())) {
                        trigger = false;
                    }

                    // The Boolean is three-valued: null skips the check, true requires the
                    // preference to be "ALWAYS", and false requires "NEVER". Any other preference
                    // value, null included, blocks the message either way. For example, with the
                    // pref "SOMETIMES" a message set to true is blocked by the first test and one
                    // set to false by the second.
                    if (triggeredMessage.getOnlyTriggerOnProxyForJFedState() != null ) {
                        String pref = jFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_JFED);
                        if (triggeredMessage.getOnlyTriggerOnProxyForJFedState() && !Objects.equals(pref, "ALWAYS")) {
                            trigger = false;
                        }
                        if (!triggeredMessage.getOnlyTriggerOnProxyForJFedState() && !Objects.equals(pref, "NEVER")) {
                            trigger = false;
                        }
                    }

                    // Same three-valued rule as above, applied to the proxy preference for SSH.
                    if (triggeredMessage.getOnlyTriggerOnProxyForSshState() != null) {
                        String pref = jFedPreferences.getString(CorePreferenceKey.PREF_SSHPROXY_USE_FOR_SSH);
                        if (triggeredMessage.getOnlyTriggerOnProxyForSshState() && !Objects.equals(pref, "ALWAYS")) {
                            trigger = false;
                        }
                        if (!triggeredMessage.getOnlyTriggerOnProxyForSshState() && !Objects.equals(pref, "NEVER")) {
                            trigger = false;
                        }
                    }

                    // A stored "do not show again" choice counts only while the message still
                    // offers the checkbox.
                    if (Objects.equals(triggeredMessage.getEnableDoNotShowAgainButton(), Boolean.TRUE) && history.dontShowAgainClicked) {
                        trigger = false;
                    }

                    // A message with no frequency, or one never shown (lastShown null), has no
                    // repeat limit here. Frequency values other than the three cases leave trigger
                    // unchanged.
                    if (triggeredMessage.getFrequency() != null && history.getLastShown() != null) {
                        switch (triggeredMessage.getFrequency()) {
                            case ONCE:
                                trigger = false;
                                break;
                            case ONCE_PER_SESSION:
                                trigger = false;  // lastShown is set to NULL on load of this class, so this will never trigger
                                break;
                            // Blocks if the last showing was after local midnight today. For
                            // example, at 15:00 a message last shown at 09:00 today is blocked,
                            // while one last shown at 23:00 yesterday is shown again.
                            case DAILY:
                                ZonedDateTime zonedDateTime = ZonedDateTime.now();
                                ZonedDateTime dayStart = zonedDateTime.toLocalDate().atStartOfDay(zonedDateTime.getZone());
                                if (history.getLastShown().after(Date.from(dayStart.toInstant()))) {
                                    trigger = false;
                                }
                                break;
                        }
                    }

                    if (trigger) {
                        doTrigger(triggeredMessage, history);
                    }
                }
            }

            // Saving after the loop means the dialogs shown for EXIT have already updated their
            // history entries, so those updates are written too.
            if (guiTrigger == TriggeredMessage.GuiTrigger.EXIT) {
                save();
            }
        } catch (AssertionError e) {
            LOG.error("AssertionError while processing a TriggerMessage event. Will return to caller to prevent GUI problems", e);
        } catch (Exception e) {
            LOG.error("Exception while processing a TriggerMessage event. Will return to caller to prevent GUI problems", e);
        }
    }

    /**
     * Builds and shows a modal dialog with the message text, an optional "do not show again"
     * checkbox and an OK button. showAndWait blocks until the dialog closes and must run on the
     * JavaFX Application Thread. History is updated only after the dialog closes.
     */
    private void doTrigger(TriggeredMessage triggeredMessage, TriggeredMessageHistory history) {
        VBox pane = new VBox();
        pane.setSpacing(5);

        Label textLabel = new Label(triggeredMessage.getText());
        textLabel.setWrapText(true);
        pane.getChildren().add(textLabel);

        final CheckBox checkBox;
        if (Objects.equals(triggeredMessage.getEnableDoNotShowAgainButton(), Boolean.TRUE)) {
            checkBox = new CheckBox("Do not show this dialog again");
            pane.getChildren().add(checkBox);
        } else {
            checkBox = null;
        }

        final DialogPane dialogPane = new DialogPane();
        dialogPane.setHeaderText(triggeredMessage.getTitle());
        TriggeredMessage.MessageType type = triggeredMessage.getType();
        // A message without a type is shown with the INFO icon.
        if (type == null) {
            type = TriggeredMessage.MessageType.INFO;
        }
        switch (type) {
            case WARNING:
                dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.WARNING, Color.ORANGE));
                break;
            case ERROR:
                dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.TIMES_CIRCLE, Color.RED));
                break;
            case INFO:
                dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.INFO_CIRCLE, Color.BLUE));
        }

        dialogPane.setContent(pane);
        dialogPane.getButtonTypes().setAll(ButtonType.OK);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(triggeredMessage.getTitle());
        dialog.setDialogPane(dialogPane);

        dialog.showAndWait();

        // The checkbox state overwrites the stored choice, so showing the dialog and leaving it
        // unticked clears an earlier choice.
        if (checkBox != null) {
            history.setDontShowAgainClicked(checkBox.isSelected());
        }
        // Set on every showing whatever the frequency, so the daily and once rules see the newest
        // time.
        history.setLastShown(new Date());
    }
}
