/*
 * Flat, mostly immutable record of one ticket. Its dates are long values and its state is an int.
 * All nineteen values come in through one positional constructor, and only estado and id can be
 * changed afterwards, through their setters. It computes nothing and does not hold the ticket's
 * lines, only their count in numLineas.
 */
package com.fensaren.kirolbet.betslips;

public class BoletoDB {
	/**
	 * codBoleto and id are two separate strings; no code here links or checks one against the
	 * other.
	 */
	private String codBoleto;
	private String id;
	private double cuota;
	/**
	 * Kept as a String, not a boolean, so readers must compare text to decide whether the ticket
	 * is marked as eliminated.
	 */
	private String eliminado;
	private int estado;
	/**
	 * The four date fields are long values stored exactly as the caller passes them, with no unit
	 * conversion in this class.
	 */
	private long fechaEscaneado;
	private long fecha;
	private long fechaCierre;
	private long fechaCaducidad;
	private int hora;
	private double importe;
	private int numLineas;
	private double premio;
	private int sitCobro;
	private int tipoApuesta;

	//PayoutProperties
	private int estadoPayout;
	private double premioPayout;
	private double cuotaPayout;
	private String cobroBoletoPermitido;


	/**
	 * Nineteen positional parameters with several neighbouring doubles (importe, premio,
	 * premioPayout, cuotaPayout), so argument order must match the field order exactly or values
	 * land in the wrong fields without any error.
	 */
	public BoletoDB(String codBoleto, String id, double cuota, String eliminado, int estado, long fechaEscaneado, long fecha, long
			fechaCierre, long fechaCaducidad, int hora, double importe, int numLineas, double premio, int sitCobro, int tipoApuesta, int estadoPayout,
					double premioPayout, double cuotaPayout, String cobroBoletoPermitido) {
		super();
		this.codBoleto = codBoleto;
		this.id = id;
		this.cuota = cuota;
		this.eliminado = eliminado;
		this.estado = estado;
		this.fechaEscaneado = fechaEscaneado;
		this.fecha = fecha;
		this.fechaCierre = fechaCierre;
		this.fechaCaducidad = fechaCaducidad;
		this.hora = hora;
		this.importe = importe;
		this.numLineas = numLineas;
		this.premio = premio;
		this.sitCobro = sitCobro;
		this.tipoApuesta = tipoApuesta;
		this.estadoPayout = estadoPayout;
		this.premioPayout = premioPayout;
		this.cuotaPayout = cuotaPayout;
		this.cobroBoletoPermitido = cobroBoletoPermitido;

	}

	public String getCobroBoletoPermitido() {
		return cobroBoletoPermitido;
	}

	public String getCodBoleto() {
		return codBoleto;
	}
	
	public double getCuota() {
		return cuota;
	}
	public double getCuotaPayout() {
		return cuotaPayout;
	}
	public String getEliminado() {
		return eliminado;
	}
	public int getEstado() {
		return estado;
	}
	public int getEstadoPayout() {
		return estadoPayout;
	}

	public long getFecha() {
		return fecha;
	}
	public long getFechaCaducidad() {
		return fechaCaducidad;
	}
	public long getFechaCierre() {
		return fechaCierre;
	}
	public long getFechaEscaneado() {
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
	public int getNumLineas() {
		return numLineas;
	}
	public double getPremio() {
		return premio;
	}
	public double getPremioPayout() {
		return premioPayout;
	}
	public int getSitCobro() {
		return sitCobro;
	}
	public int getTipoApuesta() {
		return tipoApuesta;
	}
	
	/**
	 * One of only two setters. A state change after loading goes through here, and the other
	 * fields keep their constructor values.
	 */
	public void setEstado(int estado) {
		this.estado = estado;
	}
	public void setId(String id) {
		this.id = id;
	}
}
