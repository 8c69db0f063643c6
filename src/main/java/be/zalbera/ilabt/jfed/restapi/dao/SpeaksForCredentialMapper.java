/*
 * Turns a speaksfor row into a SpeaksForCredential. expire and the credential text are copied
 * directly, and the speaker and speaking_for columns are parsed into GeniUrn objects. A SQL NULL
 * in either URN column stays null, and an unparsable URN becomes a SQLException.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredential;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredentialBuilder;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class SpeaksForCredentialMapper implements ResultSetMapper<SpeaksForCredential> {

  @Override
  public SpeaksForCredential map(int index, ResultSet r, StatementContext ctx) throws SQLException {
    SpeaksForCredentialBuilder res = new SpeaksForCredentialBuilder();
    // getTimestamp returns null for SQL NULL, so a missing expiry stays null.
    res.setExpire(r.getTimestamp("expire"));
    res.setCredentialXml(r.getString("credential"));

    try {
      String speaker = r.getString("speaker");
      res.setSpeaker(speaker == null ? null : new GeniUrn(speaker));
    } catch (GeniUrn.GeniUrnParseException e) {
      throw new SQLException("Malformed speaking_for URN stored in DB", e);
    }

    try {
      String speakingFor = r.getString("speaking_for");
      res.setSpeakingFor(speakingFor == null ? null : new GeniUrn(speakingFor));
    } catch (GeniUrn.GeniUrnParseException e) {
      throw new SQLException("Malformed speaking_for URN stored in DB", e);
    }

    return res.create();
  }
}
