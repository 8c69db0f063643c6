/*
 * Stores and looks up speaks-for credentials, keyed by the speaker and the user spoken for.
 * Lookups ignore expired rows. The upsert keeps at most one row per pair and replaces it only with
 * a credential that lasts at least as long. The bean overload unpacks a SpeaksForCredential into
 * the four bound values.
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
public abstract class SpeaksForCredentialDao {

	/**
	 * The expire >= NOW() filter makes a stored but lapsed credential look absent.
	 */
	@SqlQuery(
		"SELECT speaker,speaking_for,expire,credential " +
		" FROM speaksfor " +
		" WHERE speaker=:serviceUser AND speaking_for=:spokenForUser AND expire >= NOW()"
	)
	abstract public SpeaksForCredential find(
		@NotNull @BindGeniUrn("serviceUser") GeniUrn serviceUser,
		@NotNull @BindGeniUrn("spokenForUser") GeniUrn spokenForUser
	);

	/**
	 * The WHERE on the conflict branch skips the update when the stored expiry is later. With
	 * 12:00 stored, a 09:00 credential leaves the row as it is, while a 12:00 or 15:00 one
	 * replaces it.
	 */
	@SqlUpdate(
		"INSERT INTO speaksfor (speaker,speaking_for,expire,credential) VALUES (:serviceUser, :spokenForUser, :expiresDate, :speaksForCredentialXml)" +
		" ON CONFLICT (speaker, speaking_for)" +
		" DO UPDATE SET expire=:expiresDate, credential=:speaksForCredentialXml" +
		" WHERE speaksfor.expire <= :expiresDate"
	)
	abstract public void upsert(
		@NotNull @BindGeniUrn("serviceUser") GeniUrn serviceUser,
		@NotNull @BindGeniUrn("spokenForUser") GeniUrn spokenForUser,
		@NotNull @Bind("expiresDate") Date expiresDate,
		@NotNull @Bind("speaksForCredentialXml") String speaksForCredentialXml
	);

	/**
	 * Runs the single upsert statement inside a transaction that JDBI opens.
	 */
	@Transaction
	public void upsert(SpeaksForCredential speaksForCredential) {
		upsert(speaksForCredential.getSpeaker(), speaksForCredential.getSpeakingFor(),
			speaksForCredential.getExpire(), speaksForCredential.getCredentialXml());
	}
}
