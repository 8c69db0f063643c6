package be.zalbera.ilabt.jfed.experimenter_gui.events;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The kind of ESpec source follows from the string the "Open ESpec" dialog makes. */
public class OpenESpecEventTest {
    @Test
    public void sourceKindFollowsFromTheString() throws Exception {
        File dir = Files.createTempDirectory("espec").toFile();
        assertEquals(OpenESpecEvent.ESpecSource.DIR, new OpenESpecEvent(null, dir.getPath()).getESpecSource());
        assertEquals(OpenESpecEvent.ESpecSource.ARCHIVE, new OpenESpecEvent(null, new File(dir, "espec.zip").getPath()).getESpecSource());
        assertEquals(OpenESpecEvent.ESpecSource.URL, new OpenESpecEvent(null, "https://example.org/espec.zip").getESpecSource());
        // as OpenESpecController writes a git repository with a branch and no sub directory
        assertEquals(OpenESpecEvent.ESpecSource.GIT, new OpenESpecEvent(null, "github https://github.com/a/b / main").getESpecSource());
        assertEquals(OpenESpecEvent.ESpecSource.GIT, new OpenESpecEvent(null, "git git@example.org:a/b.git").getESpecSource());
    }

    @Test(expected = MalformedURLException.class)
    public void badUrlIsRefused() throws Exception {
        new OpenESpecEvent(null, "foo://example.org/espec.zip");
    }
}
