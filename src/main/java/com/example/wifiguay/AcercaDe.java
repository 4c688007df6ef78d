/*
 * Shows an about screen: onCreate inflates its layout, looks up six text views by id and then
 * hands one asset font path to cargarFuente, which applies that font to all six.
 */
package com.example.wifiguay;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import jesus.wifiguay.R;

public class AcercaDe extends Activity {
	
	private TextView txtVersionProducto;
	private TextView txtVersionJava;
	private TextView autor;
	private TextView empresa;
	private TextView contacto;
	private TextView txtGracias;
	/**
	 * Path is relative to the app's assets folder, as createFromAsset expects.
	 */
	private String fuenteTexto = "fonts/playtime.ttf";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acerca_de);
		
		txtVersionProducto = (TextView) findViewById(R.id.textView1);
		txtVersionJava = (TextView) findViewById(R.id.textView2);
		autor = (TextView) findViewById(R.id.textView3);
		empresa = (TextView) findViewById(R.id.textView4);
		contacto = (TextView) findViewById(R.id.textView5);
		txtGracias = (TextView) findViewById(R.id.textView6);
		
		// Must run after the findViewById calls, because cargarFuente dereferences every field
		// they set.
		cargarFuente(fuenteTexto);
	}
	
	/**
	 * Carga la fuente de texto para los textview de la actividad 
	 */
	public void cargarFuente(String nombreFuente) {
		// One Typeface object is created and shared by all six views.
		Typeface font = Typeface.createFromAsset(getAssets(), nombreFuente);
		
		txtVersionProducto.setTypeface(font);
		txtVersionJava.setTypeface(font);
		autor.setTypeface(font);
		empresa.setTypeface(font);
		contacto.setTypeface(font);
		txtGracias.setTypeface(font);
	}

}
