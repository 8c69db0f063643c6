/*
 * Stores config sets through JDBI. Integer-array columns cross the boundary as comma-separated
 * text, and jsonb columns as JSON text. SQL does the conversions on both read and write, so the
 * bean and GuiConfigSetMapper handle only strings.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;

@RegisterMapper(GuiConfigSetMapper.class)
public interface GuiConfigSetDao {

  /**
   * These are the read-side conversions: array_to_string joins the server ids with commas, and
   * CAST to text renders each jsonb value. The aliases are the labels under which the result
   * columns appear.
   */
  String COLUMNS =
          "id," +
          "array_to_string(bindable_servers_id, ',') AS bindable_servers_id_csv," +
          "array_to_string(hide_servers_id, ',') AS hide_servers_id_csv," +
          "CAST(flags AS text) AS flags_jsonstr," +
          "CAST(gts AS text) AS gts_jsonstr," +
          "CAST(triggered_messages AS text) AS triggered_messages_jsonstr," +
          "CAST(login_sites AS text) AS login_sites_jsonstr," +
          "description";



  @SqlQuery("SELECT " +
          COLUMNS +
          "  FROM configset  WHERE id=:id")
  GuiConfigSet findById(@NotNull @Bind("id") String id);

  @SqlQuery("SELECT " +
          COLUMNS +
          " FROM configset")
  List<GuiConfigSet> findAll();

  @SqlQuery("INSERT INTO configset (id,bindable_servers_id,hide_servers_id,flags,gts,triggered_messages,login_sites,description) " +
          "VALUES (:id," +
          "CAST(string_to_array(:bindableServersIdCsv, ',') AS integer[])," +
          "CAST(string_to_array(:hideServersIdCsv, ',') AS integer[])," +
          "CAST(:flagsAsJsonString AS jsonb)," +
          "CAST(:gtsConfigAsJsonString AS jsonb)," +
          "CAST(:triggeredMessagesAsJsonString AS jsonb)," +
          "CAST(:loginSitesAsJsonString AS jsonb)," +
          ":description)" +
          "RETURNING id"
  )
  String insert(@BindBean GuiConfigSet guiConfigSet);

  /**
   * Overwrites every column except id, with the same conversions as insert.
   */
  @SqlUpdate("UPDATE configset \n" +
          "SET bindable_servers_id=CAST(string_to_array(:bindableServersIdCsv, ',') AS integer[]),\n" +
          "  hide_servers_id=CAST(string_to_array(:hideServersIdCsv, ',') AS integer[]),\n" +
          "  flags=CAST(:flagsAsJsonString AS jsonb),\n" +
          "  gts=CAST(:gtsConfigAsJsonString AS jsonb),\n" +
          "  triggered_messages=CAST(:triggeredMessagesAsJsonString AS jsonb),\n" +
          "  login_sites=CAST(:loginSitesAsJsonString AS jsonb),\n" +
          "  description=:description \n" +
          "WHERE id=:id"
  )
  void update(@BindBean GuiConfigSet guiConfigSet);

  /**
   * Returns the number of rows deleted, which is 0 when no config set has the id.
   */
  @SqlUpdate("DELETE FROM configset WHERE id=:id")
  public int delete(@Bind("id") String id);

}
