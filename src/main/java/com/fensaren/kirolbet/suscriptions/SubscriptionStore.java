/*
 * Reads and writes the competiciones and suscripcionesEquipo tables through one static
 * DatabaseManager shared by every method and instance. Bulk loads start with prepareStatement,
 * which builds a fresh helper and compiles the insert; saveCompetitionRow or saveTeamRow then bind
 * and run it, optionally between beginTransaction, setTransactionSuccessful and endTransaction.
 * Single updates such as saveCompetition and saveTeams open the database with ensureHelper and
 * close it with refreshDb. A competition counts as followed only when it has teams and all of them
 * are followed, which updateCompetitionFollow derives from the team rows.
 */
package com.fensaren.kirolbet.suscriptions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.main.Logger;

import java.util.ArrayList;

/**
 * Clase para actualizar suscripciones en BD
 */
public class SubscriptionStore {

    /**
     * Methods that call neither ensureHelper nor prepareStatement themselves expect one of them to
     * have run first; otherwise helper is still null.
     */
    private static DatabaseManager helper;

    private static SubscriptionStore instance;

    /**
     * Replaces any stored row for the id: matching rows are deleted first, and the bound insert
     * runs in both branches. The context argument is not used.
     */
    public static void saveCompetitionRow(int id, String name, String label, int state, Context context, SQLiteStatement insert) {
        Cursor cursor = helper.query(DatabaseManager.competitionColumns, "valueCompeticion='" + id + "'", null, null, null, null, "competiciones");
        int totalCount = cursor.getCount();
        if (totalCount < 1) {
            bindCompetition(insert, id, name, state, label);
        } else {
            helper.deleteByField("valueCompeticion", Integer.toString(id), "competiciones");
            bindCompetition(insert, id, name, state, label);
        }
        cursor.close();
    }

    /**
     * Inserts only when the team has no row for this competition. A team not stored yet gets
     * siguiendo 0. A team stored only under other competitions gets the siguiendo value of its
     * first such row, so team 7 followed (1) in competition 2 is inserted with 1 for competition
     * 5. Returns the copied value, or 0 when nothing was copied or the pair already exists.
     */
    public static int saveTeamRow(int id, String name, int competitionId, int state, Context context, SQLiteStatement insert, int ordenActual) {
        Cursor cursor = helper.query(DatabaseManager.teamSubscriptionColumns, "valueEquipo='" + id + "'", null, null, null, null, "suscripcionesEquipo");
        int totalCount = cursor.getCount();
        boolean encontrado = false;
        int siguiendo = 0;
        if (totalCount < 1) {
            bindTeam(insert, id, name, competitionId, 0);
        } else {
            Cursor cursor2 = helper.query(DatabaseManager.teamSubscriptionColumns, "valueEquipo='" + id + "'AND competicionEquipo='" + competitionId + "'", null, null, null, null, "suscripcionesEquipo");
            int totalCount2 = cursor2.getCount();
            if (totalCount2 == 0) {
                // No row matched the pair, so every row here belongs to another competition and
                // the loop stops after the first one.
                while (cursor.moveToNext() && !encontrado) {
                    int columnSiguiendo = cursor.getColumnIndex("siguiendo");
                    if (competitionId != cursor.getInt(cursor.getColumnIndex("competicionEquipo"))) {
                        siguiendo = cursor.getInt(columnSiguiendo);
                        bindTeam(insert, id, name, competitionId, siguiendo);
                        encontrado = true;
                    }
                }
            }
            cursor2.close();
        }
        cursor.close();
        return siguiendo;
    }

    /**
     * Drops competiciones and recreates it empty, with its columns in the order bindCompetition
     * binds them; suscripcionesEquipo is untouched and the database stays open.
     */
    public static void createTables(Context context) {
        ensureHelper(context);
        helper.dropTable("competiciones");
        String createCompetitionsSql = "CREATE TABLE IF NOT EXISTS competiciones (valueCompeticion INTEGER , nombreCompeticion TEXT, estadisticasCompeticion TEXT, siguiendoCompeticion INTEGER);";
        helper.execSql(createCompetitionsSql);
        ensureHelper(context);
    }

    /**
     * Binds parameters 1 to 4 as id, name, label and state after clearing earlier bindings, then
     * runs the statement, so one compiled statement can serve many rows.
     */
    private static void bindCompetition(SQLiteStatement insert, int id, String name, int state, String label) {
        insert.clearBindings();
        insert.bindLong(1, id);
        insert.bindString(2, name);
        insert.bindString(3, label);
        insert.bindLong(4, state);
        insert.execute();
    }

    /**
     * Same pattern for a team row: id, name, competition id and follow state.
     */
    private static void bindTeam(SQLiteStatement insert, int id, String name, int competitionId, int state) {
        insert.clearBindings();
        insert.bindLong(1, id);
        insert.bindString(2, name);
        insert.bindLong(3, competitionId);
        insert.bindLong(4, state);
        insert.execute();
    }

    /**
     * Begins a transaction on helper. endTransaction() ends it, and setTransactionSuccessful()
     * marks it successful.
     */
    public void beginTransaction() {
        helper.beginTransaction();
    }

    /**
     * Unlike ensureHelper, this always replaces helper with a new DatabaseManager, then opens the
     * database and compiles sql against it.
     */
    public SQLiteStatement prepareStatement(String sql, Context context) {
        helper = new DatabaseManager(context);
        DatabaseManager.open();
        return helper.compileStatement(sql);
    }

    public void endTransaction() {
        helper.endTransaction();
    }

    /**
     * Creates helper only on first use, but opens the database on every call; refreshDb closes it.
     */
    public static void ensureHelper(Context context) {
        if (helper == null) {
            helper = new DatabaseManager(context);
        }
        Logger.logInfo("establecer", "Helper=>" + helper);
        DatabaseManager.open();
    }

    public Cursor queryCompetition(int id, Context context) {
        ensureHelper(context);
        Cursor cursor = helper.query(DatabaseManager.competitionColumns, "valueCompeticion='" + id + "'", null, null, null, null, "competiciones");
        // Fills the cursor now: refreshDb may close the database before the caller reads it.
        cursor.getCount();
        refreshDb(context);
        return cursor;
    }

    /**
     * Does not call ensureHelper, so helper must already be set and open.
     */
    public static Cursor queryTeams(String id) {
        return helper.query(DatabaseManager.teamColumns, "competicionEquipo=" + id, null, null, null, null, "suscripcionesEquipo");
    }

    public Cursor queryAllCompetitions() {
        return helper.queryColumns("valueCompeticion", "competiciones", DatabaseManager.competitionColumns);
    }

    public Cursor queryTeamSubscription(int teamId, int competitionId) {
        return helper.query(DatabaseManager.teamSubscriptionColumns, "valueEquipo='" + teamId + "' AND competicionEquipo='" + competitionId + "'", null, null, null, null, "suscripcionesEquipo");
    }

    /**
     * Only rows with siguiendo 1: the followed teams of the competition.
     */
    public Cursor queryFollowedTeams(String competitionId) {
        return helper.query(DatabaseManager.teamColumns, "competicionEquipo='" + competitionId + "' AND siguiendo='1'", null, null, null, null, "suscripcionesEquipo");
    }

    public void setTransactionSuccessful() {
        helper.setTransactionSuccessful();
    }

    /**
     * Closes the database; context is not used. Later calls need ensureHelper or prepareStatement
     * to open it again.
     */
    public static void refreshDb(Context context) {
        DatabaseManager.close();
    }

    /**
     * Rewrites the name and follow state of the row with this id, opening the database before and
     * closing it after.
     */
    public static void saveCompetition(int id, String name, int state, Context context) {
        ensureHelper(context);
        ContentValues contentValues = new ContentValues();
        contentValues.put("valueCompeticion", id);
        contentValues.put("nombreCompeticion", name);
        contentValues.put("siguiendoCompeticion", state);
        helper.updateByField("valueCompeticion", Integer.toString(id), contentValues, "competiciones");
        refreshDb(context);
    }

    /**
     * Writes the same name and follow state to the team's row in every competition it belongs to,
     * one update per row keyed by team and competition, so following a team in one competition
     * follows it in all.
     */
    public static void saveTeams(int id, String name, int state, Context context) {
        ensureHelper(context);
        Logger.logInfo("equiposActualizarEnDB", "actu equipo" + name);
        Cursor cursor = helper.query(DatabaseManager.teamSubscriptionColumns, "valueEquipo='" + id + "'", null, null, null, null, "suscripcionesEquipo");
        int columnCompetitionId = cursor.getColumnIndex("competicionEquipo");
        while (cursor.moveToNext()) {
            int competitionId = cursor.getInt(columnCompetitionId);
            ContentValues contentValues = new ContentValues();
            contentValues.put("valueEquipo", id);
            contentValues.put("nombreEquipo", name);
            contentValues.put("competicionEquipo", competitionId);
            contentValues.put("siguiendo", state);
            helper.updateByTwoFields("valueEquipo", "competicionEquipo", id, competitionId, contentValues, "suscripcionesEquipo");
        }
        cursor.close();
        refreshDb(context);
    }

    /**
     * Deletes each team row of this competition whose id is not in teamList; an empty list deletes
     * all of them. For team 7 in competition 3 the where text becomes valueEquipo='7' AND
     * competicionEquipo = '3'.
     */
    public static void removeTeamsNotInList(ArrayList<CompetitionEvent> teamList, Context context, int competitionId) {
        Logger.logInfo("borradoEquipos", "compararConLoQueHayEnDB");
        Cursor cursor = helper.query(DatabaseManager.teamColumns, "competicionEquipo='" + competitionId + "'", null, null, null, null, "suscripcionesEquipo");
        int columnId = cursor.getColumnIndex("valueEquipo");
        while (cursor.moveToNext()) {
            boolean estaEnBDDevolver = false;
            for (int i = 0; i < teamList.size(); i++) {
                CompetitionEvent team = teamList.get(i);
                if (team.getId() == cursor.getInt(columnId)) {
                    Logger.logInfo("borradoEquipos", "ESTA=> " + team.getName());
                    estaEnBDDevolver = true;
                }
            }
            if (!estaEnBDDevolver) {
                String where = cursor.getString(columnId) + "' AND competicionEquipo = '" + competitionId;
                helper.delete("suscripcionesEquipo", "valueEquipo='" + where + "'");
                Logger.logInfo("borradoEquipos", "NO ESTA=> " + cursor.getString(columnId));
            }
        }
        cursor.close();
    }

    /**
     * Marks the competition followed (1) only when it has at least one team row and all of them
     * have siguiendo 1: 4 of 4 gives 1, while 3 of 4 or 0 of 0 gives 0.
     */
    public static void updateCompetitionFollow(int competitionId, String name, Context context) {
        Logger.logInfo("equiposCompeticion", "" + name);
        Cursor cursor = helper.query(DatabaseManager.teamSubscriptionColumns, "competicionEquipo='" + competitionId + "'", null, null, null, null, "suscripcionesEquipo");
        Logger.logInfo("equiposTotal", "" + cursor.getCount());
        Cursor cursor2 = helper.query(DatabaseManager.teamSubscriptionColumns, "competicionEquipo='" + competitionId + "' AND siguiendo = 1 ", null, null, null, null, "suscripcionesEquipo");
        int siguiendoCount = cursor2.getCount();
        Logger.logInfo("equiposTotalSiguiendo", "" + siguiendoCount);
        if (cursor.getCount() == siguiendoCount && cursor.getCount() > 0) {
            saveCompetition(competitionId, name, 1, context);
            Logger.logInfo("equiposSeguir", "siguiendo: " + name);
        } else {
            saveCompetition(competitionId, name, 0, context);
            Logger.logInfo("equiposSeguir", "dejando de seguir: " + name);
        }
        cursor.close();
        cursor2.close();
    }

    /**
     * Creates the single instance on first call; params are ignored.
     */
    public static SubscriptionStore getInstance(Object[] params) {
        if (instance == null) {
            instance = new SubscriptionStore();
        }
        return instance;
    }
}
