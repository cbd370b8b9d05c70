/*
 * Walks a list of stored tickets and, in place, gives each one that has a datos object but no
 * EstadoPayout the same zero payout defaults that ConversorModelosBoleto writes when a ticket has
 * no payout. This gives those tickets the same payout keys as converted ones. Tickets that already
 * have EstadoPayout, including their lines, are left as they are.
 */
package com.fensaren.kirolbet.betslips;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoPayout {
    public static void comprobarSiTieneInfoPayoutYRellenar(JSONArray arrayJsonBoletos){
            try {
                // The catch sits outside this loop, so an entry that is not a JSON object stops
                // the whole pass and leaves later tickets unfilled.
                for(int i = 0; i < arrayJsonBoletos.length(); i++){
                    JSONObject jsonBoletoActual = arrayJsonBoletos.getJSONObject(i);
                    // Entries without a datos object are skipped, not treated as errors.
                    if(jsonBoletoActual.optJSONObject("datos") != null){
                        JSONObject jsonBoletoDatos = jsonBoletoActual.getJSONObject("datos");
                        // Only EstadoPayout is checked, so a ticket that has it but lacks
                        // PremioPayout or CuotaPayout is not filled.
                        if(!jsonBoletoDatos.has("EstadoPayout")){
                            jsonBoletoDatos.put("EstadoPayout",0);
                            jsonBoletoDatos.put("PremioPayout",0);
                            jsonBoletoDatos.put("CuotaPayout",0);
                            // Only a lowercase "lineas" array has its lines filled; a ticket
                            // without one is filled without lines and the pass goes on.
                            JSONArray lineasAntiguo = jsonBoletoDatos.optJSONArray("lineas");
                            JSONObject lineaNuevo;
                            for(int j = 0; lineasAntiguo != null && j < lineasAntiguo.length(); j++){
                                // The line objects are changed in place inside the caller's array,
                                // not copied.
                                lineaNuevo = lineasAntiguo.getJSONObject(j);
                                lineaNuevo.put("PayoutPosible",0);
                                lineaNuevo.put("PayoutRealizado",0);
                                lineaNuevo.put("CuotaPayout",0);
                                lineaNuevo.put("ModalidadRelacionadaPayout",0);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }
}
