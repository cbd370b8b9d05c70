/*
 * In-memory form of one ticket together with its list of lines. Dates and state are held as
 * strings here, unlike the long and int fields of BoletoDB. The constructor wraps each of the four
 * date strings in a "/Date(...)/" envelope, but the setters store whatever they receive unchanged.
 * Fields are package-private, so other classes in this package can also read and write them
 * directly.
 */
package com.fensaren.kirolbet.betslips;

import java.util.ArrayList;

public class BoletoModeloKirolPocket {
	String codBol;
	String id;
	/**
	 * Boxed Double, so unlike the other numbers it can be null and throws on unboxing if read as a
	 * double while null.
	 */
	Double cuota;
	String eliminado;
	String estado;
	String fechaEscaneado;
	String fecha;
	String fechaCierre;
	String fechaCaducidad;
	int hora;
	double importe;
	/**
	 * The empty list is only a default; the constructor and setLineas replace it with the caller's
	 * list, which may be null.
	 */
	ArrayList<LineaBoletoModeloKirolPocket> lineas = new ArrayList<LineaBoletoModeloKirolPocket>();
	/**
	 * Stored separately and never compared with lineas.size(), so the two can disagree.
	 */
	int numLineas;
	double premio;
	int sitCob;
	int tipoApuesta;

	//PayoutProperties
	int EstadoPayout;
	double PremioPayout;
	double CuotaPayout;
	String CobroBoletoPermitido;


	public BoletoModeloKirolPocket(String codBol, String id, Double cuota, String eliminado, String estado, String fechaEscaneado, String fecha, String
			fechaCierre, String fechaCaducidad, int hora, double importe, ArrayList<LineaBoletoModeloKirolPocket> lineas, int numLineas, double premio, int sitCob
			, int tipoApuesta, int estadoPayout, double premioPayout, double cuotaPayout, String cobroBoletoPermitido) {
		super();
		this.codBol = codBol;
		this.id = id;
		this.cuota = cuota;
		this.eliminado = eliminado;
		this.estado = estado;
		// Each date gets the envelope once. For example, a fecha of "1500" is stored as
		// "/Date(1500)/", and a null becomes "/Date(null)/" through string concatenation.
		this.fechaEscaneado = adaptarFechaDate(fechaEscaneado);
		this.fecha = adaptarFechaDate(fecha);
		this.fechaCierre = adaptarFechaDate(fechaCierre);
		this.fechaCaducidad = adaptarFechaDate(fechaCaducidad);
		this.hora = hora;
		this.importe = importe;
		// The caller's list object itself is kept, so later changes the caller makes to it show
		// here too.
		this.lineas = lineas;
		this.numLineas = numLineas;
		this.premio = premio;
		this.sitCob = sitCob;
		this.tipoApuesta = tipoApuesta;
		// The ticket state arrives separately as the String estado.
		this.EstadoPayout = estadoPayout;
		this.PremioPayout = premioPayout;
		this.CuotaPayout = cuotaPayout;
		this.CobroBoletoPermitido = cobroBoletoPermitido;
	}
	
	/**
	 * Adds the prefix and suffix without checking f, so a value that is already wrapped gets
	 * wrapped a second time.
	 */
	private String adaptarFechaDate(String f) {
		return "/Date(" + f + ")/";
	}

	public String getCobroBoletoPermitido() {
		return CobroBoletoPermitido;
	}

	public String getCodBol() {
		return codBol;
	}
	
	public Double getCuota() {
		return cuota;
	}
	public double getCuotaPayout() {
		return CuotaPayout;
	}
	public String getEliminado() {
		return eliminado;
	}
	public String getEstado() {
		return estado;
	}
	public int getEstadoPayout() {
		return EstadoPayout;
	}

	public String getFecha() {
		return fecha;
	}
	public String getFechaCaducidad() {
		return fechaCaducidad;
	}
	public String getFechaCierre() {
		return fechaCierre;
	}
	public String getFechaEscaneado() {
		return fechaEscaneado;
	}
	public int getHora() {
		return hora;
	}
	public String getId() {
		return id;
	}
	public double getImporte() {
		return importe;
	}
	/**
	 * Returns the stored list itself, so callers that change it change this ticket's lines.
	 */
	public ArrayList<LineaBoletoModeloKirolPocket> getLineas() {
		return lineas;
	}
	public int getNumLineas() {
		return numLineas;
	}
	public double getPremio() {
		return premio;
	}
	public double getPremioPayout() {
		return PremioPayout;
	}
	public int getSitCob() {
		return sitCob;
	}
	public int getTipoApuesta() {
		return tipoApuesta;
	}

	public void setCodBol(String codBol) {
		this.codBol = codBol;
	}
	public void setCuota(Double cuota) {
		this.cuota = cuota;
	}
	public void setEliminado(String eliminado) {
		this.eliminado = eliminado;
	}
	public void setEstado(String estado) {
		this.estado = estado;
	}
	/**
	 * Stores fecha as given without the "/Date(...)/" envelope the constructor adds. A caller that
	 * needs the same format must wrap the value itself; the same applies to the other three date
	 * setters.
	 */
	public void setFecha(String fecha) {
		this.fecha = fecha;
	}
	
	public void setFechaCaducidad(String fechaCaducidad) {
		this.fechaCaducidad = fechaCaducidad;
	}
	
	public void setFechaCierre(String fechaCierre) {
		this.fechaCierre = fechaCierre;
	}
	
	public void setFechaEscaneado(String fechaEscaneado) {
		this.fechaEscaneado = fechaEscaneado;
	}
	public void setHora(int hora) {
		this.hora = hora;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setImporte(double importe) {
		this.importe = importe;
	}
	
	public void setLineas(ArrayList<LineaBoletoModeloKirolPocket> lineas) {
		this.lineas = lineas;
	}
	public void setNumLineas(int numLineas) {
		this.numLineas = numLineas;
	}
	public void setPremio(double premio) {
		this.premio = premio;
	}
	public void setSitCob(int sitCob) {
		this.sitCob = sitCob;
	}
	public void setTipoApuesta(int tipoApuesta) {
		this.tipoApuesta = tipoApuesta;
	}
	
}
