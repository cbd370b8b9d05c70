/*
 * Wraps one process-wide SQLite database behind static, reference-counted open() and close(), plus
 * instance methods for row operations, raw SQL and transactions. The constructor stores the
 * context that open() passes to the helper, so an instance must be built before the first open().
 * open() builds the helper and writable database only when the counter goes from 0 to 1, and
 * close() releases both when it falls back to 0. The nested helper creates the schema for a new
 * file, sets ready on each open and migrates older schema versions. The row-level methods wait
 * while the database reports closed, then delegate to SQLiteDatabase.
 */
package com.fensaren.kirolbet.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.fensaren.kirolbet.main.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {

	/**
	 * Static, so every instance and both static methods share the same context, helper and
	 * database.
	 */
	private static Context appContext;
	private static DatabaseOpenHelper helper;
	private static SQLiteDatabase database;
	

	/**
	 * Set true by the helper's onOpen and false when the last close() releases the database.
	 */
	public static boolean ready;
	
	
	/**
	 * Column names of the suscripciones table in declaration order; each array below mirrors a
	 * table created in onCreate and must change with it.
	 */
	public static final String[] subscriptionColumns =  new String[] {"canal","activado", "fecha_inicio_evento", "nombre_evento", "idCompeticion"};
	public static final String[] userColumns = new String[] {"userId"};
	public static final String[] localColumns = new String[] {"localId","latitud","longitud", "descripcion", "direccion", "tipo"};
	public static final String[] teamSubscriptionColumns = new String[] {"valueEquipo","nombreEquipo","competicionEquipo","siguiendo"};
	/**
	 * Subset of the suscripcionesEquipo columns, without competicionEquipo.
	 */
	public static final String[] teamColumns = new String[] {"valueEquipo","nombreEquipo","siguiendo"};
	public static final String[] competitionColumns = new String[] {"valueCompeticion","nombreCompeticion","estadisticasCompeticion","siguiendoCompeticion"};
	
	
	public static final String[] ticketColumns = new String[] {
		"codBoleto", "idBoleto", "cuotaBoleto", "eliminadoBoleto", "estadoBoleto",
		"fechaEscaneadoBoleto", "fechaBoleto", "fechaCierreBoleto", "horaBoleto",
		"importeBoleto", "numLineasBoleto", "premioBoleto", "sitCobroBoleto",
		"tipoApuestaBoleto", "estadoPayoutBoleto", "premioPayoutBoleto", "cuotaPayoutBoleto",
		"cobroPermitidoBoleto", "fechaCaducidadBoleto"
	};
	
	
	/**
	 * Columns of lineasBoleto; the PRIMARY KEY clause is not a column, so it has no entry here.
	 */
	public static final String[] ticketLineColumns = new String[] {
		"codBoletoLinea", "resultadoLinea", "codEveLinea", "codNumLinea", "codModLinea",
		"descModLinea", "codProLinea", "codCatLinea", "cuotaLinea", "fechaEve",
		"descEveLinea", "descProLinea", "estadoLinea", "tipoProLinea", "payoutPosibleLinea",
		"payoutRealizadoLinea", "payoutCuotaLinea", "payoutModalidadRelacionadaLinea",
		"isModLiveActionPayoutLinea", "mayorQueAnteriorActionPaoyutLinea",
		"payoutTypeActionPayoutLinea",
		"pronostMasPtosPublicMayorCerrarActionPayoutLinea",
		"pronostMasPtosPublicMenorCerrarActionPayoutLinea",
		"pronostMenosPtosPublicMayorCerrarActionPayoutLinea",
		"pronostMenosPtosPublicMenorCerrarActionPayoutLinea",
		"topeLineasPayoutLineas"
	};
	
	
	// Reference count: the database is opened on the first open() and closed on the last close()
	private static AtomicInteger openCount = new AtomicInteger();
	
	public static synchronized void close() {
		// The logged number is the count after this call, computed before the decrement.
		Logger.logInfo("posponer", "KJDATABASE - numero de cierres: " + (openCount.get()-1));
		// Only the call that brings the count to zero releases the database; earlier calls just
		// decrement.
		if (openCount.decrementAndGet() == 0) {
			if (helper != null) {
				Logger.logInfo("posponer", "DB cerrada");
				ready = false;
				
				// References are cleared after closing so the next open() that takes the count
				// back to 1 builds a fresh helper and connection.
				helper.close();
				database.close();
				helper = null;
				database = null;
			}
		}
	}
	 
	public static boolean isOpen() 
	{
		return database.isOpen();
	}
	
	/**
	 * Synchronized together with close() so the counter and the helper and database fields change
	 * as one step.
	 */
	public static synchronized void open() {
		Logger.logInfo("posponer", "KJDATABASE - numero de opens: " + (openCount.get()+1));
		
		if (openCount.incrementAndGet() == 1) {
			// The last argument is the schema version: a new file runs onCreate, a file with a
			// lower stored version runs onUpgrade, and onOpen follows either way inside
			// getWritableDatabase. Raising it needs a matching upgrade block and onCreate change.
			helper = new DatabaseOpenHelper(appContext, "KRJKADB.db", null, 120);
			database = helper.getWritableDatabase();
			Logger.logInfo("posponer", "DB abierta");
		}
	}
	 
	/**
	 * Each new instance overwrites the shared context; open() uses whichever was stored last.
	 */
	public DatabaseManager(Context context)
	{
		appContext = context;
	}
	

	public void beginTransaction() {
		database.beginTransaction();
		
	}

	public void dropTable(String table) {
		
		// IF EXISTS makes dropping a missing table a no-op instead of an error.
		database.execSQL("DROP TABLE IF EXISTS "+table);		
	}

	/**
	 * The caller owns the returned statement and should close it once done.
	 */
	public SQLiteStatement compileStatement(String sql) {
		return database.compileStatement(sql);
	}

	public void execSql(String sql) {
		database.execSQL(sql);
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example on a constraint
	 * conflict or an empty ContentValues with no null-column hack.
	 */
	public long insert(ContentValues cv, String nameTable) {

		 // Rechecks isOpen, waiting up to three seconds on this instance's monitor between checks;
		 // an interrupt is only printed and the loop goes on.
		 while(!database.isOpen()){
			try {
				synchronized (this) { this.wait(3000); }
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return database.insert(nameTable, null, cv);		
	}
	
	/**
	 * whereClause is passed with no arguments; a null clause deletes every row in the table.
	 */
	public void delete(String nameTable, String whereClause)
	{

		 while(!database.isOpen()){
			try {
				synchronized (this) { this.wait(3000); }
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		database.delete(nameTable,whereClause,null);
	}
	
	public boolean deleteByField(String where, String id, String nameTable)
	{

		 while(!database.isOpen()){
			try {
				synchronized (this) { this.wait(3000); }
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		 
		// Binds id to a single placeholder, e.g. where "codBoleto" and id "A1" give "codBoleto=?"
		// with ["A1"]; true only when at least one row was removed.
		return (database.delete(nameTable,where+"=?",new String[]{id}) > 0);
	}
	
	/**
	 * Commits only if setTransactionSuccessful was called after beginTransaction, otherwise rolls
	 * back; callers run begin, work, setTransactionSuccessful, then this.
	 */
	public void endTransaction() {
		database.endTransaction();
		
	}

	public Cursor query(String[] projection, String selection,String[] selectionArgs, String groupBy,String having, String orderBy, String nameTable)
	{

		while(!database.isOpen()){
			try {
				synchronized (this) { this.wait(3000); }
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	    	
	    	
	    	// Arguments are reordered to SQLiteDatabase.query's table-first order; the caller must
	    	// close the returned Cursor.
	    	return database.query(nameTable,projection,selection,selectionArgs,groupBy,having,orderBy);
	    	
	}
	
	public Cursor queryColumns(String field,String nameTable, String[] columns)
	{
		while(!database.isOpen()){
			try {
				synchronized (this) { this.wait(3000); }
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
			// Returns every row with no filter, grouping or ordering, limited to the given
			// columns.
			return database.query(nameTable,columns,null,null,null,null,null);
		
	}
	
	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
		
	}

	public boolean updateByField(String where, String id, ContentValues cv, String nameTable)
	{

		while(!database.isOpen()){
			try {
				synchronized (this) { this.wait(3000); }
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	    // Same single-placeholder pattern as deleteByField; true when at least one row changed.
	    return database.update(nameTable,cv,where+"=?", new String[]{id})> 0;
	}
	
	
	public boolean updateByTwoFields(String where, String where2,  int id, int idComp, ContentValues cv, String nameTable)
	{

		while(!database.isOpen()){
			try {
				synchronized (this) { this.wait(3000); }
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
	    // Both ids are written into the clause as quoted literals, e.g. where "valueEquipo",
	    // where2 "competicionEquipo", ids 5 and 7 give "valueEquipo='5' AND
	    // competicionEquipo='7'".
	    return database.update(nameTable,cv, where+"='"+id+"' AND "+where2+"='"+idComp+"'", null)> 0;
	}
	
	
	private static class DatabaseOpenHelper extends SQLiteOpenHelper {
		
	    public DatabaseOpenHelper(Context context, String name,SQLiteDatabase.CursorFactory factory,int version) {
			super(context, name, factory, version);

		}
	    
		/**
		 * Runs only when the database file does not exist yet, and builds every table at the
		 * current schema.
		 */
		@Override
		   public void onCreate(SQLiteDatabase db) {
			
	        db.execSQL("CREATE TABLE IF NOT EXISTS suscripciones (canal TEXT, " +
	        		"activado TEXT, " +
	        		"fecha_inicio_evento INTEGER, " +
	        		"nombre_evento TEXT, "+
	        		"idCompeticion INTEGER);");
	        
	        db.execSQL("CREATE TABLE  IF NOT EXISTS usuarios (userId TEXT);");
	        
	        // autoincrement lets localId be assigned by SQLite when an insert leaves it out.
	        db.execSQL("CREATE TABLE IF NOT EXISTS locales (" +
	        		"localId integer primary key autoincrement, " +
	        		"latitud REAL, " +
	        		"longitud REAL, " +
	        		"descripcion TEXT, " +
	        		"direccion TEXT, " +
	        		"tipo INTEGER);");
			   db.execSQL("CREATE TABLE IF NOT EXISTS suscripcionesEquipo (" +
		        		"valueEquipo INTEGER , " +
		        		"nombreEquipo TEXT, " +
		        		"competicionEquipo TEXT, " +
		        		"siguiendo INTEGER);");			   
			
			   db.execSQL("CREATE TABLE IF NOT EXISTS competiciones (" +
		        		"valueCompeticion INTEGER , " +
		        		"nombreCompeticion TEXT, " +
		        		"estadisticasCompeticion TEXT, " +
		        		"siguiendoCompeticion INTEGER);");		
				
				db.execSQL("CREATE TABLE IF NOT EXISTS cambiosSuscripciones (" +
   	        		"idSuscripcion TEXT, " +
   	        		"tipoSuscripcion TEXT);"); 
				
				// Boletos
				db.execSQL("CREATE TABLE IF NOT EXISTS boletos (" +
							"codBoleto TEXT primary key, " +
							"idBoleto TEXT, " +
							"cuotaBoleto REAL, " +
							"eliminadoBoleto TEXT, " +
							"estadoBoleto INTEGER, " +
							"fechaEscaneadoBoleto INTEGER, " +
							"fechaBoleto INTEGER, " +
							"fechaCierreBoleto INTEGER, " +
							"horaBoleto INTEGER, " +
							"importeBoleto REAL, " +
							"numLineasBoleto INTEGER, " +
							"premioBoleto REAL, " +
							"sitCobroBoleto INTEGER, " +
							"tipoApuestaBoleto INTEGER, " +
							"estadoPayoutBoleto INTEGER, " +
							"premioPayoutBoleto REAL, " +
							"cuotaPayoutBoleto REAL, " +
							"cobroPermitidoBoleto TEXT," +
							"fechaCaducidadBoleto INTEGER" +
						");");
				// The composite key allows one row per ticket code and line number; inserting the
				// same pair again fails.
				db.execSQL("CREATE TABLE IF NOT EXISTS lineasBoleto (" +
							"codBoletoLinea TEXT, " +
							"resultadoLinea TEXT, " +
							"codEveLinea INTEGER, " +
							"codNumLinea INTEGER, " +
							"codModLinea INTEGER, " +
							"descModLinea TEXT, " +
							"codProLinea INTEGER, " +
							"codCatLinea INTEGER, " +
							"cuotaLinea REAL, " +
							"fechaEve INTEGER, " +
							"descEveLinea TEXT, " +
							"descProLinea TEXT, " +
							"estadoLinea INTEGER, " +
							"tipoProLinea TEXT, " +
							"payoutPosibleLinea INTEGER, " +
							"payoutRealizadoLinea INTEGER, " +
							"payoutCuotaLinea REAL, " +
							"payoutModalidadRelacionadaLinea INTEGER, " +
							"isModLiveActionPayoutLinea INTEGER," +
							"mayorQueAnteriorActionPaoyutLinea REAL," +
							"payoutTypeActionPayoutLinea INTEGER, " +
							"pronostMasPtosPublicMayorCerrarActionPayoutLinea REAL," +
							"pronostMasPtosPublicMenorCerrarActionPayoutLinea REAL," +
							"pronostMenosPtosPublicMayorCerrarActionPayoutLinea REAL," +
							"pronostMenosPtosPublicMenorCerrarActionPayoutLinea REAL," +
							"topeLineasPayoutLineas INTEGER, " +
							"PRIMARY KEY (codBoletoLinea, codNumLinea)" +
						");");
	    }


		@Override
		public void onOpen(SQLiteDatabase db){
			// Runs on every open, after onCreate or onUpgrade when those apply.
			Logger.logInfo("KJDATABASE", "onOpen");

			DatabaseManager.ready = true;
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the ticket tables are changed below; the other tables keep their rows and
			// shape.
			Logger.logWarning("ChannelProvider", "Upgrading database from version " +oldVersion + " to "+ newVersion + ", which will destroy all old data");
			
			// Blocks run in ascending order. Below 118 the first block already builds the ticket
			// tables at the current schema, so the later blocks apply only from 118 on.
			if (oldVersion < 118) {
				// Tickets stored under versions below 118 are discarded and the tables rebuilt at
				// the current shape.
				db.execSQL("DROP TABLE IF EXISTS boletos");
				db.execSQL("DROP TABLE IF EXISTS lineasBoleto");
				db.execSQL("CREATE TABLE IF NOT EXISTS boletos (" +
									"codBoleto TEXT primary key, " +
									"idBoleto TEXT, " +
									"cuotaBoleto REAL, " +
									"eliminadoBoleto TEXT, " +
									"estadoBoleto INTEGER, " +
									"fechaEscaneadoBoleto INTEGER, " +
									"fechaBoleto INTEGER, " +
									"fechaCierreBoleto INTEGER, " +
									"horaBoleto INTEGER, " +
									"importeBoleto REAL, " +
									"numLineasBoleto INTEGER, " +
									"premioBoleto REAL, " +
									"sitCobroBoleto INTEGER, " +
									"tipoApuestaBoleto INTEGER, " +
									"estadoPayoutBoleto INTEGER, " +
									"premioPayoutBoleto REAL, " +
									"cuotaPayoutBoleto REAL, " +
									"cobroPermitidoBoleto TEXT," +
									"fechaCaducidadBoleto INTEGER" +
								");");
				db.execSQL("CREATE TABLE IF NOT EXISTS lineasBoleto (" +
									"codBoletoLinea TEXT, " +
									"resultadoLinea TEXT, " +
									"codEveLinea INTEGER, " +
									"codNumLinea INTEGER, " +
									"codModLinea INTEGER, " +
									"descModLinea TEXT, " +
									"codProLinea INTEGER, " +
									"codCatLinea INTEGER, " +
									"cuotaLinea REAL, " +
									"fechaEve INTEGER, " +
									"descEveLinea TEXT, " +
									"descProLinea TEXT, " +
									"estadoLinea INTEGER, " +
									"tipoProLinea TEXT, " +
									"payoutPosibleLinea INTEGER, " +
									"payoutRealizadoLinea INTEGER, " +
									"payoutCuotaLinea REAL, " +
									"payoutModalidadRelacionadaLinea INTEGER, " +
									"isModLiveActionPayoutLinea INTEGER," +
									"mayorQueAnteriorActionPaoyutLinea REAL," +
									"payoutTypeActionPayoutLinea INTEGER, " +
									"pronostMasPtosPublicMayorCerrarActionPayoutLinea REAL," +
									"pronostMasPtosPublicMenorCerrarActionPayoutLinea REAL," +
									"pronostMenosPtosPublicMayorCerrarActionPayoutLinea REAL," +
									"pronostMenosPtosPublicMenorCerrarActionPayoutLinea REAL," +
									"topeLineasPayoutLineas INTEGER, " +
									"PRIMARY KEY (codBoletoLinea, codNumLinea)" +
								");");
			}
			// Only a file stored at version 118 gets here: it adds the expiry column, then fills
			// it for existing rows.
			if (oldVersion >= 118 && oldVersion < 119) {
				db.execSQL("ALTER TABLE boletos ADD COLUMN fechaCaducidadBoleto INTEGER");

				Cursor c = db.query("boletos",
									new String[]{"codBoleto", "fechaEscaneadoBoleto", "fechaCierreBoleto"},
									null,
									null,
									null,
									null,
									null
									);
				// moveToFirst is false on an empty table, so the backfill loop is skipped.
				if (c.moveToFirst()) {
					do {
						String fechaEscBoleto = c.getString(1);
						String fechaCierreBoleto = c.getString(2);
						
						// Expiry date is the later of the scan date and the close date
						if (fechaEscBoleto.compareTo(fechaCierreBoleto) > 0) {
							// Compares the two values as strings, e.g. scan "1500" against close
							// "1200" stores "1500".
							db.execSQL("UPDATE boletos SET fechaCaducidadBoleto=? WHERE codBoleto=?", new Object[]{fechaEscBoleto, c.getString(0)});
						} else {
							db.execSQL("UPDATE boletos SET fechaCaducidadBoleto=? WHERE codBoleto=?", new Object[]{fechaCierreBoleto, c.getString(0)});
						}
					} while (c.moveToNext());
				}
			}
			// From 118 both this block and the one above run; from 119 only this one runs, adding
			// the eight line columns that onCreate already declares.
			if (oldVersion >= 118 && oldVersion < 120) {
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN isModLiveActionPayoutLinea INTEGER");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN mayorQueAnteriorActionPaoyutLinea REAL");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN payoutTypeActionPayoutLinea INTEGER");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN pronostMasPtosPublicMayorCerrarActionPayoutLinea REAL");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN pronostMasPtosPublicMenorCerrarActionPayoutLinea REAL");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN pronostMenosPtosPublicMayorCerrarActionPayoutLinea REAL");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN pronostMenosPtosPublicMenorCerrarActionPayoutLinea REAL");
				db.execSQL("ALTER TABLE lineasBoleto ADD COLUMN topeLineasPayoutLineas INTEGER");
				
			}
	    }

	}




}
