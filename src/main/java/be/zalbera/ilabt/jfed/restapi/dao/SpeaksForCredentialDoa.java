/*
 * Keeps at most one speaks-for credential per speaker and spoken-for pair in the speaksfor table.
 * GeniUrn parameters are bound as text through BindGeniUrn, and rows are read back by
 * SpeaksForCredentialMapper.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredential;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Date;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.Transaction;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(SpeaksForCredentialMapper.class)
public abstract class SpeaksForCredentialDoa {
  /**
   * Expired rows are filtered out, so an expired credential reads the same as no result.
   */
  @SqlQuery("SELECT speaker,speaking_for,expire,credential " +
          " FROM speaksfor" +
          " WHERE speaker=:serviceUser AND speaking_for=:spokenForUser AND expire >= NOW()")
  public abstract SpeaksForCredential find(@NotNull @BindGeniUrn("serviceUser") GeniUrn serviceUser, @NotNull @BindGeniUrn("spokenForUser") GeniUrn spokenForUser);

  /**
   * Inserts a new row, or on a clash on (speaker, speaking_for) replaces the credential only when
   * the stored expire is not later than the new one. With a stored expiry of 12:00, a new
   * credential expiring at 11:00 leaves the row untouched.
   */
  @SqlUpdate("INSERT INTO speaksfor (speaker,speaking_for,expire,credential) " +
          "VALUES (:serviceUser, :spokenForUser, :expiresDate, :speaksForCredentialXml) " +
          "ON CONFLICT (speaker, speaking_for) " +
          "DO UPDATE SET " +
          "expire=:expiresDate, " +
          "credential=:speaksForCredentialXml " +
          "WHERE speaksfor.expire <= :expiresDate")
  public abstract void upsert(@NotNull @BindGeniUrn("serviceUser") GeniUrn serviceUser,
                              @NotNull @BindGeniUrn("spokenForUser") GeniUrn spokenForUser,
                              @NotNull @Bind("expiresDate") Date expiresDate,
                              @NotNull @Bind("speaksForCredentialXml") String speaksForCredentialXml);

  /**
   * Unpacks the credential into the raw upsert and runs it inside a transaction.
   */
  @Transaction
  public void upsert(SpeaksForCredential speaksForCredential) {
    upsert(
            speaksForCredential.getSpeaker(),
            speaksForCredential.getSpeakingFor(),
            speaksForCredential.getExpire(),
            speaksForCredential.getCredentialXml()
    );
  }
}
