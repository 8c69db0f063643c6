package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.experimenter_gui.ExperimenterApplication;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecGTSNode;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditableCanvasEditorView;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenRequestRspecFromFileEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenRequestRspecFromUrlEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.gts.GtsCanvasTypeDefinition;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.EditableGtsDsl;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GtsChildTypeEditorTab;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.EditableGTSCanvasEditorView;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSModelEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GtsTopTypeEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GtsTopTypeEditorTab;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.actions.ExportGtsDslAction;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.actions.GTSEditorActionsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonButton;
import be.zalbera.ilabt.jfed.gts.GtsDslReader;
import be.zalbera.ilabt.jfed.gts.model.GtsType;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsExternalNetwork;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsLink;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.fxmisc.richtext.CodeArea;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.testbed.TestbedStandIn;

import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.application;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.closeAllWindows;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.doubleClick;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.onFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.ribbonButton;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.startFx;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitForWindow;
import static be.zalbera.ilabt.jfed.experimenter_gui.GuiTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The editor jobs of the running experimenter GUI (logged in at the testbed stand-in, under Xvfb), joined as the
 * main window joins them: a request RSpec file opened through the event bus becomes an editor tab, is edited in the
 * raw XML editor and saved with the ribbon's Save button; an ESpec directory opened in the "Open ESpec" dialog of the
 * General ribbon tab leads to the start dialog of its RSpec; the GTS node of an RSpec opens the GTS topology editor
 * tab, whose edits are saved into the RSpec and exported as DSL.
 */
public class EditorJobsGuiTest {
    /**
     * One raw-pc node at TestbedStandIn's AM. The file and URL tests open this RSpec, and the edit
     * test adds a second node to it.
     */
    private static final String REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\">\n"
            + "  <node client_id=\"node0\" component_manager_id=\"" + TestbedStandIn.AM_URN + "\" exclusive=\"true\">\n"
            + "    <sliver_type name=\"raw-pc\"/>\n"
            + "  </node>\n"
            + "</rspec>\n";
    /**
     * One GTS topology named Topo whose DSL holds a type definition Pair and a host h1 with port
     * eth0. The GTS test expects tabs titled Topo and Pair and looks for h1 in the raw DSL.
     */
    private static final String GTS_REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rspec type=\"request\" xmlns=\"http://www.geni.net/resources/rspec/3\""
            + " xmlns:gts=\"http://jfed.zalbera.be/rspec/ext/geant-testbed/1\">\n"
            + "  <gts:geant_testbed name=\"Topo\" x=\"100\" y=\"100\">\n"
            + "    <gts:dsl>Topo {\n  type Pair { host { id = \"a\" } }\n  host { id = \"h1\"; port { id = \"eth0\" } }\n}</gts:dsl>\n"
            + "  </gts:geant_testbed>\n"
            + "</rspec>\n";

    /**
     * Set once in startGui, shared by all tests, and closed in stop.
     */
    private static TestbedStandIn standIn;
    private static Path dir;
    private static Stage stage;
    private static TabPane tabPane;
    private static EventBus eventBus;
    private static Injector injector;

    @BeforeClass
    public static void startGui() throws Exception {
        dir = Files.createTempDirectory("gui-editor");
        System.setProperty(JFedUtils.USER_DATA_DIR_PROPERTY, dir.resolve("userdata").toString());
        // The GTS editor takes its locations and external domains from the GTS part of the GUI config (served by the
        // federation monitor); here it comes from an extra GUI config file in the user data folder.
        Path extraGuiConfig = Files.createDirectories(dir.resolve("userdata").resolve("extra_guiConfig"));
        // Written before the application starts, so the file is already in the user data folder
        // when the GUI reads its config.
        Files.write(extraGuiConfig.resolve("gts.json"), ("{\"@type\": \"JFedExperimenterGuiConfig\", \"gtsConfig\": "
                + "{\"locations\": [\"AMS\", \"LON\"], \"externalDomains\": [], \"gtsToFed4FIREVlans\": []}}")
                .getBytes(StandardCharsets.UTF_8));
        standIn = new TestbedStandIn(0, dir, 0);
        startFx();
        ExperimenterApplication app = application(Map.of(
                "login-certificate", standIn.getUserPemFile().toString(), "testbeds", dir.resolve("testbeds.json").toString()), () -> { });
        // The Stage must be created on the FX thread. start then runs there later, while the test
        // thread polls for the built scene.
        stage = onFx(Stage::new);
        Platform.runLater(() -> app.start(stage));
        // Polls for up to 60 seconds; a scene without #tabPane means the main window is not built
        // yet.
        waitUntil("the main window", 60_000, () -> stage.getScene() != null && stage.getScene().lookup("#tabPane") != null);
        tabPane = onFx(() -> (TabPane) stage.getScene().lookup("#tabPane"));
        injector = app.getInjector();
        eventBus = injector.getInstance(EventBus.class);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Windows are closed before TestbedStandIn. The null check covers startGui failing before
        // standIn was assigned.
        closeAllWindows();
        if (standIn != null) {
            standIn.close();
        }
    }

    /**
     * Waits up to 30 seconds for a tab of the given class and title. The reduce keeps the last
     * match, so when two tabs share a title the later one is returned.
     */
    private static <T extends Tab> T waitForTab(Class<T> type, String title) throws Exception {
        waitUntil("tab " + title, 30_000, () -> tabPane.getTabs().stream()
                .anyMatch(t -> type.isInstance(t) && title.equals(t.getText())));
        return onFx(() -> tabPane.getTabs().stream().filter(t -> type.isInstance(t) && title.equals(t.getText()))
                .map(type::cast).reduce((first, last) -> last).orElseThrow(AssertionError::new));
    }

    /**
     * Dismisses the alert by firing the button of its first button type, whatever that type is, on
     * the FX thread.
     */
    private static void closeAlert(Stage alert) throws Exception {
        onFx(() -> {
            DialogPane pane = (DialogPane) alert.getScene().getRoot();
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            return null;
        });
    }

    @Test
    public void rspecFileIsOpenedEditedAndSaved() throws Exception {
        File file = dir.resolve("edit-me.rspec").toFile();
        Files.write(file.toPath(), REQUEST.getBytes(StandardCharsets.UTF_8));
        onFx(() -> {
            // Posted on the FX thread. The tab appears asynchronously, which is why waitForTab
            // follows.
            eventBus.post(new OpenRequestRspecFromFileEvent(file));
            return null;
        });
        // The title is the file name without its extension: edit-me.rspec gives edit-me.
        ExperimentEditorTab tab = waitForTab(ExperimentEditorTab.class, "edit-me");
        ExperimentEditor editor = tab.getExperimentEditor();
        assertEquals(EditorViewType.CANVAS, onFx(editor::getCurrentEditorViewType));

        // The raw XML editor: a second node is typed in, and the canvas shows it.
        String edited = REQUEST.replace("</rspec>", "  <node client_id=\"node1\" component_manager_id=\""
                + TestbedStandIn.AM_URN + "\" exclusive=\"true\"/>\n</rspec>");
        onFx(() -> {
            // The raw view must be active before its CodeArea can be found in the editor's centre.
            // Switching back to CANVAS is what brings the typed XML into the model, as the node
            // count below shows.
            assertTrue(editor.trySwitchToEditorViewByType(EditorViewType.RAW));
            CodeArea xml = (CodeArea) editor.getCenter().lookup(".code-area");
            assertTrue(xml.getText().contains("node0"));
            xml.replaceText(edited);
            assertTrue(editor.trySwitchToEditorViewByType(EditorViewType.CANVAS));
            return null;
        });
        // A trailing * on the tab title marks unsaved changes.
        assertTrue(onFx(() -> tab.getText().endsWith("*")));
        FXModelRspec shown = onFx(() -> ((EditableCanvasEditorView) editor.getCurrentEditableRspecView()).getModelRspecEditor().getModelRspec());
        assertEquals(2, shown.getNodes().size());

        // Save (ribbon): written to the file it came from, and no longer marked changed.
        onFx(() -> {
            tabPane.getSelectionModel().select(tab);
            // Save is looked up in the editor tab's first ribbon tab, after that editor tab has
            // been selected.
            ribbonButton(tab.getRibbonTabs().get(0), "Save").run();
            return null;
        });
        // Saving finishes asynchronously. The dirty flag clearing is the signal, after which the
        // title has lost its *.
        waitUntil("the RSpec is saved", 30_000, () -> !editor.getEditableRspec().isDirty());
        assertEquals("edit-me", onFx(tab::getText));
        // The file is read back from disk, apart from the GUI's model, to check that node1 was
        // written as the second node.
        FXModelRspec saved = new RequestRspecSource(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                ModelRspecType.FX).getModelRspec(ModelRspecType.FX);
        assertEquals(2, saved.getNodes().size());
        assertEquals("node1", saved.getNodes().get(1).getClientId());
    }

    @Test
    public void newAndUrlRspecsOpenInEditorTabs() throws Exception {
        // General ribbon "New": an empty RSpec in a tab of its own
        RibbonButton newRspec = onFx(() -> ribbonButton(stage.getScene().getRoot(), "New"));
        // run() is queued on the FX thread, and the test thread then waits for the tab.
        Platform.runLater(newRspec::run);
        // A new RSpec's title keeps its extension, new.rspec, unlike a tab opened from a file.
        ExperimentEditorTab newTab = waitForTab(ExperimentEditorTab.class, "new.rspec");
        assertTrue(onFx(() -> newTab.getExperimentEditor().getEditableRspec().getRequestRspecSource()
                .getModelRspec(ModelRspecType.FX).getNodes().isEmpty()));

        // an RSpec URL (served on loopback)
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends REQUEST with a fixed Content-Length and closes the exchange, so the client sees
        // the end of the body.
        http.createContext("/rspecs/from-url.rspec", exchange -> {
            byte[] body = REQUEST.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            onFx(() -> {
                // The server was bound to port 0, so the OS picked a free port, which is read back
                // here to build the URL.
                eventBus.post(new OpenRequestRspecFromUrlEvent("http://127.0.0.1:" + http.getAddress().getPort() + "/rspecs/from-url.rspec"));
                return null;
            });
            // The last path segment without .rspec names the tab: from-url.
            ExperimentEditorTab urlTab = waitForTab(ExperimentEditorTab.class, "from-url");
            assertEquals("node0", onFx(() -> ((EditableCanvasEditorView) urlTab.getExperimentEditor().getCurrentEditableRspecView())
                    .getModelRspecEditor().getModelRspec().getNodes().get(0).getClientId()));
            // not from a file: "save" would ask where to
            assertEquals(null, urlTab.getExperimentEditor().getEditableRspec().getSaveFile());
        } finally {
            // stop(0) stops without waiting and sits in finally, so a failed assertion does not
            // leave the server running.
            http.stop(0);
        }
    }

    @Test
    public void especDirectoryOpensTheStartDialogOfItsRspec() throws Exception {
        Path espec = Files.createDirectories(dir.resolve("espec"));
        // A minimal ESpec: a version line and the RSpec file name, given relative to the
        // directory.
        Files.write(espec.resolve("experiment-specification.yml"),
                "version: 1.0-basic\nrspec: request.rspec\n".getBytes(StandardCharsets.UTF_8));
        Files.write(espec.resolve("request.rspec"), REQUEST.getBytes(StandardCharsets.UTF_8));

        RibbonButton openESpec = onFx(() -> ribbonButton(stage.getScene().getRoot(), "Open ESpec"));
        Platform.runLater(openESpec::run);
        Stage dialog = waitForWindow("Start Experiment using ESpec");
        onFx(() -> {
            ((RadioButton) dialog.getScene().lookup("#dirSourceButton")).setSelected(true);
            ((TextField) dialog.getScene().lookup("#openDirTextField")).setText(espec.toString());
            // With the directory source chosen and the path filled in, the first button must be
            // enabled before it is fired.
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            Button start = (Button) pane.lookupButton(pane.getButtonTypes().get(0));
            assertFalse(start.isDisabled());
            start.fire();
            return null;
        });
        // OpenESpecEvent -> OpenESpecTask reads the bundle -> the start dialog of the bundle's RSpec
        Stage startDialog = waitForWindow("Start an experiment run");
        // By the time the start dialog shows, the ESpec dialog must already be closed.
        assertFalse(onFx(dialog::isShowing));
        // Cancel closes the start dialog, so the test ends without going on into an experiment
        // run.
        onFx(() -> {
            DialogPane pane = (DialogPane) startDialog.getScene().getRoot();
            ((Button) pane.lookupButton(ButtonType.CANCEL)).fire();
            return null;
        });
    }

    @Test
    public void gtsTopologyIsEditedSavedIntoTheRspecAndExported() throws Exception {
        File file = dir.resolve("gts.rspec").toFile();
        Files.write(file.toPath(), GTS_REQUEST.getBytes(StandardCharsets.UTF_8));
        onFx(() -> {
            eventBus.post(new OpenRequestRspecFromFileEvent(file));
            return null;
        });
        // gts.rspec gives the tab title gts.
        ExperimentEditorTab rspecTab = waitForTab(ExperimentEditorTab.class, "gts");
        FXModelRspec rspec = onFx(() -> ((EditableCanvasEditorView) rspecTab.getExperimentEditor().getCurrentEditableRspecView())
                .getModelRspecEditor().getModelRspec());
        // The one geant_testbed element gives one GTS type in the model.
        assertEquals(1, rspec.getGeantTestbedTypes().size());

        // A double click on the GTS node of the canvas opens its topology in a GTS editor tab.
        onFx(() -> {
            // The GTS type is drawn as the canvas's only RspecGTSNode; if none is found,
            // AssertionError is thrown.
            Node gtsNode = ((EditableCanvasEditorView) rspecTab.getExperimentEditor().getCurrentEditableRspecView())
                    .getCanvas().getNodes().stream().filter(n -> n instanceof RspecGTSNode).findFirst().orElseThrow(AssertionError::new);
            doubleClick(gtsNode);
            return null;
        });
        // The GTS editor tab is titled with the topology's name from the DSL.
        GtsTopTypeEditorTab gtsTab = waitForTab(GtsTopTypeEditorTab.class, "Topo");
        GtsTopTypeEditor gtsEditor = gtsTab.getGtsTopTypeEditor();
        EditableGtsDsl dsl = gtsEditor.getEditableGtsDsl();
        assertEquals(EditorViewType.CANVAS, onFx(gtsEditor::getCurrentEditorViewType));

        // A double click on the type definition of the topology opens it in a child type editor tab.
        onFx(() -> {
            // The Pair definition is drawn as a GtsCanvasTypeDefinition in the topology canvas.
            Node typeNode = ((EditableGTSCanvasEditorView) gtsEditor.getCurrentEditorView()).getCanvas().getNodes().stream()
                    .filter(n -> n instanceof GtsCanvasTypeDefinition).findFirst().orElseThrow(AssertionError::new);
            doubleClick(typeNode);
            return null;
        });
        GtsChildTypeEditorTab typeTab = waitForTab(GtsChildTypeEditorTab.class, "Pair");
        assertTrue(onFx(() -> typeTab.getType().isDefinition()));

        // A host is added (as the toolbox does) and the topology exported as DSL file.
        File exported = dir.resolve("Topo.gts").toFile();
        onFx(() -> {
            // The host is added to the model directly, not through the canvas.
            new GTSModelEditor(dsl.getModel()).addHost(new Point2D(200, 50));
            // The injector builds the action only so that its inner task can be made. Running the
            // task directly writes the DSL to the given file and skips choosing a file.
            ExportGtsDslAction export = injector.getInstance(GTSEditorActionsFactory.class).createExportGtsDslAction(dsl, stage);
            export.new ExportGtsDslTask(dsl, exported).run();
            return null;
        });
        GtsType read = new GtsDslReader(new StringReader(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8))).call();
        assertEquals("Topo", read.getName());
        // Two nodes: h1 plus the added host. So the Pair definition is not counted among the
        // topology's nodes.
        assertEquals(2, read.getNodes().size());

        // Save (GTS ribbon): the DSL goes back into the RSpec's GTS node.
        Platform.runLater(() -> {
            // Queued without waiting. The "GTS DSL saved" alert shows the save finished, and it is
            // dismissed so it does not stay open.
            tabPane.getSelectionModel().select(gtsTab);
            ribbonButton(gtsTab.getRibbonTabs().get(0), "Save").run();
        });
        closeAlert(waitForWindow("GTS DSL saved"));
        String rspecDsl = onFx(() -> rspec.getGeantTestbedTypes().get(0).getDsl());
        // The RSpec's GTS node now holds DSL that parses to the same two nodes.
        assertEquals(2, new GtsDslReader(new StringReader(rspecDsl)).call().getNodes().size());

        // The raw DSL editor shows the topology as text.
        onFx(() -> {
            assertTrue(gtsEditor.trySwitchToEditorViewByType(EditorViewType.RAW));
            return null;
        });
        // getResultDsl may give null, hence the Optional. orElse("") keeps the message and the
        // contains check from throwing NullPointerException.
        Optional<String> text = onFx(() -> Optional.ofNullable(gtsEditor.getCurrentEditorView().getResultDsl()));
        assertTrue(text.orElse(""), text.orElse("").contains("h1"));
        assertEquals(2, new GtsDslReader(new StringReader(text.get())).call().getNodes().size());
    }

    /** A new GTS (empty, given a fresh model as the editor tab does) edited but never saved counts as changed. */
    @Test
    public void newGtsEditedWithoutSavingIsDirty() {
        // The second argument is null, and the model is set separately, as done for a new GTS.
        EditableGtsDsl fresh = new EditableGtsDsl("Fresh", null);
        fresh.setModel(new FXGtsType("Fresh"));
        // Setting the model alone does not count as a change.
        assertFalse(fresh.isDirty());
        new GTSModelEditor(fresh.getModel()).addHost(new Point2D(0, 0));
        assertTrue(fresh.isDirty());
    }

    /** Removing an external network (the toolbox's delete) removes every link on its single port. */
    @Test
    public void externalNetworkIsRemovedWithAllItsLinks() {
        FXGtsType topo = new FXGtsType("Topo");
        GTSModelEditor editor = new GTSModelEditor(topo);
        // One external network with three hosts linked to it. The last link is removed first,
        // leaving two links on the network.
        FXGtsExternalNetwork lab = editor.addExternalInterface(new Point2D(0, 0));
        FXGtsLink last = null;
        for (int i = 0; i < 3; i++) {
            last = editor.addLink(lab, editor.addHost(new Point2D(100, 50 * i)));
        }
        editor.removeLink(last);

        // Removing the network must also remove its two remaining links and their adjacency
        // entries, leaving none in the topology.
        editor.removeNode(lab);
        assertEquals(0, topo.getLinks().size());
        assertEquals(0, topo.getAdjacencies().size());
    }
}
