/*
 * Gives access to a locales table through a static DatabaseManager, with a lazily created
 * singleton whose methods compile statements and forward transaction calls.
 */
package com.fensaren.kirolbet.database;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

public class LocaleDao {

	private static DatabaseManager helper;
	private static LocaleDao instance;

	/**
	 * Drops and recreates the table, so every stored locale is lost on each call.
	 */
	public static void createTable(Context context) {
		helper = new DatabaseManager(context);
		DatabaseManager.open();
		helper.dropTable("locales");
		helper.execSql("CREATE TABLE IF NOT EXISTS locales " +
				"(localId integer primary key autoincrement, latitud REAL, longitud REAL, descripcion TEXT, direccion TEXT, tipo INTEGER);");
		DatabaseManager.close();
	}

	public static LocaleDao getInstance(Object[] args) {
		if (instance == null) {
			instance = new LocaleDao();
		}
		return instance;
	}
	
	public void beginTransaction() {
		helper.beginTransaction();
	}

	/**
	 * Replaces the shared helper and opens the database before compiling. The transaction methods
	 * throw NullPointerException if neither this method nor createTable has run first.
	 */
	public SQLiteStatement getStatement(String query, Context context) {
		helper = new DatabaseManager(context);
		DatabaseManager.open();
		return helper.compileStatement(query);
	}

	public void endTransaction() {
		helper.endTransaction();
	}

	public void setTransactionSuccessful() {
		helper.setTransactionSuccessful();
	}

}
