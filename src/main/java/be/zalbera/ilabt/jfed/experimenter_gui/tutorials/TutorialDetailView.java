/*
 * Renders a tutorial's Markdown text as HTML inside a WebView, with a header holding the title and
 * home/back/next buttons and a footer holding one button per attached file. File buttons, and
 * links with the tutfile scheme inside the page, both end in openTutFile, which posts the file
 * contents on the EventBus. The tutorialIsShowing flag is set when the generated page is loaded
 * and cleared when the engine reports a location, and it decides whether back and next are
 * enabled. Links get click listeners again after each successful load. The view only appears once
 * showDialog places it in a new Stage.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.tutorials;

import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenRequestRspecFromInputStreamEvent;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import com.github.rjeschke.txtmark.Configuration;
import com.github.rjeschke.txtmark.Processor;
import com.google.common.eventbus.EventBus;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.annotation.Nullable;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;

/**
 * Node that shows the full contents for a tutorial:
 * <ul>
 *     <li>A title.</li>
 *     <li>A previous/home/next navigation bar.</li>
 *     <li>A webview with as content: the main tutorial text.</li>
 *     <li>Buttons that allow opening all attached tutorial files (e.g., RSpec files).</li>
 * </ul>
 */
public class TutorialDetailView extends BorderPane {

    private static final Logger LOG = LoggerFactory.getLogger(TutorialDetailView.class);

    private static final String CLICK_EVENT = "click";
    private static final String ANCHOR_TAG = "a";

    private final EventBus eventBus;
    private final Tutorial tutorial;

    private final VBox headerTextPanel;
    private final Label titleLabel;
    private final Button homeButton;
    private final Button backButton;
    private final Button nextButton;
    private final WebView webView;
    private final WebEngine webEngine;
    private final StackPane contentPane;
    private final HBox loadingHBox;
    private final ProgressBar loadingProgressBar;
    private final Label loadingLabel;
    private final HBox filesHBox;

    private final String content;
    /**
     * True right after showTutorialText loads the generated page. The location listener sets it
     * back to false when the engine reports a non-null location.
     */
    private final BooleanProperty tutorialIsShowing = new SimpleBooleanProperty(false);
    private final WebHistory history;

    public TutorialDetailView(Tutorial tutorial, EventBus eventBus) {
        this.eventBus = eventBus;
        this.tutorial = tutorial;

        /* BorderPane:
         * -------------------
         * |     TOP         |
         * |     TEXT        |
         * |      PANE       |
         * |                 |
         * |--  WEBPAGE   ---|
         * |       .         |
         * |       .         |
         * |  CONTENT ..     |
         * |-----------------|
         * | BOTTOM ROW      |
         * | (w/ files)      |
         * -------------------
         */
        this.getStylesheets().add(this.getClass().getResource("tutorial.css").toExternalForm());

        // The header panel (containing title, back-button, ...
        headerTextPanel = new VBox(5);
        headerTextPanel.getStyleClass().add("header-panel");
        this.setTop(headerTextPanel);
        titleLabel = new Label();
        titleLabel.getStyleClass().add("title-label");
        headerTextPanel.getChildren().add(titleLabel);
        titleLabel.setText(tutorial.getTitle());

        // Footer panel (containing buttons to open the files)
        filesHBox = new HBox(15);
        filesHBox.getStyleClass().add("footer-panel");
        Label filesAvailableLabel = new Label("Available files:");
        filesHBox.getChildren().add(filesAvailableLabel);
        this.setBottom(filesHBox);

        // A null or empty file list gives no buttons and changes the label text instead.
        if (tutorial.getFiles() != null && (!tutorial.getFiles().isEmpty())) {
            for (Tutorial.TutFileWithContents tutFileWithContents : tutorial.getFiles()) {
                Button fileButton = new Button(tutFileWithContents.getName());
                fileButton.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.FOLDER_OPEN));
                fileButton.setOnAction((e) -> openTutFile(tutFileWithContents));
                // Only files whose type is exactly "rspec" get an enabled button; other files are
                // listed but disabled.
                fileButton.setDisable(!Objects.equals(tutFileWithContents.getType(), "rspec"));
                filesHBox.getChildren().add(fileButton);
            }
        } else {
            filesAvailableLabel.setText("No files available");
        }


        // Content area
        contentPane = new StackPane();
        contentPane.setAlignment(Pos.BOTTOM_CENTER);
        this.setCenter(contentPane);
        webView = new WebView();
        webEngine = webView.getEngine();
        history = webEngine.getHistory();

        // Create alternative bottom panel to show the loading status
        loadingHBox = new HBox(10);
        loadingHBox.setMaxHeight(20);
        loadingHBox.setAlignment(Pos.BOTTOM_LEFT);
        loadingHBox.setStyle("-fx-background-color: gray; -fx-opacity: 0.9;");
        loadingProgressBar = new ProgressBar();
        loadingProgressBar.setPrefWidth(150);
        loadingLabel = new Label("Loading ...");
        loadingHBox.getChildren().addAll(loadingProgressBar, loadingLabel);
        contentPane.getChildren().addAll(webView, loadingHBox);

        // bind progressbar to loading state
        loadingProgressBar.progressProperty().bind(webEngine.getLoadWorker().progressProperty());
        // hide loading panel when loading is not running
        loadingHBox.visibleProperty().bind(webEngine.getLoadWorker().runningProperty());

        // Use official JavaFX alert box components for these actions:
        webEngine.setConfirmHandler(param -> new Alert(Alert.AlertType.CONFIRMATION, param)
                .showAndWait()
                .filter(buttonType -> buttonType == ButtonType.OK)
                .isPresent());

        webEngine.setOnAlert(text -> new Alert(Alert.AlertType.WARNING, text.getData()).show());
        webEngine.setOnError(error -> {
            LOG.info("Received ERROR from webview: {}", error.getMessage(), error.getException());
            JFDialogs.create()
                    .title("Error during tutorial")
                    .showException(error.getException());
        });
        // Runs on every change of the worker's exception, including the reset to null. A dialog
        // only appears for a non-null exception.
        webEngine.getLoadWorker().exceptionProperty().addListener(observable -> {
            Throwable exception = webEngine.getLoadWorker().getException();
            LOG.warn("Tutorial webview has error: {}", (exception != null ? exception.getMessage() : null), exception);
            // the exception is reset to null when a new load starts
            if (exception != null) {
                JFDialogs.create()
                        .title("Error in webpage")
                        .message("jFed encountered an error while loading the login-webpage: " + exception.getMessage())
                        .showException(exception);
            }
        });
        loadingLabel.textProperty().bind(webEngine.getLoadWorker().messageProperty());

        // listener for DOM manipulation
        webEngine.getLoadWorker().stateProperty().addListener((ChangeListener<Worker.State>) (observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                EventListener listener = ev -> {
                    System.out.println(ev.getType());
                };
                Document doc = webEngine.getDocument();
                NodeList nl = doc.getElementsByTagName(ANCHOR_TAG);
                for (int i = 0; i < nl.getLength(); i++) {
                    org.w3c.dom.Node node = nl.item(i);
                    EventTarget eventTarget = (EventTarget) node;
                    eventTarget.addEventListener(CLICK_EVENT, this::handleClick, false);
                }
            }
        });

        // txtmark turns the Markdown into HTML using its extended profile.
        String tutorialText = Processor.process(tutorial.getText(), Configuration.builder().forceExtentedProfile().build());
        // Built once: the HTML body is wrapped in a page that links the bundled markdown.css, and
        // home and back reload this same string.
        content = "<html><head><link rel='stylesheet' href='" + this.getClass().getResource("markdown.css").toExternalForm() + "'/></head><body class='markdown-body'>" + tutorialText + "</body></html>";
        webEngine.locationProperty().addListener((observable) -> {
            if (webEngine.getLocation() != null) {
                tutorialIsShowing.set(false);
            }
        });

        showTutorialText();

        // Create a panel that shows the navigation buttons
        HBox buttonsBox = new HBox(5);
        homeButton = new Button();
        homeButton.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.HOME).size(18));
        homeButton.setOnAction((e) -> {
            showTutorialText();
        });
        homeButton.setPrefWidth(35);
        homeButton.setPrefHeight(35);

        backButton = new Button();
        backButton.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.ARROW_LEFT).size(18));
        // Back stays disabled while the tutorial text itself is showing.
        backButton.disableProperty().bind(tutorialIsShowing);
        backButton.setOnAction((e) -> {
            // With an earlier history entry, back steps to it. At index 0 there is nothing
            // earlier, so the tutorial text is reloaded.
            if (history.getCurrentIndex() > 0) {
                history.go(-1);
            } else {
                // no more back to go:
                showTutorialText();
            }
        });
        backButton.setPrefWidth(35);
        backButton.setPrefHeight(35);

        nextButton = new Button();
        nextButton.setGraphic(GlyphUtils.createGlyph(FontAwesome.Glyph.ARROW_RIGHT).size(18));
        IntegerBinding historySize = Bindings.size(history.getEntries());
        // Next is disabled while the tutorial text is showing, when history is empty, or when the
        // current index is the last one. With 3 entries, index 2 equals 3-1 and disables it, while
        // index 1 leaves it enabled.
        nextButton.disableProperty().bind(tutorialIsShowing.or(historySize.isEqualTo(0).or(history.currentIndexProperty().isEqualTo(historySize.subtract(1)))));
        nextButton.setOnAction((e) -> history.go(1));
        nextButton.setPrefWidth(35);
        nextButton.setPrefHeight(35);

        buttonsBox.getChildren().addAll(homeButton, backButton, nextButton);

        headerTextPanel.getChildren().add(buttonsBox);

        history.currentIndexProperty().addListener((observable) ->
                LOG.info("New index: {}", history.getCurrentIndex()));
        history.getEntries().addListener((InvalidationListener) observable ->
                LOG.info("New number of entries: {}, index: {}", history.getEntries().size(), history.getCurrentIndex()));
    }

    /**
     * The flag is set after loadContent, so that call ends with the text counted as showing.
     */
    private void showTutorialText() {
        webEngine.loadContent(content);
        tutorialIsShowing.set(true);
    }

    private void openTutFile(Tutorial.TutFileWithContents tutFile) {
        // Whitespace at the start and end is trimmed before conversion, and the stream is posted
        // with its byte length and the file name for whoever handles
        // OpenRequestRspecFromInputStreamEvent.
        byte[] contentBytes = tutFile.getContent().trim().getBytes();
        eventBus.post(new OpenRequestRspecFromInputStreamEvent(
                new ByteArrayInputStream(contentBytes),
                contentBytes.length,
                tutFile.getName()));
    }

    private void handleClick(org.w3c.dom.events.Event event) {
        HTMLAnchorElement anchorElement = (HTMLAnchorElement) event.getCurrentTarget();
        String href = anchorElement.getHref();
        if (tutorial.getFiles() == null) {
            return;
        }
        try {
            URI uri = new URI(href);
            if (Objects.equals("tutfile", uri.getScheme())) {
                String schemeSpecificPart = uri.getSchemeSpecificPart();
                if (schemeSpecificPart.startsWith("//")) {
                    schemeSpecificPart = schemeSpecificPart.substring(2);
                }
                for (Tutorial.TutFileWithContents tutfile : tutorial.getFiles()) {
                    if (Objects.equals(schemeSpecificPart, tutfile.getName())) {
                        openTutFile(tutfile);
                        event.preventDefault();
                        return;
                    }
                }
            }
        } catch (URISyntaxException e) {
            LOG.error("Could not parse given URI in tutorial: {}", href, e);
            return;
        }
    }

    /**
     * Make a Javafx stage with this TutorialDetailView as content.
     *
     * This method is called to show the Tutorial in a new dialog window.
     *
     * @param dialogActionsProvider TutorialDetailView will call actions on this DialogActionsProvider when showing/hiding the dialog.
     */
    public void showDialog(@Nullable DialogActionsProvider dialogActionsProvider) {
        // The view becomes the root of a new 800x600 scene in its own stage.
        Scene scene = new Scene(this, 800, 600);
        Stage tutorialStage = new Stage();
        StageUtils.setJFedStageIcons(tutorialStage);
        tutorialStage.setTitle(tutorial.getTitle());
        tutorialStage.setScene(scene);
        // With a provider, that dialog is hidden while this stage is showing and shown again once
        // it closes. Passing null opens the tutorial without touching any other window.
        if (dialogActionsProvider != null) {
            tutorialStage.setOnShowing((e) -> dialogActionsProvider.hideDialog());
            tutorialStage.setOnHidden((e) -> dialogActionsProvider.showDialog());
        }
        tutorialStage.show();
    }
}
