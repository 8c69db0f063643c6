package be.zalbera.ilabt.jfed.ui.javafx.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import be.zalbera.ilabt.jfed.base_gui.BaseGuiModule;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.highlevel.LowLevelModule;
import be.zalbera.ilabt.jfed.highlevel.UserLoginModelModule;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.authority.LegacySfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.authority.LegacyStoredAuthorityList;
import be.zalbera.ilabt.jfed.lowlevel.authority.StoredTestbedInfo;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.TextArea;

import org.junit.Test;
import org.mockito.Mockito;

import stubs.testbed.TestbedStandIn;

/**
 * The scanner's result panel (as ScanResultPanelFactory loads it) shows a scanned testbed as testbeds JSON and
 * as a stored authority list XML, the texts its "save" writes; both read back as the stand-in's AM. Needs a
 * display (xvfb-run).
 */
public class ScanResultPanelTest {
    @Test
    public void resultPanelShowsJsonAndXml() throws Exception {
        Path dir = Files.createTempDirectory("scanpanel");
        String oldUserData = System.getProperty("jfed.userdata.dir");
        try (TestbedStandIn standIn = new TestbedStandIn(0, dir, 0)) {
            Testbed testbed = StoredTestbedInfo.load(dir.resolve("testbeds.json").toFile()).get(0);
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyStarted) {
                // toolkit already running in this JVM
            }
            System.setProperty("jfed.userdata.dir", dir.resolve("userdata").toString());
            // the modules of ScannerStandalone
            Injector injector = Guice.createInjector(new LowLevelModule(), new UserLoginModelModule(false), new BaseGuiModule(),
                    binder -> binder.bind(GeniUserProvider.class).toInstance(Mockito.mock(GeniUserProvider.class)));
            CompletableFuture<String[]> texts = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    FXMLLoader loader = injector.getInstance(FXMLLoader.class);
                    loader.setLocation(ScanResultPanelController.class.getResource("ScanResultPanel.fxml"));
                    Parent root = loader.load();
                    ScanResultPanelController controller = loader.getController();
                    controller.setTestbed(testbed);
                    TextArea output = (TextArea) root.lookup("#outputTextArea");
                    controller.showJsonStandalone();
                    String json = output.getText();
                    controller.showXmlStandalone();
                    texts.complete(new String[]{json, output.getText()});
                } catch (Throwable t) {
                    texts.completeExceptionally(t);
                }
            });
            String[] shown = texts.get(30, TimeUnit.SECONDS);

            Testbed fromJson = StoredTestbedInfo.load(new ByteArrayInputStream(shown[0].getBytes(StandardCharsets.UTF_8))).get(0);
            assertEquals(new URL(standIn.getAmUrl(3)), ApiInfo.findUrl(fromJson.getServers().get(0), ApiInfo.ApiName.GENI_AM, 3));
            List<LegacySfaAuthority> fromXml = LegacyStoredAuthorityList.load(new ByteArrayInputStream(shown[1].getBytes(StandardCharsets.UTF_8)));
            assertEquals(TestbedStandIn.AM_URN, fromXml.get(0).getUrn());
            assertNotNull(fromXml.get(0).getUrls().get(new ServerType(ServerType.GeniServerRole.GENI_CH_SA, "2")));
        } finally {
            if (oldUserData == null) System.clearProperty("jfed.userdata.dir");
            else System.setProperty("jfed.userdata.dir", oldUserData);
        }
    }
}
