/*
 * Reads betting tickets and their lines from a local SQLite store through TicketDao and turns them
 * into in-memory models, Gson JSON or flat BoletoDB rows, and writes server updates back into the
 * same tables. Every reader follows the same path. prepararDB obtains the shared DAO and opens it,
 * a query returns a cursor, a matching inicializarIndices method caches column positions in static
 * fields, and the rows are copied out before the cursor and the DAO are closed. Because the
 * column-index fields are shared class-wide state, each new cursor must have its indices set
 * before any getter reads through them. Deleting tickets first collects the event codes of their
 * lines and hands them to SubscriptionManager, then removes the ticket rows. The two update
 * methods read a JSON object whose top-level keys "datos", "id" and "CobroBoletoPermitido" match
 * those that obtenerTodosLosBoletosJson writes.
 */
package com.fensaren.kirolbet.betslips;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import com.fensaren.kirolbet.database.TicketDao;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.SubscriptionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the DAO handle, the column indices and the channel lists are held
 * once for the whole class and shared by every caller.
 */
public class GestorDeBoletos {

	/**
	 * Column positions in a ticket cursor, filled by inicializarIndicesBoleto from column names; a
	 * name the cursor lacks gives -1 from getColumnIndex. They are reassigned for every new ticket
	 * cursor, so they are valid only for the cursor most recently passed to that method.
	 */
	static int KEY_ID_BOLETO;
	static int KEY_COD_BOLETO;
	static int KEY_CUOTA_BOLETO;
	static int KEY_ELIMINADO_BOLETO;
	static int KEY_ESTADO_BOLETO;
	static int KEY_FECHA_ESCANEADO_BOLETO;
	static int KEY_FECHA_BOLETO;
	static int KEY_FECHA_CIERRE_BOLETO;
	static int KEY_FECHA_CADUCIDAD_BOLETO;
	static int KEY_HORA_BOLETO;
	static int KEY_IMPORTE_BOLETO;
	static int KEY_NUM_LINEAS_BOLETO;
	static int KEY_PREMIO_BOLETO;
	static int KEY_SIT_COB_BOLETO;
	static int KEY_TIPO_APUESTA_BOLETO;
	static int KEY_ESTADO_PAYOUT_BOLETO;
	static int KEY_PREMIO_PAYOUT_BOLETO;
	static int KEY_CUOTA_PAYOUT_BOLETO;
	static int KEY_COBRO_PERMITIDO_BOLETO;

	/**
	 * Column positions in a ticket-line cursor, filled by inicializarIndicesLineaBoleto. Keeping
	 * them apart from the ticket indices lets a line cursor be read inside the loop over the
	 * ticket cursor without moving the ticket positions.
	 */
	static int KEY_RESULTADO_LINEA;
	static int KEY_COD_NUM_LINEA;
	static int KEY_COD_BOLETO_LINEA;
	static int KEY_COD_EVE_LINEA;
	static int KEY_COD_MOD_LINEA;
	static int KEY_DESC_MOD_LINEA;
	static int KEY_COD_PRO_LINEA;
	static int KEY_COD_CAT_LINEA;
	static int KEY_DESC_EVE_LINEA;
	static int KEY_DESC_PRO_LINEA;
	static int KEY_ESTADO_LINEA;
	static int KEY_TIPO_PRO_LINEA;
	static int KEY_CUOTA_LINEA;
	static int KEY_FECHA_EVE_LINEA;
	static int KEY_PAYOUT_POSIBLE_LINEA;
	static int KEY_PAYOUT_REALIZADO_LINEA;
	static int KEY_CUOTA_PAYOUT_LINEA;
	static int KEY_MODALIDAD_RELACIONADA_PAYOUT_LINEA;
	static int KEY_IS_MOD_LIVE_ACTIONPAYOUT_LINEA;
	static int KEY_MAYOR_QUE_ANTERIOR_ACTIONPAYOUT_LINEA;
	static int KEY_PAYOUT_TYPE_ACTIONPAYOUT_LINEA;
	static int KEY_PRONOST_MAS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA;
	static int KEY_PRONOST_MAS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA;
	static int KEY_PRONOST_MENOS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA;
	static int KEY_PRONOST_MENOS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA;
	static int KEY_TOPE_LINEAS_ACTIONPAYOUT_LINEA;

	private static ArrayList<BoletoDB> arrayBoletosAlmacenados;

    /**
     * Shared DAO created once by prepararDB and reused by the readers and the delete path; the two
     * update methods take their own TicketDao argument instead.
     */
    private static TicketDao ticketDao;

	/**
	 * Builds a full model for each stored ticket, lines included. For each ticket row it runs a
	 * second query for that ticket's lines by idBoleto, builds a line model per row and closes the
	 * line cursor, then builds the ticket model around the finished line list. The result follows
	 * the row order of getAllTickets, and an empty table gives an empty list.
	 */
	public static ArrayList<BoletoModeloKirolPocket> obtenerBoletosModeloKirolPocket(Context ctx)
	{		
		ArrayList<BoletoModeloKirolPocket> ListaBoletosModeloKirolPocket=new ArrayList<BoletoModeloKirolPocket>();
		//Cargamos todas los boletos y sus lineas de boletos del usuario
		prepararDB(ctx);
        TicketDao.open(ctx);
		arrayBoletosAlmacenados = new ArrayList<BoletoDB>();
        // prepararDB has already set ticketDao, so this query can run; the ticket indices are
        // cached from this cursor before the loop, because every getter below reads through them.
        Cursor cursor = ticketDao.getAllTickets();
				
		//Recorremos todos los boletos para crear todos los modelos BoletoModeloKirolPocket
		inicializarIndicesBoleto(cursor);
		String idBoleto;
		while(cursor.moveToNext())
		{
			//Boleto
			Logger.logInfo("Boleto", "///////////////////////////////   BOLETO   ////////////////////////////");
			Logger.logInfo("Boleto", "KEY_COD_BOLETO => " + cursor.getString(KEY_COD_BOLETO));
			Logger.logInfo("Boleto", "KEY_ID_BOLETO => " + cursor.getString(KEY_ID_BOLETO));
			Logger.logInfo("Boleto", "KEY_CUOTA_BOLETO => " + cursor.getString(KEY_CUOTA_BOLETO));
			Logger.logInfo("Boleto", "KEY_ELIMINADO_BOLETO => " + cursor.getString(KEY_ELIMINADO_BOLETO));
			Logger.logInfo("Boleto", "KEY_ESTADO_BOLETO => " + cursor.getString(KEY_ESTADO_BOLETO));
			Logger.logInfo("Boleto", "KEY_FECHA_ESCANEADO_BOLETO => " + cursor.getString(KEY_FECHA_ESCANEADO_BOLETO));
			Logger.logInfo("Boleto", "KEY_FECHA_CIERRE => " + cursor.getString(KEY_FECHA_CIERRE_BOLETO));
			Logger.logInfo("Boleto", "KEY_FECHA_BOLETO => " + cursor.getString(KEY_FECHA_BOLETO));
			Logger.logInfo("Boleto", "KEY_IMPORTE_BOLETO => " + cursor.getString(KEY_IMPORTE_BOLETO));
            Logger.logInfo("Boleto", "KEY_NUM_LINEAS_BOLETO => " + cursor.getString(KEY_NUM_LINEAS_BOLETO));
            Logger.logInfo("Boleto", "KEY_PREMIO_BOLETO => " + cursor.getString(KEY_PREMIO_BOLETO));
            Logger.logInfo("Boleto", "KEY_SIT_COB_BOLETO => " + cursor.getString(KEY_SIT_COB_BOLETO));
            Logger.logInfo("Boleto", "KEY_TIPO_APUESTA_BOLETO => " + cursor.getString(KEY_TIPO_APUESTA_BOLETO));
            Logger.logInfo("Boleto", "KEY_ESTADO_PAYOUT_BOLETO => " + cursor.getString(KEY_ESTADO_PAYOUT_BOLETO));
            Logger.logInfo("Boleto", "KEY_PREMIO_PAYOUT_BOLETO => " + cursor.getString(KEY_PREMIO_PAYOUT_BOLETO));
            Logger.logInfo("Boleto", "KEY_CUOTA_PAYOUT_BOLETO => " + cursor.getString(KEY_CUOTA_PAYOUT_BOLETO));
            Logger.logInfo("Boleto", "KEY_COBRO_PERMITIDO_BOLETO => " + cursor.getString(KEY_COBRO_PERMITIDO_BOLETO));
			Logger.logInfo("Boleto", "KEY_CADUCIDAD_BOLETOO => " + cursor.getString(KEY_FECHA_CADUCIDAD_BOLETO));

			// The id is the key for the line query below and is also passed to the ticket model as
			// its second argument.
			idBoleto=cursor.getString(KEY_ID_BOLETO);
			//obtenemos todas las lineas del boleto
            Cursor lineaCursor = ticketDao.getTicketLine(idBoleto);
			// Line indices are looked up again for each ticket's cursor because the fields are
			// static and the previous line cursor has already been closed.
			inicializarIndicesLineaBoleto(lineaCursor);
			ArrayList<LineaBoletoModeloKirolPocket> ListaLineasBoleto=new ArrayList<LineaBoletoModeloKirolPocket>();
			//Recorremos todas las lineas de boleto para crear los modelos de LineaBoleto
			while(lineaCursor.moveToNext())
			{
				//Linea
				Logger.logInfo("Boleto", "///////////////////////////////   LINEA " + lineaCursor.getString(KEY_COD_NUM_LINEA) + "   ////////////////////////////");
				// Logs each line column; the two action-payout flags are logged as booleans by
				// testing the stored integer against zero, the same test used to decode them
				// below.
				Logger.logInfo("BoletoLinea", "KEY_COD_BOLETO_LINEA => " + lineaCursor.getString(KEY_COD_BOLETO_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_RESULTADO_LINEA => " + lineaCursor.getString(KEY_RESULTADO_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_COD_EVE_LINEA => " + lineaCursor.getString(KEY_COD_EVE_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_COD_NUM_LINEA => " + lineaCursor.getString(KEY_COD_NUM_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_DESC_MOD_LINEA => "+lineaCursor.getString(KEY_COD_MOD_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_DESC_MOD_LINEA => "+lineaCursor.getString(KEY_DESC_MOD_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_COD_PRO_LINEA => "+lineaCursor.getString(KEY_COD_PRO_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_COD_CAT_LINEA => "+lineaCursor.getString(KEY_COD_CAT_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_CUOTA_LINEA => "+lineaCursor.getString(KEY_CUOTA_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_FECHA_EVE_LINEA => " + lineaCursor.getString(KEY_FECHA_EVE_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_DESC_EVE_LINEA => "+lineaCursor.getString(KEY_DESC_EVE_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_DESC_PRO_LINEA => "+lineaCursor.getString(KEY_DESC_PRO_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_ESTADO_LINEA => "+lineaCursor.getString(KEY_ESTADO_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_PAYOUT_POSIBLE_LINEA => "+lineaCursor.getString(KEY_PAYOUT_POSIBLE_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_PAYOUT_REALIZADO_LINEA => "+lineaCursor.getString(KEY_PAYOUT_REALIZADO_LINEA));					
				Logger.logInfo("BoletoLinea", "KEY_CUOTA_PAYOUT_LINEA => "+lineaCursor.getString(KEY_CUOTA_PAYOUT_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_MODALIDAD_RELACIONADA_PAYOUT_LINEA => " + lineaCursor.getString(KEY_MODALIDAD_RELACIONADA_PAYOUT_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_IS_MOD_LIVE_ACTIONPAYOUT_LINEA => " + (lineaCursor.getInt(KEY_IS_MOD_LIVE_ACTIONPAYOUT_LINEA) > 0));
				Logger.logInfo("BoletoLinea", "KEY_MAYOR_QUE_ANTERIOR_ACTIONPAYOUT_LINEA => " + (lineaCursor.getInt(KEY_MAYOR_QUE_ANTERIOR_ACTIONPAYOUT_LINEA) > 0));
				Logger.logInfo("BoletoLinea", "KEY_PAYOUT_TYPE_ACTIONPAYOUT_LINEA => " + lineaCursor.getInt(KEY_PAYOUT_TYPE_ACTIONPAYOUT_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_PRONOST_MAS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA => " + lineaCursor.getFloat(KEY_PRONOST_MAS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_PRONOST_MAS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA => " + lineaCursor.getFloat(KEY_PRONOST_MAS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_PRONOST_MENOS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA => " + lineaCursor.getFloat(KEY_PRONOST_MENOS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_PRONOST_MENOS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA => " + lineaCursor.getFloat(KEY_PRONOST_MENOS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA));
				Logger.logInfo("BoletoLinea", "KEY_TOPE_LINEAS_ACTIONPAYOUT_LINEA => " + lineaCursor.getInt(KEY_TOPE_LINEAS_ACTIONPAYOUT_LINEA));
				
				ActionPayout accionPayout;
				// Decodes the action-payout columns. Each flag column is an integer, and any value
				// above zero becomes true, so 1 gives true and 0 gives false. The four thresholds
				// are read as floats and the line cap as an int.
				accionPayout = new ActionPayout(lineaCursor.getInt(KEY_IS_MOD_LIVE_ACTIONPAYOUT_LINEA) > 0,
							lineaCursor.getInt(KEY_MAYOR_QUE_ANTERIOR_ACTIONPAYOUT_LINEA) > 0, 
							lineaCursor.getInt(KEY_PAYOUT_TYPE_ACTIONPAYOUT_LINEA), 
							lineaCursor.getFloat(KEY_PRONOST_MAS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA),
							lineaCursor.getFloat(KEY_PRONOST_MAS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA), 
							lineaCursor.getFloat(KEY_PRONOST_MENOS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA),
							lineaCursor.getFloat(KEY_PRONOST_MENOS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA), 
							lineaCursor.getInt(KEY_TOPE_LINEAS_ACTIONPAYOUT_LINEA));
				

				// Result, dates, descriptions and payout texts are read as strings, codes and
				// states as ints, and odds as doubles; the ActionPayout built above goes in as the
				// last argument.
				LineaBoletoModeloKirolPocket linea=new LineaBoletoModeloKirolPocket(
						lineaCursor.getString(KEY_RESULTADO_LINEA),
						lineaCursor.getInt(KEY_COD_EVE_LINEA),
						lineaCursor.getInt(KEY_COD_NUM_LINEA),
						lineaCursor.getInt(KEY_COD_MOD_LINEA),
						lineaCursor.getString(KEY_DESC_MOD_LINEA),
						lineaCursor.getInt(KEY_COD_PRO_LINEA),
						lineaCursor.getInt(KEY_COD_CAT_LINEA),
						lineaCursor.getDouble(KEY_CUOTA_LINEA),
						lineaCursor.getString(KEY_FECHA_EVE_LINEA),
						lineaCursor.getString(KEY_DESC_EVE_LINEA),
						lineaCursor.getString(KEY_DESC_PRO_LINEA),
						lineaCursor.getInt(KEY_ESTADO_LINEA),
						lineaCursor.getString(KEY_TIPO_PRO_LINEA),
						lineaCursor.getString(KEY_PAYOUT_POSIBLE_LINEA),
                        lineaCursor.getString(KEY_PAYOUT_REALIZADO_LINEA),
                        lineaCursor.getDouble(KEY_CUOTA_PAYOUT_LINEA),
                        lineaCursor.getInt(KEY_MODALIDAD_RELACIONADA_PAYOUT_LINEA),
						accionPayout
                        );
				
				ListaLineasBoleto.add(linea);
				
			}
			// Each ticket's line cursor is closed before the next ticket is read, so at most one
			// line cursor is open at a time.
			lineaCursor.close();
	
			// Date columns are read with getString here, while obtenerTodosLosBoletosDB reads the
			// same columns with getLong; for an integer column SQLite returns its decimal text, so
			// a stored 1500 becomes "1500".
			BoletoModeloKirolPocket nuevoBoletoModeloKirolPocket=new BoletoModeloKirolPocket(
					cursor.getString(KEY_COD_BOLETO),
					idBoleto,
					cursor.getDouble(KEY_CUOTA_BOLETO),
					cursor.getString(KEY_ELIMINADO_BOLETO),
					cursor.getString(KEY_ESTADO_BOLETO),
					cursor.getString(KEY_FECHA_ESCANEADO_BOLETO),
					cursor.getString(KEY_FECHA_BOLETO),
					cursor.getString(KEY_FECHA_CIERRE_BOLETO),
					cursor.getString(KEY_FECHA_CADUCIDAD_BOLETO),
					cursor.getInt(KEY_HORA_BOLETO),
					cursor.getDouble(KEY_IMPORTE_BOLETO),
					ListaLineasBoleto,
					cursor.getInt(KEY_NUM_LINEAS_BOLETO),
					cursor.getDouble(KEY_PREMIO_BOLETO),
					cursor.getInt(KEY_SIT_COB_BOLETO),
					cursor.getInt(KEY_TIPO_APUESTA_BOLETO),
					cursor.getInt(KEY_ESTADO_PAYOUT_BOLETO),
					cursor.getDouble(KEY_PREMIO_PAYOUT_BOLETO),
					cursor.getDouble(KEY_CUOTA_PAYOUT_BOLETO),
					cursor.getString(KEY_COBRO_PERMITIDO_BOLETO)
			);				
			
			ListaBoletosModeloKirolPocket.add(nuevoBoletoModeloKirolPocket);
			
		}

        // The ticket cursor and the DAO are closed only after every row has been copied into
        // models.
        cursor.close();
		TicketDao.close(ctx);
		
		return ListaBoletosModeloKirolPocket;
	}
	
	/**
	 * Wraps each ticket model in an envelope object. The Gson-serialised model goes under "datos",
	 * with a constant "resultado" of 1, a constant "resultadoIntegrity" of 0, the ticket id, and
	 * the payment flag as a JSON boolean. It reads the tickets through
	 * obtenerBoletosModeloKirolPocket, so lines are nested inside each model.
	 */
	public static JsonArray obtenerTodosLosBoletosJson(Context ctx)
	{
		ArrayList<BoletoModeloKirolPocket> arrayBoletosModeloKirolPocket=obtenerBoletosModeloKirolPocket(ctx);
		// One Gson instance is built and reused for every ticket in the loop.
		Gson gson = new GsonBuilder().create();
		JsonArray arrayObjetosJson=new JsonArray();
		com.google.gson.JsonObject objetoJson;
		BoletoModeloKirolPocket boletoModeloKirolPocket;
		for(int i =0; i<arrayBoletosModeloKirolPocket.size();i++)	
		{
			boletoModeloKirolPocket=arrayBoletosModeloKirolPocket.get(i);
			objetoJson = new com.google.gson.JsonObject();
			// toJsonTree gives the model's fields as a JsonObject tree, so it nests under "datos"
			// as an object rather than as an escaped string.
			objetoJson.add("datos", gson.toJsonTree(boletoModeloKirolPocket).getAsJsonObject());
			objetoJson.addProperty("resultado", 1);
			objetoJson.addProperty("resultadoIntegrity", 0);
			objetoJson.addProperty("id", boletoModeloKirolPocket.getId());
			// Boolean.parseBoolean yields true only for "true" in any letter case; "1", "yes", an
			// empty string or null all become false.
			objetoJson.addProperty("CobroBoletoPermitido", Boolean.parseBoolean(boletoModeloKirolPocket.getCobroBoletoPermitido()));					
			arrayObjetosJson.add(objetoJson);
		}

		return arrayObjetosJson;
		
	}
	
	/**
	 * Reads every stored ticket as a flat BoletoDB row without lines, with the state as an int and
	 * the four date columns as longs. It makes a single query in total, where
	 * obtenerBoletosModeloKirolPocket makes one more per ticket.
	 */
	public static ArrayList<BoletoDB> obtenerTodosLosBoletosDB(Context ctx)
	{
        ArrayList<BoletoDB> ListaBoletos = new ArrayList<BoletoDB>();
		
		//Cargamos todos los boletos del usuario
		prepararDB(ctx);
        TicketDao.open(ctx);
		arrayBoletosAlmacenados = new ArrayList<BoletoDB>();
		Cursor cursorBoletos = ticketDao.getAllTickets();
				
		//Recorremos todos los boletos para crear todos los modelos BoletoDB
		inicializarIndicesBoleto(cursorBoletos);
		// The ticket indices were set from this cursor just before this loop, as every getter in
		// the constructor call depends on them.
		while(cursorBoletos.moveToNext()){
			ListaBoletos.add(new BoletoDB(cursorBoletos.getString(KEY_COD_BOLETO),
					cursorBoletos.getString(KEY_ID_BOLETO),
					cursorBoletos.getDouble(KEY_CUOTA_BOLETO),
					cursorBoletos.getString(KEY_ELIMINADO_BOLETO),
					cursorBoletos.getInt(KEY_ESTADO_BOLETO),
					cursorBoletos.getLong(KEY_FECHA_ESCANEADO_BOLETO),
					cursorBoletos.getLong(KEY_FECHA_BOLETO),
					cursorBoletos.getLong(KEY_FECHA_CIERRE_BOLETO),
					cursorBoletos.getLong(KEY_FECHA_CADUCIDAD_BOLETO),
					cursorBoletos.getInt(KEY_HORA_BOLETO),
					cursorBoletos.getDouble(KEY_IMPORTE_BOLETO),
					cursorBoletos.getInt(KEY_NUM_LINEAS_BOLETO),
					cursorBoletos.getDouble(KEY_PREMIO_BOLETO),
					cursorBoletos.getInt(KEY_SIT_COB_BOLETO),
					cursorBoletos.getInt(KEY_TIPO_APUESTA_BOLETO),
					cursorBoletos.getInt(KEY_ESTADO_PAYOUT_BOLETO),
					cursorBoletos.getDouble(KEY_PREMIO_PAYOUT_BOLETO),
					cursorBoletos.getDouble(KEY_CUOTA_PAYOUT_BOLETO),
					cursorBoletos.getString(KEY_COBRO_PERMITIDO_BOLETO)));
		}

        cursorBoletos.close();
		TicketDao.close(ctx);
		
		return ListaBoletos;
	}

	/**
	 * Returns tickets chosen by two state codes, passed as strings and compared with equals. When
	 * estadoCobro is "1" it selects getChargedTickets, whatever estado holds. Otherwise estado
	 * picks the query: "1", "3" or "5" select pending tickets, "2" or "4" valid ones, and "0"
	 * scanned ones. For example, estado "4" with estadoCobro "0" runs getValidTickets.
	 */
	public static ArrayList<BoletoDB> obtenerTodosLosBoletosDeUnEstadoDB(Context ctx, String estado, String estadoCobro)
	{
        ArrayList<BoletoDB> ListaBoletos = new ArrayList<BoletoDB>();
		
		//Cargamos los boletos del usuario segun su estado
		prepararDB(ctx);
        TicketDao.open(ctx);
		Cursor cursorBoletos;
		if(estadoCobro.equals("1")){
			cursorBoletos = ticketDao.getChargedTickets();
		}else{
			if(estado.equals("1") || estado.equals("3") || estado.equals("5")){
				cursorBoletos = ticketDao.getPendingTickets();
			}else if( estado.equals("2") || estado.equals("4") ){
				cursorBoletos = ticketDao.getValidTickets();
			}else if( estado.equals("0")){
				cursorBoletos = ticketDao.getScannedTickets();
			}else{
				cursorBoletos = null;
			}

		}

		//Recorremos todos los boletos para crear todos los modelos BoletoDB
		inicializarIndicesBoleto(cursorBoletos);
		// Rows are read through indices looked up by name on whichever query was chosen, so the
		// copy works whatever column order that query returns; each row is copied exactly as in
		// obtenerTodosLosBoletosDB.
		while(cursorBoletos.moveToNext()){
			ListaBoletos.add(new BoletoDB(
					cursorBoletos.getString(KEY_COD_BOLETO),
					cursorBoletos.getString(KEY_ID_BOLETO),
					cursorBoletos.getDouble(KEY_CUOTA_BOLETO),
					cursorBoletos.getString(KEY_ELIMINADO_BOLETO),
					cursorBoletos.getInt(KEY_ESTADO_BOLETO),
					cursorBoletos.getLong(KEY_FECHA_ESCANEADO_BOLETO),
					cursorBoletos.getLong(KEY_FECHA_BOLETO),
					cursorBoletos.getLong(KEY_FECHA_CIERRE_BOLETO),
					cursorBoletos.getLong(KEY_FECHA_CADUCIDAD_BOLETO),
					cursorBoletos.getInt(KEY_HORA_BOLETO),
					cursorBoletos.getDouble(KEY_IMPORTE_BOLETO),
					cursorBoletos.getInt(KEY_NUM_LINEAS_BOLETO),
					cursorBoletos.getDouble(KEY_PREMIO_BOLETO),
					cursorBoletos.getInt(KEY_SIT_COB_BOLETO),
					cursorBoletos.getInt(KEY_TIPO_APUESTA_BOLETO),
					cursorBoletos.getInt(KEY_ESTADO_PAYOUT_BOLETO),
					cursorBoletos.getDouble(KEY_PREMIO_PAYOUT_BOLETO),
					cursorBoletos.getDouble(KEY_CUOTA_PAYOUT_BOLETO),
					cursorBoletos.getString(KEY_COBRO_PERMITIDO_BOLETO)));
		}
        cursorBoletos.close();
		TicketDao.close(ctx);
		
		return ListaBoletos;
	}
		
	private static void inicializarIndicesBoleto(Cursor cursorBoletos){
		KEY_COD_BOLETO = cursorBoletos.getColumnIndex("codBoleto");
		KEY_ID_BOLETO = cursorBoletos.getColumnIndex("idBoleto");
		KEY_CUOTA_BOLETO = cursorBoletos.getColumnIndex("cuotaBoleto");
		KEY_ELIMINADO_BOLETO = cursorBoletos.getColumnIndex("eliminadoBoleto");
		KEY_ESTADO_BOLETO = cursorBoletos.getColumnIndex("estadoBoleto");
		KEY_FECHA_ESCANEADO_BOLETO = cursorBoletos.getColumnIndex("fechaEscaneadoBoleto");
		KEY_FECHA_BOLETO = cursorBoletos.getColumnIndex("fechaBoleto");
		KEY_FECHA_CIERRE_BOLETO = cursorBoletos.getColumnIndex("fechaCierreBoleto");
		KEY_FECHA_CADUCIDAD_BOLETO = cursorBoletos.getColumnIndex("fechaCaducidadBoleto");
		KEY_HORA_BOLETO = cursorBoletos.getColumnIndex("horaBoleto");
		KEY_IMPORTE_BOLETO = cursorBoletos.getColumnIndex("importeBoleto");
		KEY_NUM_LINEAS_BOLETO = cursorBoletos.getColumnIndex("numLineasBoleto");
		KEY_PREMIO_BOLETO = cursorBoletos.getColumnIndex("premioBoleto");
		KEY_SIT_COB_BOLETO = cursorBoletos.getColumnIndex("sitCobroBoleto");
		KEY_TIPO_APUESTA_BOLETO = cursorBoletos.getColumnIndex("tipoApuestaBoleto");
		KEY_ESTADO_PAYOUT_BOLETO = cursorBoletos.getColumnIndex("estadoPayoutBoleto");
		KEY_PREMIO_PAYOUT_BOLETO = cursorBoletos.getColumnIndex("premioPayoutBoleto");
		KEY_CUOTA_PAYOUT_BOLETO = cursorBoletos.getColumnIndex("cuotaPayoutBoleto");
		KEY_COBRO_PERMITIDO_BOLETO = cursorBoletos.getColumnIndex("cobroPermitidoBoleto");

	}
	
	private static void inicializarIndicesLineaBoleto(Cursor cursorlineasBoleto){
		KEY_COD_BOLETO_LINEA = cursorlineasBoleto.getColumnIndex("codBoletoLinea");
		KEY_RESULTADO_LINEA = cursorlineasBoleto.getColumnIndex("resultadoLinea");
		KEY_COD_EVE_LINEA = cursorlineasBoleto.getColumnIndex("codEveLinea");
		KEY_COD_NUM_LINEA = cursorlineasBoleto.getColumnIndex("codNumLinea");
		KEY_COD_MOD_LINEA = cursorlineasBoleto.getColumnIndex("codModLinea");
		KEY_DESC_MOD_LINEA = cursorlineasBoleto.getColumnIndex("descModLinea");
		KEY_COD_PRO_LINEA = cursorlineasBoleto.getColumnIndex("codProLinea");
		KEY_COD_CAT_LINEA = cursorlineasBoleto.getColumnIndex("codCatLinea");
		KEY_CUOTA_LINEA = cursorlineasBoleto.getColumnIndex("cuotaLinea");
		KEY_FECHA_EVE_LINEA = cursorlineasBoleto.getColumnIndex("fechaEve");
		KEY_DESC_EVE_LINEA = cursorlineasBoleto.getColumnIndex("descEveLinea");
		KEY_DESC_PRO_LINEA = cursorlineasBoleto.getColumnIndex("descProLinea");
		KEY_ESTADO_LINEA = cursorlineasBoleto.getColumnIndex("estadoLinea");
		KEY_TIPO_PRO_LINEA = cursorlineasBoleto.getColumnIndex("tipoProLinea");
		KEY_PAYOUT_POSIBLE_LINEA = cursorlineasBoleto.getColumnIndex("payoutPosibleLinea");
		KEY_PAYOUT_REALIZADO_LINEA = cursorlineasBoleto.getColumnIndex("payoutRealizadoLinea");
		KEY_CUOTA_PAYOUT_LINEA = cursorlineasBoleto.getColumnIndex("payoutCuotaLinea");
		KEY_MODALIDAD_RELACIONADA_PAYOUT_LINEA = cursorlineasBoleto.getColumnIndex("payoutModalidadRelacionadaLinea");
		KEY_IS_MOD_LIVE_ACTIONPAYOUT_LINEA = cursorlineasBoleto.getColumnIndex("isModLiveActionPayoutLinea");
		KEY_MAYOR_QUE_ANTERIOR_ACTIONPAYOUT_LINEA = cursorlineasBoleto.getColumnIndex("mayorQueAnteriorActionPaoyutLinea");
		KEY_PAYOUT_TYPE_ACTIONPAYOUT_LINEA = cursorlineasBoleto.getColumnIndex("payoutTypeActionPayoutLinea");
		KEY_PRONOST_MAS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA = cursorlineasBoleto.getColumnIndex("pronostMasPtosPublicMayorCerrarActionPayoutLinea");
		KEY_PRONOST_MAS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA = cursorlineasBoleto.getColumnIndex("pronostMasPtosPublicMenorCerrarActionPayoutLinea");
		KEY_PRONOST_MENOS_PTOS_PUBLIC_MAYOR_CERRAR_ACTIONPAYOUT_LINEA = cursorlineasBoleto.getColumnIndex("pronostMenosPtosPublicMayorCerrarActionPayoutLinea");
		KEY_PRONOST_MENOS_PTOS_PUBLIC_MENOR_CERRAR_ACTIONPAYOUT_LINEA = cursorlineasBoleto.getColumnIndex("pronostMenosPtosPublicMenorCerrarActionPayoutLinea");
		KEY_TOPE_LINEAS_ACTIONPAYOUT_LINEA = cursorlineasBoleto.getColumnIndex("topeLineasPayoutLineas");
	}
		
	/**
	 * Opens the shared DAO around the call to eliminarBoletosYSusSucripciones and closes it
	 * afterwards; idBoletos is passed through unchanged to both the line query and deleteTickets.
	 */
	public static void eliminarBoletosDB(final Context ctx,String idBoletos, Boolean stopActions) {
		
		prepararDB(ctx);
        TicketDao.open(ctx);
		eliminarBoletosYSusSucripciones(ctx, idBoletos, stopActions);
        TicketDao.close(ctx);
	}
	
	/**
	 * Channel lists handed to SubscriptionManager. listaCanalesEliminar gets one string per event
	 * code of each line read during deletion, so event 42 becomes "42". Being public static, their
	 * contents are shared across calls and callers.
	 */
	public static ArrayList<String> listaCanalesAnadir = new ArrayList<String>();
	public static ArrayList<String> listaCanalesEliminar = new ArrayList<String>();
	
	/**
	 * Removes the given tickets together with the event-channel subscriptions of their lines. The
	 * steps run in a fixed order: the event codes of the lines are collected, the subscription
	 * changes follow, and deleteTickets runs last. When stopActions is true the channel change is
	 * not sent, but the local channel data is still cleared.
	 */
	public static void eliminarBoletosYSusSucripciones(final Context ctx, String idBoletos, Boolean stopActions) {
		//Obtenemos todos los boletos del usuario
		
		obtenerBoletosModeloKirolPocket(ctx);
		
		//Por cada boleto eliminaremos cada una de sus lineas de la lista de eventos
		Cursor cursorLineasDelBoleto;
			// obtenerBoletosModeloKirolPocket, called just before, has run prepararDB, so
			// ticketDao is set here; the whole idBoletos string goes to getTicketLines as one
			// query.
			cursorLineasDelBoleto = ticketDao.getTicketLines(idBoletos);
			
			inicializarIndicesLineaBoleto(cursorLineasDelBoleto);
			Logger.logInfo("LIMPIEZA", "Antes del while");
			while(cursorLineasDelBoleto.moveToNext()){
				
				Logger.logInfo("LIMPIEZA", "Eliminar evento=>" + cursorLineasDelBoleto.getInt(KEY_COD_EVE_LINEA));
				// Each event code is turned into a string by concatenation with an empty string
				// before it is added to the list.
				listaCanalesEliminar.add(cursorLineasDelBoleto.getInt(KEY_COD_EVE_LINEA)+"");
			}
            cursorLineasDelBoleto.close();
			Logger.logInfo("LIMPIEZA", "Despu\u00e9s del while");
		
		SubscriptionManager subscriptionManager = new SubscriptionManager(ctx);
		// Sending the channel changes depends on stopActions, which is a Boolean object and is
		// unboxed by this test.
		if(!stopActions){
			subscriptionManager.sendChannelChanges(listaCanalesAnadir, listaCanalesEliminar, false, false);
		}
		// The event codes are joined with ", " into one string, so ["42", "57"] becomes "42, 57";
		// this step runs whether or not stopActions is set.
		subscriptionManager.clearChannelData(TextUtils.join(", ", listaCanalesEliminar));


        ticketDao.deleteTickets(idBoletos);
		
		Logger.logInfo("LIMPIEZA", "Boleto eliminado en el gestor");
		
	}
	
	/**
	 * Reduces a time string to the digits it holds, as a long. First each "+" followed by digits
	 * is removed, then each remaining non-digit character. For example, "123+45abc6" loses "+45"
	 * to give "123abc6", then its letters to give "1236", and returns 1236. An empty string
	 * returns 0. If no digits are left, or there are more than a long can hold, parseLong throws
	 * NumberFormatException. Minus signs are stripped, so the result is never negative.
	 */
	private static Long convertirHoraALong(String time){
		if(!time.equals("")){
			time = time.replaceAll("\\+[0-9]+", "");
			time = time.replaceAll("[^0-9]", "");
			return Long.parseLong(time);
		}else{
			return 0L;
		}
	}

	/**
	 * Writes a ticket's state, payment situation, prize and payout fields from a server response
	 * into the boletos row whose idBoleto equals dataJSON's "id". With actualizarFechas it also
	 * sets the scan date to now and sets the expiry date; without it the close date is the only
	 * date written. A missing or wrongly typed JSON key raises JSONException before the
	 * transaction begins, so the row is left as it was and the trace is printed.
	 */
	public static void actualizarEstadoYSitCobroBoleto(Context ctx, TicketDao ticketDao, JSONObject dataJSON, boolean actualizarFechas){
		JSONObject boleto;
		long fechaCierre;
		SQLiteStatement sts;
		try{

			Logger.logInfo("ACTUALIZAR => ", dataJSON.toString());

			boleto = dataJSON.getJSONObject("datos");

			if(actualizarFechas){
				fechaCierre = convertirHoraALong(boleto.getString("fechaCierre"));
				// The expiry date is the later of the close date and now. With fechaCierre 5000
				// and fechaAhora 3000 it is 5000, and with fechaCierre 1000 and fechaAhora 3000 it
				// is 3000.
				long fechaAhora = System.currentTimeMillis();
				//La caducidad es la fecha mas tardia entre el cierre y el momento actual
				long fechaCaducidad = fechaAhora > fechaCierre ? fechaAhora : fechaCierre;
				//Cargamos las query de actualizar boleto
				sts = ticketDao.getStatement("UPDATE boletos SET estadoBoleto = ?,"+
						                      "fechaCierreBoleto = ?,"+
						                      "fechaEscaneadoBoleto = ?,"+
						                      "fechaCaducidadBoleto = ?,"+
						                      "sitCobroBoleto = ?,"+
						                      "premioBoleto = ?,"+
						                      "estadoPayoutBoleto = ?,"+
						                      "premioPayoutBoleto = ?,"+
						                      "cuotaPayoutBoleto = ?,"+
						                      "cobroPermitidoBoleto = ? "+
						                      " WHERE idBoleto IN (?)", ctx);
				// clearBindings drops values left from any earlier use of the statement. The binds
				// below follow placeholder order: ten SET values, then the id for the WHERE clause
				// as the eleventh.
				sts.clearBindings();
				// Int and long values are bound with bindDouble; millisecond timestamps stay exact
				// because a double holds every integer up to 2^53.
				sts.bindDouble(1, boleto.getInt("estado"));
				sts.bindDouble(2, fechaCierre);
				sts.bindDouble(3, fechaAhora);
				sts.bindDouble(4, fechaCaducidad);
				sts.bindDouble(5, boleto.getInt("sitCob"));
				// premio and CobroBoletoPermitido are read with getString and bound as text, not
				// as numbers.
				sts.bindString(6, boleto.getString("premio"));
				sts.bindDouble(7, boleto.getInt("EstadoPayout"));
				sts.bindDouble(8, boleto.getDouble("PremioPayout"));
				sts.bindDouble(9, boleto.getDouble("CuotaPayout"));
				sts.bindString(10, dataJSON.getString("CobroBoletoPermitido"));
				// The id fills the single placeholder inside IN (?), so the update matches rows
				// whose idBoleto equals that one string.
				sts.bindString(11, dataJSON.getString("id"));
			}else{
				//Cargamos las query de actualizar boleto
				sts = ticketDao.getStatement("UPDATE boletos SET estadoBoleto = ?,"+
						"fechaCierreBoleto = ?,"+
						"sitCobroBoleto = ?,"+
						"premioBoleto = ?,"+
						"estadoPayoutBoleto = ?,"+
						"premioPayoutBoleto = ?,"+
						"cuotaPayoutBoleto = ?,"+
						"cobroPermitidoBoleto = ? "+
						" WHERE idBoleto IN (?)", ctx);
				// Same binding order but with eight SET values, so the id is the ninth parameter;
				// fechaEscaneadoBoleto and fechaCaducidadBoleto keep their stored values.
				sts.clearBindings();
				sts.bindDouble(1, boleto.getInt("estado"));
				// The close date is converted inline here because no expiry calculation needs it.
				sts.bindDouble(2, convertirHoraALong(boleto.getString("fechaCierre")));
				sts.bindDouble(3, boleto.getInt("sitCob"));
				sts.bindString(4, boleto.getString("premio"));
				sts.bindDouble(5, boleto.getInt("EstadoPayout"));
				sts.bindDouble(6, boleto.getDouble("PremioPayout"));
				sts.bindDouble(7, boleto.getDouble("CuotaPayout"));
				sts.bindString(8, dataJSON.getString("CobroBoletoPermitido"));
				sts.bindString(9, dataJSON.getString("id"));
			}

            // The statement executes between beginTransaction and the
            // setTransactionSuccessful/endTransaction pair. Keep execute inside that pair.
            ticketDao.beginTransaction();
            sts.execute();

            ticketDao.setTransactionSuccessful();
            ticketDao.endTransaction();
            
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates each line of one ticket from datos.lineas, matching rows by the ticket id in
	 * dataJSON's "id" and by each line's codLinea. Lines are handled in array order, and each is
	 * committed separately, so if a later line fails with JSONException the lines before it have
	 * already been written. An empty lineas array performs no update.
	 */
	public static void actualizarEstadoLineasBoleto(Context ctx, TicketDao ticketDao, JSONObject dataJSON){
		JSONArray lineas;
		JSONObject linea;
		JSONObject accionPayoutJSON;
		ActionPayout accionPayout;
		int cantidadLineas;
		SQLiteStatement sts;
		try{
			lineas = dataJSON.getJSONObject("datos").getJSONArray("lineas");
			
			cantidadLineas = lineas.length();
			
			String idBoleto;
			idBoleto = dataJSON.getString("id");
			
			for(int i = 0; i < cantidadLineas; i++){
				//OBTENEMOS LINEA Y SU ACTIONPAYOUT
				linea = lineas.getJSONObject(i);
				// org.json's isNull is true both when the key is absent and when it holds JSON
				// null; in either case a default ActionPayout supplies the values bound below.
				if(linea.isNull("ActionPayout")){
					accionPayout = new ActionPayout();
				}else{
					accionPayoutJSON = linea.getJSONObject("ActionPayout");
					// The JSON doubles are narrowed to float to match the ActionPayout
					// constructor, the same type the reader gets back from getFloat.
					accionPayout = new ActionPayout(accionPayoutJSON.getBoolean("IsModLive"),
							accionPayoutJSON.getBoolean("MayorQueAnterior"),
							accionPayoutJSON.getInt("PayoutType"),
							(float)accionPayoutJSON.getDouble("PronostMasPtosPublicMayorCerrar"),
							(float)accionPayoutJSON.getDouble("PronostMasPtosPublicMenorCerrar"),
							(float)accionPayoutJSON.getDouble("PronostMenosPtosPublicMayorCerrar"),
							(float)accionPayoutJSON.getDouble("PronostMenosPtosPublicMenorCerrar"),
							accionPayoutJSON.getInt("TopeLineas"));
				}
				
				
				//Cargamos las query de actualizar linea de boleto
				sts = ticketDao.getStatement("UPDATE lineasBoleto SET estadoLinea = ?,"+
						         "fechaEve = ?,"+
						         "cuotaLinea = ?,"+
						         "payoutPosibleLinea = ?,"+
						         "payoutRealizadoLinea = ?,"+
						         "payoutCuotaLinea = ?,"+
						         "payoutModalidadRelacionadaLinea =  ?,"+
						         "isModLiveActionPayoutLinea = ?,"+
						         "mayorQueAnteriorActionPaoyutLinea = ?,"+
						         "payoutTypeActionPayoutLinea = ?,"+
						         "pronostMasPtosPublicMayorCerrarActionPayoutLinea = ?,"+
						         "pronostMasPtosPublicMenorCerrarActionPayoutLinea = ?,"+
						         "pronostMenosPtosPublicMayorCerrarActionPayoutLinea = ?,"+
						         "pronostMenosPtosPublicMenorCerrarActionPayoutLinea = ?,"+
						         "topeLineasPayoutLineas = ? "+
						         "WHERE "+
						         "codBoletoLinea IN (?) AND "+
						         "+ codNumLinea IN (?) ", ctx);

                // A transaction is begun, used and ended once per line, so every iteration runs
                // a complete cycle.
                ticketDao.beginTransaction();
				
				// Seventeen parameters: fifteen SET values in placeholder order, then the ticket
				// id and the line number for the WHERE clause.
				sts.clearBindings();
				sts.bindDouble(1, linea.getInt("estadoLinea"));
				// inicioEvento goes through convertirHoraALong and is stored in fechaEve, which
				// the reader later reads back as a string for the line model.
				sts.bindDouble(2, convertirHoraALong(linea.getString("inicioEvento")));
				sts.bindDouble(3, linea.getDouble("cuota"));
				sts.bindString(4, linea.getString("PayoutPosible"));
				sts.bindString(5, linea.getString("PayoutRealizado"));
				sts.bindDouble(6, linea.getDouble("CuotaPayout"));
				sts.bindDouble(7, linea.getDouble("ModalidadRelacionadaPayout"));
				// The flags are stored as 1 or 0, which the reader turns back into booleans by
				// testing for a value above zero.
				sts.bindDouble(8, (accionPayout.isModLive() ? 1: 0));
				sts.bindDouble(9, (accionPayout.getMayorQueAnterior() ? 1 : 0));
				sts.bindDouble(10, accionPayout.getPayoutType());
				sts.bindDouble(11, accionPayout.getPronostMasPtosPublicMayorCerrar());
				sts.bindDouble(12, accionPayout.getPronostMasPtosPublicMenorCerrar());
				sts.bindDouble(13, accionPayout.getPronostMenosPtosPublicMayorCerrar());
				sts.bindDouble(14, accionPayout.getPronostMenosPtosPublicMenorCerrar());
				sts.bindDouble(15, accionPayout.getTopeLineas());
				sts.bindString(16, idBoleto);
				// codLinea is bound as a number against codNumLinea, while the ticket id was bound
				// as text against codBoletoLinea.
				sts.bindDouble(17, linea.getInt("codLinea"));
				
				sts.execute();

                ticketDao.setTransactionSuccessful();
                ticketDao.endTransaction();
				
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Creates the shared DAO on first use through TicketDao.getInstance, passing the context
	 * wrapped in an Object array, and opens it. Later calls keep the existing instance and only
	 * call open again, so getInstance receives the context of the first call only.
	 */
	private static void prepararDB(final Context ctx){
		Object[] object = { ctx };
		
		if(ticketDao==null)
            ticketDao = TicketDao.getInstance(object);

        TicketDao.open(ctx);
	}

	/**
	 * Reports whether a ticket row exists for idBoleto by counting the rows getTicket returns; any
	 * count above zero gives true. The cursor and the DAO are closed before the result is
	 * returned.
	 */
	public static boolean comprobarSiExisteBoleto(Context ctx, String idBoleto){
        prepararDB(ctx);
        TicketDao.open(ctx);
		Cursor cursorBoleto = ticketDao.getTicket(idBoleto);
        boolean existe = cursorBoleto.getCount() > 0;
        cursorBoleto.close();
        TicketDao.close(ctx);
        return existe;

	}
}
