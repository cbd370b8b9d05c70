/*
 * Turns a ticket-query response (RdoConsultaBoleto.datos, with capitalised keys) into a new JSON
 * object whose datos uses the lower-camel keys that BoletoModeloKirolPocket also uses. Ticket
 * fields are copied first, then each entry of Lineas. Payout fields are copied when the ticket has
 * EstadoPayout and set to 0 otherwise. The outer object gets its fixed result markers only after
 * every line has converted.
 */
package com.fensaren.kirolbet.betslips;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversorModelosBoleto {

    public static JSONObject prepararBoletoParaGuardarComoNuevoModelo(JSONObject JSONOB) {
        // Filled only at the very end of the try block, so any JSONException along the way makes
        // the method return this object empty.
        JSONObject boletoConvertido = new JSONObject();
        JSONObject json = new JSONObject();
        try{
            // Throws, and so yields the empty result, when RdoConsultaBoleto or its datos object
            // is missing.
            JSONObject boletoAntiguo = JSONOB.getJSONObject("RdoConsultaBoleto").getJSONObject("datos");

            // This one ticket-level check also decides how every line's payout fields are filled
            // below.
            boolean tienePayout = boletoAntiguo.has("EstadoPayout");

            json.put("codBol", boletoAntiguo.optString("Codigo"));
            // optDouble gives NaN for a missing key, and org.json's put rejects NaN with
            // JSONException. A missing Cuota, Importe or Premio therefore ends the conversion with
            // the empty result.
            json.put("cuota", boletoAntiguo.optDouble("Cuota"));
            // Written as a boolean here (false when absent), while BoletoModeloKirolPocket and
            // BoletoDB hold eliminado as a String.
            json.put("eliminado", boletoAntiguo.optBoolean("Eliminado"));
            json.put("fecha", boletoAntiguo.optString("FechaHora"));
            json.put("hora", boletoAntiguo.optInt("Hora"));
            json.put("importe", boletoAntiguo.optDouble("Importe"));
            json.put("numLineas", boletoAntiguo.optInt("NumApuestas"));
            json.put("premio", boletoAntiguo.optDouble("Premio"));
            json.put("estado", boletoAntiguo.optString("SitPremio"));
            json.put("sitCob", boletoAntiguo.optInt("SitCobro"));
            json.put("tipoApuesta", boletoAntiguo.optInt("Tipo"));
            json.put("fechaCierre", boletoAntiguo.optString("FechaCierre"));
            if (!tienePayout){
                json.put("EstadoPayout",0);
                json.put("PremioPayout",0);
                json.put("CuotaPayout",0);
            }else {
                json.put("EstadoPayout",boletoAntiguo.optInt("EstadoPayout"));
                json.put("PremioPayout",boletoAntiguo.optDouble("PremioPayout"));
                json.put("CuotaPayout",boletoAntiguo.optDouble("CuotaPayout"));
            }

            // Lineas is required; without it getJSONArray throws and nothing is returned but the
            // empty object.
            JSONArray lineasAntiguo = boletoAntiguo.getJSONArray("Lineas");
            JSONArray lineasNuevo = new JSONArray();

            JSONObject lineaNuevo;

            int totalLineasBoleto = lineasAntiguo.length();
            for(int i=0;i<totalLineasBoleto;i++){
                JSONObject boletoAntiguoLineaActual = lineasAntiguo.getJSONObject(i);
                lineaNuevo = new JSONObject();
                lineaNuevo.put("codEve", boletoAntiguoLineaActual.optInt("CodEve"));
                lineaNuevo.put("descEve", boletoAntiguoLineaActual.optString("DescEve"));
                lineaNuevo.put("cuota", boletoAntiguoLineaActual.optDouble("Cuota"));
                lineaNuevo.put("estadoLinea", boletoAntiguoLineaActual.optInt("CodSit"));
                lineaNuevo.put("codMod", boletoAntiguoLineaActual.optInt("CodMod"));
                lineaNuevo.put("codPro", boletoAntiguoLineaActual.optInt("CodPro"));
                // Source keys are read with their exact spelling: codCat, inicioEvento,
                // idEquipoLocal and idEquipoVisitante are lower-case-first, while the others are
                // capitalised.
                lineaNuevo.put("codCat", boletoAntiguoLineaActual.optInt("codCat"));
                lineaNuevo.put("tipoPro", boletoAntiguoLineaActual.optString("TipoPro"));
                lineaNuevo.put("descPro", boletoAntiguoLineaActual.optString("DescPro"));
                lineaNuevo.put("descMod", boletoAntiguoLineaActual.optString("DescMod"));
                lineaNuevo.put("codLinea", boletoAntiguoLineaActual.optInt("CodLinea"));
                lineaNuevo.put("resultado", boletoAntiguoLineaActual.optString("Resultados"));
                lineaNuevo.put("inicioEvento", boletoAntiguoLineaActual.optString("inicioEvento"));
                lineaNuevo.put("idEquipoLocal", boletoAntiguoLineaActual.optString("idEquipoLocal"));
                lineaNuevo.put("idEquipoVisitante", boletoAntiguoLineaActual.optString("idEquipoVisitante"));
                lineaNuevo.put("codSubCat", boletoAntiguoLineaActual.optString("CodSubcat"));
                if (!tienePayout){
                    // Without payout these defaults are the integer 0. With payout, PayoutPosible
                    // and PayoutRealizado are booleans, so readers see different JSON types
                    // depending on the ticket.
                    lineaNuevo.put("PayoutPosible",0);
                    lineaNuevo.put("PayoutRealizado",0);
                    lineaNuevo.put("CuotaPayout",0);
                    lineaNuevo.put("ModalidadRelacionadaPayout",0);
                }else {
                    lineaNuevo.put("PayoutPosible",boletoAntiguoLineaActual.optBoolean("PayoutPosible"));
                    lineaNuevo.put("PayoutRealizado",boletoAntiguoLineaActual.optBoolean("PayoutRealizado"));
                    lineaNuevo.put("CuotaPayout",boletoAntiguoLineaActual.optDouble("CuotaPayout"));
                    lineaNuevo.put("ModalidadRelacionadaPayout",boletoAntiguoLineaActual.optInt("ModalidadRelacionadaPayout"));
                }
                lineasNuevo.put(lineaNuevo);
            }

            json.put("lineas", lineasNuevo);

            boletoConvertido.put("datos", json);
            // resultado and resultadoIntegrity are fixed strings on every successful conversion,
            // not copied from the source.
            boletoConvertido.put("resultado", "1");
            boletoConvertido.put("resultadoIntegrity", "0");
            // id comes from CodBoleto while codBol above comes from Codigo; they are two different
            // source keys.
            boletoConvertido.put("id", boletoAntiguo.optString("CodBoleto"));
            // Read from the top-level response, not from datos; it is empty when absent because
            // optString is used.
            boletoConvertido.put("CobroBoletoPermitido",JSONOB.optString("CobroBoletoPermitido"));
        }catch (JSONException e){
            e.printStackTrace();
        }
        return boletoConvertido;
    }
}
