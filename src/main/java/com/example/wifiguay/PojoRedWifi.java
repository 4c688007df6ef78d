package com.example.wifiguay;

/**
 * Red wifi detectada en el escaneo: nombre (SSID), encriptación (capabilities) y nivel de señal.
 */
public class PojoRedWifi {

	private String nombre;
	private String encriptacion;
	private int nivel;

	public PojoRedWifi(String nombre, String encriptacion, int nivel) {
		this.nombre = nombre;
		this.encriptacion = encriptacion;
		this.nivel = nivel;
	}

	public String getConnectionName() {
		return nombre;
	}

	public String getEncriptacion() {
		return encriptacion;
	}

	public int getLevel() {
		return nivel;
	}

}
