package be.zalbera.ilabt.jfed.lowlevel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A Gid reads the subject URN and UUID from a certificate, with or without the PEM armor lines.
 */
public class GidParseTest {
    @Test
    public void subjectUrnAndUuidWithAndWithoutArmor() throws Exception {
        final String urn = "urn:publicid:IDN+wall.testbed.example:fed4fire+slice+toUe9qGlhvx8Jt";
        final String pem = new TestPemUtil(urn, "361F9E6F-820A-11E5-9D53-001517BECDC1").certificatePem();
        final String body = pem.replaceAll("-----[A-Z ]+-----", "").trim() + "\n";
        for (Gid g : new Gid[]{new Gid(pem), new Gid(body)}) {
            assertEquals(urn, g.getSubjectUrn());
            assertEquals("361f9e6f-820a-11e5-9d53-001517becdc1", g.getSubjectUuid());
        }
    }
}
