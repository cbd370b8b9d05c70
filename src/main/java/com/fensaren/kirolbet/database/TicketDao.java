/*
 * Queries and deletes tickets in the boletos table and their lines in lineasBoleto through a
 * static DatabaseManager. It returns raw cursors that the caller reads and closes. open creates
 * the helper once and opens the database. getStatement instead replaces the helper with one for
 * the given context, and the transaction methods forward to whichever helper is current.
 */
package com.fensaren.kirolbet.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public class TicketDao {
	private static DatabaseManager helper;
	private static TicketDao instance;
	
	public static void open(Context context) {
		if (helper == null){
			helper = new DatabaseManager(context);
		}
		DatabaseManager.open();
	}
	
	public static void close(Context context) {
		DatabaseManager.close();
	}

	public static TicketDao getInstance(Object[] args) {

		if (instance == null) {
			instance = new TicketDao();
		}
		return instance;
	}
	
	public void beginTransaction() {
		helper.beginTransaction();
	}

	public SQLiteStatement getStatement(String query, Context context) {
		helper = new DatabaseManager(context);
		DatabaseManager.open();
		return helper.compileStatement(query);
	}

	/**
	 * The same list goes verbatim into both IN clauses. For example, '7','9' removes tickets with
	 * idBoleto 7 or 9 and every line whose codBoletoLinea is 7 or 9.
	 */
	public void deleteTickets(String ticketCodes) {
		helper.delete("boletos", "idBoleto IN ("+ ticketCodes + ")");
		helper.delete("lineasBoleto", "codBoletoLinea IN ("+ ticketCodes + ")");
	}

	public void endTransaction() {
		helper.endTransaction();
	}

	public Cursor getTicketLine(String id) {
		String whereCond = "codBoletoLinea= ?";
		String[] args = new String[] { id };
		return helper.query(DatabaseManager.ticketLineColumns, whereCond, args, null, null, null, "lineasBoleto");
	}
	
	/**
	 * codigos is inserted as written into the IN clause, so it must already be a formatted
	 * comma-separated list; no bound arguments are used.
	 */
	public Cursor getTicketLines(String codigos) {
		String whereCond = "codBoletoLinea IN ("+ codigos + ")";
		return helper.query(DatabaseManager.ticketLineColumns, whereCond, null, null, null, null, "lineasBoleto");
	}
	
	public Cursor getAllTickets() {
		return helper.queryColumns("codBoleto", 
				"boletos", DatabaseManager.ticketColumns);
	}
	
	/**
	 * Returns rows whose sitCobroBoleto is 1, latest expiry first. getPendingTickets takes the
	 * opposite of that flag, restricted to estadoBoleto 1, 3 or 5.
	 */
	public Cursor getChargedTickets() {
		String whereCond = "sitCobroBoleto= ?";
		String[] args = new String[] { "1" };
		return helper.query(DatabaseManager.ticketColumns, whereCond, args, null, null, "fechaCaducidadBoleto desc", "boletos");
	}
	
	public Cursor getValidTickets() {
		String whereCond = "estadoBoleto IN (2,4)";
		return helper.query(DatabaseManager.ticketColumns, whereCond, null, null, null, "fechaCaducidadBoleto desc", "boletos");
	}
	
	/**
	 * Sorted by scan date descending, unlike the other ticket lists, which sort by expiry date.
	 */
	public Cursor getScannedTickets() {
		String whereCond = "estadoBoleto= ?";
		String[] args = new String[] { "0" };
		return helper.query(DatabaseManager.ticketColumns, whereCond, args, null, null, "fechaEscaneadoBoleto desc", "boletos");
	}
	
	public Cursor getPendingTickets() {
		String whereCond = "sitCobroBoleto<> 1 AND estadoBoleto IN (1,3,5)";
		return helper.query(DatabaseManager.ticketColumns, whereCond, null, null, null, "fechaCaducidadBoleto desc", "boletos");
	}
	
	public Cursor getTicket(String id) {
		String whereCond = "idBoleto= ?";
		String[] args = new String[] { id };
		return helper.query(DatabaseManager.ticketColumns, whereCond, args, null, null, null, "boletos");
	}
	
	public void setTransactionSuccessful() {
		helper.setTransactionSuccessful();
	}
}
