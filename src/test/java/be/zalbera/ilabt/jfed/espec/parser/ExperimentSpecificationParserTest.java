/*
 * Feeds YAML strings to ExperimentSpecificationParser.parse and checks the resulting
 * ExperimentSpecification. It covers uploads and executes as written, plus the uploads and
 * directories the parser adds itself. It also checks that an ansible host given as a plain string
 * is parsed, and that the version "basic" is rejected.
 */
package be.zalbera.ilabt.jfed.espec.parser;

import be.zalbera.ilabt.jfed.espec.model.AnsibleHostSpec;
import be.zalbera.ilabt.jfed.espec.model.ExecuteSpec;
import be.zalbera.ilabt.jfed.espec.model.ExperimentSpecification;
import be.zalbera.ilabt.jfed.espec.model.FileSource;
import be.zalbera.ilabt.jfed.espec.model.UploadSpec;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExperimentSpecificationParserTest {
    @Test
    public void parsesYamlAndAddsDefaultDirs() throws Exception {
        // The YAML holds two upload entries and one execute entry; the assertions below count what
        // the parser makes of them.
        String yaml = "version: 1.0-basic\n"
                + "rspec: request.rspec\n"
                + "upload:\n"
                + "  - bundled: data.txt\n"
                + "    path: /tmp/data.txt\n"
                + "    nodes: [node0]\n"
                + "  - generated: keypair\n"
                + "execute:\n"
                + "  - direct: 'echo hi > /tmp/hi'\n"
                + "    sudo: true\n";
        ExperimentSpecification es = new ExperimentSpecificationParser().parse(yaml);

        assertEquals("1.0-basic", es.getVersion());
        assertEquals(FileSource.SourceType.BUNDLED, es.getRspecs().get(0).getSource().getType());
        List<UploadSpec> uploads = es.getUploads();
        // Two upload entries yield three uploads, so one entry becomes two. The one at index 2
        // gets path ~/.ssh/id_rsa.pub and permissions 600.
        assertEquals(3, uploads.size());
        assertEquals("/tmp/data.txt", uploads.get(0).getPath());
        assertEquals(List.of("node0"), uploads.get(0).getNodes());
        assertEquals("~/.ssh/id_rsa.pub", uploads.get(2).getPath());
        assertEquals("600", uploads.get(2).getPermissions());
        ExecuteSpec ex = es.getExecutes().get(0);
        assertTrue(ex.isSudo());
        // The direct command becomes a script source whose basename is built from its list index:
        // execute[0].sh for the first entry.
        assertEquals("execute[0].sh", ex.getSource().getBasename());
        // The YAML has no dir entries; the parser adds one for upload content at "~" and one for
        // script content.
        assertTrue(es.getDirs().stream().anyMatch(d -> d.isUploadContent() && d.getPath().equals("~")));
        assertTrue(es.getDirs().stream().anyMatch(d -> d.isScriptContent()));
    }

    @Test
    public void ansibleHostGivenAsTypeString() throws Exception {
        ExperimentSpecification es = new ExperimentSpecificationParser().parse("version: 1.0-basic\n"
                + "rspec: request.rspec\n"
                + "ansible:\n"
                + "  host: existing\n"
                + "  playbook: site.yml\n");
        // The bare string "existing" maps to HostType.EXISTING.
        assertEquals(AnsibleHostSpec.HostType.EXISTING, es.getAnsible().getAnsibleHostSpec().getHostType());
    }

    @Test(expected = ExperimentSpecificationParser.ExperimentSpecificationParseException.class)
    public void badVersionIsRejected() throws Exception {
        // The test passes only if parse throws ExperimentSpecificationParseException; a normal
        // return fails it.
        new ExperimentSpecificationParser().parse("version: basic\nrspec: a.rspec\n");
    }
}
