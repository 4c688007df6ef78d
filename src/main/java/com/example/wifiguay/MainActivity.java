/*
 * Logs into a Wi-Fi captive portal with the user's own credentials. The login form saves the
 * username and password to the "DatosLogin" preferences and uses them to join networks whose SSID
 * starts with nombreRedApp. A hidden WebView then loads the portal page and submits the
 * credentials into it. onCreate finds the views, registers a NETWORK_STATE_CHANGED_ACTION receiver
 * and calls conectarRed to resume from saved credentials. The preference "servicioRedActivado"
 * chooses between starting ServicioBuscarRed and connecting from here, and a missing value counts
 * as "si". The preference "variasRedes" chooses strongest-signal selection, and a missing value
 * counts as "no". The static fields user, pass, prefs and ctx are set in onCreate, so the static
 * helpers must not run before it.
 */
package com.example.wifiguay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jesus.wifiguay.R;

/**
 * Nearly all work runs on the main thread from listeners, dialogs and the broadcast receiver. Only
 * the sleeps in the logo animation and in the notification timer run off it.
 */
public class MainActivity extends Activity {

	/**
	 * SSIDs are matched against this prefix with startsWith, so "wifiguay_bar" matches while
	 * "mywifiguay" does not.
	 */
	public static final String nombreRedApp = "wifiguay";
	
	public static final String nombreRedAppCompleto = "zonared.example";
	
	private Button btnLogin, btnRegistrar;
	
	private TextView txtUser, txtPass;
	
	private ImageView logo;
	
	/**
	 * These are static so that the static dialog and connect methods can read the typed
	 * credentials. They point at the views of the most recently created instance, and
	 * user.getContext() supplies the window context for the static dialogs.
	 */
	private static EditText user, pass;
	
	private WebView mWebView;
	
	/**
	 * Holds the keys "user", "pass", "servicioRedActivado" and "variasRedes", whose stored values
	 * are "si" or "no".
	 */
	private static SharedPreferences prefs;
	
	/**
	 * startService and stopService both use this same Intent, so a stop always targets the service
	 * that was started.
	 */
	private Intent servicioBuscarRedWifiguay;
	
	private String fuenteTexto = "fonts/Ubuntu-R.ttf";
	
	public boolean datosLoginCorrectos = true;
	
	
	/**
	 * This is the application context, used for system services, toasts and Gestion calls. Dialogs
	 * need an activity context, which is why the static dialogs build on user.getContext()
	 * instead.
	 */
	private static Context ctx;
	
	/**
	 * Kept so that onDestroy can unregister the same instance that was registered.
	 */
	private BroadcastReceiver receptorConexion;
			
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestFeature has to come before setContentView, otherwise Android throws. Requesting
		// the bar makes getActionBar() non-null so that it can be hidden.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		getActionBar().hide();
		
		setContentView(R.layout.activity_main);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
		txtUser = (TextView) findViewById(R.id.LoginTxtUser);
		txtPass = (TextView) findViewById(R.id.LoginTxtPass);
		
		user = (EditText) findViewById(R.id.LoginEditUser);
		pass = (EditText) findViewById(R.id.LoginEditPass);
		
		logo = (ImageView) findViewById(R.id.imageView1);
		
		btnLogin = (Button) findViewById(R.id.LoginBtnLogin);
		btnRegistrar = (Button) findViewById(R.id.LoginBtnRegister);
		
		// Must be assigned before cargarLogo and conectarRed, which read it during this method.
		prefs = getSharedPreferences("DatosLogin", Context.MODE_PRIVATE);
		
		mWebView = (WebView) findViewById(R.id.webView1);
		// The portal page is loaded and filled while the view stays invisible, so the user never
		// sees the login page.
		mWebView.setVisibility(View.INVISIBLE);
			
		// Set before the service Intent and the Gestion calls below, which all take this context.
		ctx = getApplicationContext();
		
		servicioBuscarRedWifiguay = new Intent(ctx, ServicioBuscarRed.class);
		
		// Resets the field to the default typeface and masks the typed characters.
		pass.setTypeface(Typeface.DEFAULT);
		pass.setTransformationMethod(new PasswordTransformationMethod());
		
		Gestion.activarWifi(ctx);
			
		// The receiver is registered before conectarRed, so a connection that conectarRed triggers
		// is still delivered to it. cargarFuente runs last, after every view it styles has been
		// found.
		cargarLogo();
		cargarReceptorConexion();
		pulsarBtn();
		pulsarBtnTecladoIntro();
		conectarRed();
		cargarFuente(fuenteTexto);
	}

	@Override
	protected void onDestroy() {
		// Paired with the registerReceiver call in cargarReceptorConexion.
		unregisterReceiver(receptorConexion);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
		
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.icoPuntosAcceso:
				Gestion.activarWifi(ctx);
				
		        if(Gestion.haveNetworkConnection(ctx))
		        {
		        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://proveedor.example/cobertura-internet.html"));
					startActivity(i);
		        }
		        else
		        {
		        	Toast.makeText(getApplicationContext(), "Error, no se detecta ninguna conexión a internet en el dispositivo", Toast.LENGTH_SHORT).show();
		        }
				return true;
			case R.id.icoCuentaUserWifiguay:		
				Gestion.activarWifi(ctx);
				
		        if(Gestion.haveNetworkConnection(ctx))
		        {
		        	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cuenta.zonared.example/"));
					startActivity(i);
		        }
		        else
		        {
		        	Toast.makeText(getApplicationContext(), "Error, no se detecta ninguna conexión a internet en el dispositivo", Toast.LENGTH_SHORT).show();
		        }
				return true;
			case R.id.icoBusquedaRed:
				cargarDialogoServicio();
				return true;
			case R.id.icoVariasRedes:
				cargarDialogoVariasRedes();
				return true;
			case R.id.icoAcercaDe:
				Intent i = new Intent(ctx, AcercaDe.class);
				startActivity(i);
				return true;
			case R.id.icoSalida:
				salir();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		
	}
	
	/**
	 * Wires the login button, the register button and the logo. The register link opens only when
	 * a network connection is reported.
	 */
	public void pulsarBtn()
	{
		btnLogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Gestion.activarWifi(ctx);
				// Field validation happens inside cargarDialogoIniciarSesion, so a tap with empty
				// or short fields only shows a toast.
				cargarDialogoIniciarSesion();
			}
		});
		
		btnRegistrar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
												
				Gestion.activarWifi(ctx);
				
		        if(Gestion.haveNetworkConnection(getApplicationContext()))
		        {
		            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://cuenta.zonared.example/reg.php"));
					startActivity(i);
		        }
		        else
		        {
		        	Toast.makeText(getApplicationContext(), "Error, no se detecta ninguna conexión a internet en el dispositivo", Toast.LENGTH_SHORT).show();
		        }				
				
			}
		});
		
		// Pulso logo para encender y apagar el servicio de buscar la red
		logo.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				
				// Toggles the search service. Only a stored value other than "si" turns it on. A
				// missing value counts as on, so the first touch on a fresh install stores "no",
				// stops the service and shows logo_0.
				String estado = prefs.getString("servicioRedActivado", null);
				
				if((estado != null) && (!estado.equalsIgnoreCase("si")))
				{
					// Starts the animation, which ends on logo_3, then stores "si" and starts the
					// service.
					new TransiccionLogoEncendido().execute();
					prefs.edit().putString("servicioRedActivado", "si").commit();
					startService(servicioBuscarRedWifiguay);
					Gestion.activarWifi(ctx);
				}
				else
				{
					logo.setImageResource(R.drawable.wifiguay2_logo_0);
					prefs.edit().putString("servicioRedActivado", "no").commit();
					stopService(servicioBuscarRedWifiguay);
				}
				
				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});
		
	}
	
	/**
	 * Shows a switch preloaded from "servicioRedActivado". Accept writes it back; Cancel changes
	 * nothing.
	 */
	public void cargarDialogoServicio()
	{		
		final Dialog dialog = new Dialog(MainActivity.this);
    	dialog.setContentView(R.layout.dialogo_servicio);
    	dialog.setTitle("Buscar Red");
    	
    	final Switch redActivada = (Switch) dialog.findViewById(R.id.switchEstadoRed);
    	
    	Button btnAceptar = (Button) dialog.findViewById(R.id.DialogoServicioBtnAceptar);
    	Button btnCancelar = (Button) dialog.findViewById(R.id.DialogoServicioBtnCancelar);
    	
    	
		 // Establecer el switch según la configuración recogida del servicio de la red
		String estado = prefs.getString("servicioRedActivado", null);
		
		// A stored "no" shows the switch off, while null or "si" shows it on, matching how
		// cargarLogo treats a missing value.
		if((estado != null) && (!estado.equalsIgnoreCase("si")))
		{
			redActivada.setChecked(false);
		}
		else
		{
			redActivada.setChecked(true);
		}
		
    	dialog.getWindow().setBackgroundDrawable(
		        new ColorDrawable(Color.parseColor("#DDF5FAFE")));
    	
    	dialog.show();
    	
    	    	
    	// Al aceptar se guarda el estado elegido para el servicio de búsqueda de red
    	btnAceptar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Mirrors the logo touch handler: the chosen state is stored, the service is
				// started or stopped, and the logo image is updated to match.
				if(redActivada.isChecked())
				{
					prefs.edit().putString("servicioRedActivado", "si").commit();
					startService(servicioBuscarRedWifiguay);
					new TransiccionLogoEncendido().execute();
				}
				else
				{
					prefs.edit().putString("servicioRedActivado", "no").commit();
					stopService(servicioBuscarRedWifiguay);
					logo.setImageResource(R.drawable.wifiguay2_logo_0);
				}
				dialog.cancel();
				
			}
		});
    	
    	btnCancelar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.cancel();				
			}
		});
	    	    	    	    	    
	}
	
	/**
	 * Same dialog pattern as cargarDialogoServicio, but for "variasRedes". Only a stored value
	 * other than "no" checks the switch, so null shows it off.
	 */
	public void cargarDialogoVariasRedes()
	{
		final Dialog dialog = new Dialog(MainActivity.this);
    	dialog.setContentView(R.layout.dialogo_variasredes);
    	dialog.setTitle("Varias Redes");
    	
    	final Switch btnVariasRedes = (Switch) dialog.findViewById(R.id.switchEstadoRed);
    	
    	Button btnAceptar = (Button) dialog.findViewById(R.id.DialogoVariasRedesBtnAceptar);
    	Button btnCancelar = (Button) dialog.findViewById(R.id.DialogoVariasRedesBtnCancelar);
    	
    	
		 // Establecer el switch según la configuración recogida de preferencias
		String estado = prefs.getString("variasRedes", null);
		
		if((estado != null) && (!estado.equalsIgnoreCase("no")))
		{
			btnVariasRedes.setChecked(true);
		}
		else
		{
			btnVariasRedes.setChecked(false);
		}
		
    	dialog.getWindow().setBackgroundDrawable(
		        new ColorDrawable(Color.parseColor("#DDF5FAFE")));
    	
    	dialog.show();
    	
    	    	
    	// Al aceptar se guarda la opción de varias redes
    	btnAceptar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				 // Si la opción de varias redes es true, preguntará cual es la red con más cobertura de señal de entre todas las posibles
				if(btnVariasRedes.isChecked())
				{
					// Read later by cargarFormaConectarRed to pick conectarRedWifiPorIntensidad
					// instead of conectarRedWifi.
					prefs.edit().putString("variasRedes", "si").commit();
				}
				else
				{
					prefs.edit().putString("variasRedes", "no").commit();					
				}
				dialog.cancel();
				
			}
		});
    	
    	btnCancelar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.cancel();				
			}
		});
	    	    	    	    	    
	}
	
	
    /**
     * Static because conectarRedWifiPorIntensidad, which is static, calls it when the strongest
     * network uses WPA or WPA2. It borrows the activity context from the user field, since a
     * Dialog cannot be shown on the application context.
     */
    public static void cargarDialogoPedirClaveWifiWPA(final String nombreRedWifi)
   {		
		   final Dialog dialog = new Dialog(user.getContext());
		   dialog.setContentView(R.layout.dialogo_pedirclavewifi);
		   dialog.setTitle("Conectar a " + nombreRedWifi);
		   

		   final EditText claveWifi = (EditText) dialog.findViewById(R.id.editClaveWifi);

		   Button btnAceptar = (Button) dialog.findViewById(R.id.DialogoVariasRedesBtnAceptar);
		   Button btnCancelar = (Button) dialog.findViewById(R.id.DialogoVariasRedesBtnCancelar);


		   dialog.getWindow().setBackgroundDrawable(
				   new ColorDrawable(Color.parseColor("#DDF5FAFE")));

		   dialog.show();


		   // Al aceptar se intenta conectar con la clave introducida
		   btnAceptar.setOnClickListener(new OnClickListener() {

			   @Override
			   public void onClick(View arg0) {
					
					// Conectamos a la red WPA/WPA2 con la clave introducida por el usuario
					Gestion.conectarRedWifiWPAoWPA2(ctx, nombreRedWifi, claveWifi.getText().toString());
					
					Toast.makeText(ctx, "Intentando conectar a la red " + nombreRedWifi, Toast.LENGTH_SHORT).show();
					
					dialog.cancel();

			   }
		   });

		   btnCancelar.setOnClickListener(new OnClickListener() {

			   @Override
			   public void onClick(View arg0) {
				   dialog.cancel();				
			   }
		   });

   }
    
    
    /**
     * Identical to the WPA dialog except that Accept calls Gestion.conectarRedWifiWEP.
     */
    public static void cargarDialogoPedirClaveWifiWEP(final String nombreRedWifi)
    {		
 		   final Dialog dialog = new Dialog(user.getContext());
 		   dialog.setContentView(R.layout.dialogo_pedirclavewifi);
 		   dialog.setTitle("Conectar a " + nombreRedWifi);
 		   

 		   final EditText claveWifi = (EditText) dialog.findViewById(R.id.editClaveWifi);

 		   Button btnAceptar = (Button) dialog.findViewById(R.id.DialogoVariasRedesBtnAceptar);
 		   Button btnCancelar = (Button) dialog.findViewById(R.id.DialogoVariasRedesBtnCancelar);


 		   dialog.getWindow().setBackgroundDrawable(
 				   new ColorDrawable(Color.parseColor("#DDF5FAFE")));

 		   dialog.show();


 		   // Al aceptar se intenta conectar con la clave introducida
 		   btnAceptar.setOnClickListener(new OnClickListener() {

 			   @Override
 			   public void onClick(View arg0) {
 					
 					// Conectamos a la red WEP con la clave introducida por el usuario
 					Gestion.conectarRedWifiWEP(ctx, nombreRedWifi, claveWifi.getText().toString());
 					
 					Toast.makeText(ctx, "Intentando conectar a la red " + nombreRedWifi, Toast.LENGTH_SHORT).show();
 					
 					dialog.cancel();

 			   }
 		   });

 		   btnCancelar.setOnClickListener(new OnClickListener() {

 			   @Override
 			   public void onClick(View arg0) {
 				   dialog.cancel();				
 			   }
 		   });

    }

	/**
	 * Validates before asking for confirmation. Empty fields get one toast, and either field
	 * shorter than 4 characters gets another, so "ana" with "secreto" is rejected because "ana"
	 * has 3. Only valid input opens the confirmation dialog.
	 */
	public void cargarDialogoIniciarSesion()
	{
		

				String usuario = user.getText().toString();
				String clave = pass.getText().toString();

				if (usuario.equalsIgnoreCase("") || clave.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(), "Introduce el usuario y la contraseña", Toast.LENGTH_SHORT).show();

				}
				else if((usuario.length() < 4) || (clave.length() < 4))
				{
					Toast.makeText(getApplicationContext(), "Los datos de acceso deben contener mínimo 4 caracteres", Toast.LENGTH_SHORT).show();
				}
				else
				{
					
					final Dialog dialog = new Dialog(MainActivity.this);
					dialog.setContentView(R.layout.dialogo_login);
					dialog.setTitle("Buscar la red Wifiguay");

					Button btnAceptar = (Button) dialog.findViewById(R.id.DialogoLoginBtnAceptar);
					Button btnCancelar = (Button) dialog.findViewById(R.id.DialogoLoginBtnCancelar);


					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.parseColor("#DDF5FAFE")));

					dialog.show();

					btnAceptar.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {

								// Saves the credentials and starts the connection attempt, then
								// calls Gestion.minimizarApp before closing the dialog.
								cargarIniciarSesion();									

								Gestion.minimizarApp(ctx);
								
								dialog.cancel();

						}
					});

					btnCancelar.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.cancel();				
						}
					});

				}
				
		
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    // Back is consumed and routed to the exit confirmation instead of finishing the activity
	    // directly.
	    if ( keyCode == KeyEvent.KEYCODE_BACK ) {
	    	
	    	salir();
	    	return true;
        }

        return super.onKeyDown(keyCode, event);
        
    }
	
	/**
	 * The dialog is not cancelable, so only "Sí" or "No" can close it.
	 */
	public void salir()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
		alertDialogBuilder.setTitle("Cerrar aplicación");
 
			// set dialog message
			alertDialogBuilder
				.setMessage("¿Estás seguro?")
				.setCancelable(false)
				.setPositiveButton("Sí",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						
						// Se termina el proceso de la App
						android.os.Process.killProcess(android.os.Process.myPid());
						finish();
					}
				  })
				.setNegativeButton("No",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
 
				// show it
				alertDialog.show();
	}
	
	
	// Escapa el texto para insertarlo dentro de una cadena JavaScript entre comillas simples
	private static String escaparJs(String texto)
	{
		// Backslashes are doubled first, so the backslashes that later replacements add are not
		// doubled again. For example, a'b becomes a\'b. Reversing the order would give a\\'b,
		// whose quote would close the JavaScript string.
		return texto.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	
	/**
	 * The filter at the end registers only NETWORK_STATE_CHANGED_ACTION, so every broadcast that
	 * arrives here has that action. A connection to a prefix-matching SSID triggers the portal
	 * login and returns early. Other connections, and disconnections while Wi-Fi is on, fall
	 * through to reconectarRed.
	 */
	public void cargarReceptorConexion()
	{
		// Para hacer algo cuando se haya creado la conexión
		registerReceiver(receptorConexion = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context c, Intent intent) {
		    	
		    	// The extra can be missing, so it is null-checked before isConnected is read.
		    	NetworkInfo network = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		    	
		    	if (network != null && network.isConnected()) {
		    	    WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		    	    WifiInfo info = wm.getConnectionInfo();
		    	    
		    	    // getSSID can return the name in double quotes, so "\"wifiguay_1\"" becomes
		    	    // wifiguay_1 before the prefix test.
		    	    String nombreRedWifi = info.getSSID();
		    	    
		    	    // El SSID puede venir entre comillas
		    	    nombreRedWifi = nombreRedWifi.replace("\"", "");
		    	    
		    	    if (nombreRedWifi.startsWith(nombreRedApp))
					{
							
							// Nos dirigimos a la web y automaticamente metemos los datos de login para identificarnos
					 		mWebView.loadUrl("http://portal.example/login?dst=http%3A%2F%2Fwww.google.es%2F");
		
							// JavaScript must be enabled for the javascript: URL below to run in
							// the page.
							mWebView.getSettings().setJavaScriptEnabled(true);
							mWebView.setWebViewClient(new WebViewClient() {
							    	
							    	@Override
							    	public void onPageFinished(WebView view, String url) {
										String username = escaparJs(user.getText().toString());
										// This local name hides the static field, which is why the
										// field is reached through MainActivity.pass.
										String pass = escaparJs(MainActivity.pass.getText().toString());
							
										// Fills the input elements at positions 6 and 7 with the
										// escaped username and password, then clicks the input at
										// position 8. This relies on the element order of the
										// loaded page. Escaping keeps quotes typed in the
										// credentials from ending the literal.
										view.loadUrl("javascript:" +
														"document.getElementsByTagName('input')[6].value = '" + username + 
														"';" + 
														"javascript:" +
														"document.getElementsByTagName('input')[7].value = '" + pass +
														"';" +
														"document.getElementsByTagName('input')[8].click();"
												);
										
									}
								});
		
							Toast.makeText(c, "Conexión establecida", Toast.LENGTH_SHORT).show();
							// Once on the target network the search service is no longer needed.
							// The return skips the reconnect handling below.
							stopService(servicioBuscarRedWifiguay);
							
							avisarConexionEstablecida();
							return;
					}

		    	    }
		    	
		    	// Disconnected while Wi-Fi is still enabled starts another attempt through
		    	// reconectarRed.
		    	if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
		    		WifiManager mWiFiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		    	   	
		    	   	NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

		    	   	NetworkInfo.State wifiState = networkInfo.getState();
		    	   	
		    	   	if(wifiState == NetworkInfo.State.DISCONNECTED && mWiFiManager.isWifiEnabled()){
		    	        // Desconectada
		    	        // Realizar reconexión	
		    	   		
		    	   		reconectarRed();
		    	   		
		    	   	}

		    	}
		    	
				// Prefix-matching connections have already returned above, so this branch handles
				// only connections to other SSIDs and retries for the target network.
				if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
		    	   
		    	   	NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		    	   	
		    	   	if (networkInfo.isConnected()) {
		    	   	    
		    	   		// Conectado
		    	   		
		    	   		reconectarRed();
		    	   	}

		    	}
		    	
		    }
		}, new  IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		
	}
	
	
	/**
	 * Builds a notification with blue lights (4000 ms on, 1000 ms off) and a back stack leading to
	 * this activity. It also vibrates for 500 ms and removes the notification 20 seconds later.
	 */
	public void avisarConexionEstablecida()
	{
		long[] pattern = {
			    500
		};
		
		NotificationCompat.Builder notificacion =
				new NotificationCompat.Builder(ctx)
													.setSmallIcon(R.drawable.ic_menu_rad)
													.setContentTitle("Detectada Red WifiGuay")
													.setContentText("Conexión Establecida")
						                            .setLights(Color.BLUE,4000,1000)
						                            .setVibrate(pattern);
		
		// Creates an Intent for the Activity
		Intent resultIntent = new Intent(ctx, MainActivity.class);
		
		// The stack builder object will contain an artificial back stack for the started Activity.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
		
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(MainActivity.class);
		
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		
		// With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent is reused
		// with its extras updated instead of a new one being created.
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		
		// Redirige al intent
		notificacion.setContentIntent(resultPendingIntent);
		
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notifica y se envía un id para poder cancelar esta notificación posteriormente
		notificationManager.notify(47576, notificacion.build());
		
		// Hacer vibrar al móvil
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
        
		// A plain background thread sleeps 20 s and then cancels the notification. If interrupted,
		// it logs the interruption and cancels at once.
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					Thread.sleep(1000 * 20); // 20 segundos
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				notificationManager.cancel(47576);
				
			}
			
		}).start();
		
	}
	
	
	/**
	 * A missing preference shows logo_3, the "on" image, matching the rule that null means the
	 * service is enabled.
	 */
	public void cargarLogo()
	{
				
		String estado = prefs.getString("servicioRedActivado", null);
		
		if((estado != null) && (!estado.equalsIgnoreCase("si")))
		{
			logo.setImageResource(R.drawable.wifiguay2_logo_0);
		}
		else
		{
			logo.setImageResource(R.drawable.wifiguay2_logo_3);
		}
				
	}
	
	/**
	 * Connects only when Wi-Fi is on and Gestion.haveWifiConnection reports no connection. Once
	 * connected, it does nothing. When Wi-Fi is off, it only enables it, and no attempt is made in
	 * the same call. Exceptions are logged and swallowed.
	 */
	public static void conectarRedWifi()
	{
		try
		{									
			WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	    	
	    	if(wifi.isWifiEnabled())
			{
	    		// Si no estamos conectados a la red...	    		
	    		if(!Gestion.haveWifiConnection(ctx))
	    		{	    			
	    			Gestion.conectarRedWifiAbierta(ctx);			
					return;
	    		}				
			}
	    	// En caso de que esté desactivado el WiFi, lo activamos
	    	else
	    	{
	    		Gestion.activarWifi(ctx);
	    	}	    	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Uses the results of the last completed scan and does not start a new scan. As soon as one
	 * entry's SSID has the prefix, it acts once and breaks. If no entry matches, nothing is
	 * attempted. When Wi-Fi is off, it only enables it.
	 */
	public static void conectarRedWifiPorIntensidad()
	{
		try
		{									
			WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
	    	
	    	if(wifi.isWifiEnabled())
			{
	    			    List<ScanResult> wifiList = wifi.getScanResults();
	    			    ArrayList<PojoRedWifi> listaRedes = new ArrayList<PojoRedWifi>();

	    			    for (int i = 0; i < wifiList.size(); i++) {
	    			        ScanResult scanResult = wifiList.get(i);
	    			        listaRedes.add(new PojoRedWifi(scanResult.SSID, scanResult.capabilities, scanResult.level));
	    			    }		    			    
	    			    
	    			    if (listaRedes !=null) {
	    			        String message = "Scanning complete. " + listaRedes.size() + " connections found!";
	    			        Log.w("Conexiones", "Mensaje: " + message);
	    			    }
	    			    
	    			    // With two or more entries, the whole list is sorted and the strongest
	    			    // network overall is chosen, which need not be a prefix network. For
	    			    // example, with wifiguay_A at -70 and Cafe at -50, Cafe is chosen and its
	    			    // encryption decides which branch runs.
	    			    if(listaRedes.size() >= 1)
	    			    {
	    			    	for(int i=0; i<listaRedes.size(); i++)
	    			    	{
	    			    		// Recorremos buscando la red wifiguay y conectamos a él pues puede que haya otras redes de cafeterías con wifiguay u otras cosas que no queremos
	    			    		if(listaRedes.get(i).getConnectionName().startsWith(nombreRedApp))
	    			    		{
	    			    			// Si obtenemos más de una red podemos escoger aquella con mayor intensidad de señal
	    			    			// De esta forma sólo intentará acceder a la red con mayor señal de entre todas
	    			    			if(listaRedes.size() >= 2)
	    			    			{
	    			    			
				    			    	Collections.sort(listaRedes, new Comparator<PojoRedWifi>() {
				    			            @Override
				    			            public int compare(PojoRedWifi arg0, PojoRedWifi arg1) {
				    			                // Ascending by level, so the last element has the
				    			                // highest value, meaning the strongest signal.
				    			                return new Integer(arg0.getLevel()).compareTo(new Integer(arg1.getLevel()));
				    			            }
				    			        });
				    			    	
				    			    	String nombreRedConMasSeñal = listaRedes.get(listaRedes.size()-1).getConnectionName();
				    			    	
				    			    	if(nombreRedConMasSeñal.startsWith(nombreRedApp))
				    			    	{				    							    			    			
				    			    			Gestion.conectarRedWifiAbierta(ctx);
				    			    	}
				    			    	else // En caso de que no esté seleccionada una red wifiguay
				    			    	{
				    			    		
				    			    		String encriptacion = listaRedes.get(listaRedes.size()-1).getEncriptacion();
				    			    		// Takes the first bracketed token up to its first "-".
				    			    		// "[WPA2-PSK-CCMP][ESS]" becomes
				    			    		// "[WPA2-PSK-CCMP-[ESS-", whose first "-" is at index
				    			    		// 5, giving "WPA2". "[WEP]" gives "WEP" and "[ESS]"
				    			    		// gives "ESS", which falls to the open branch. Empty
				    			    		// capabilities make indexOf return -1, so substring
				    			    		// throws and the outer catch logs it.
				    			    		encriptacion = encriptacion.substring(1, encriptacion.replace("]", "-").indexOf("-"));
				    			    		
				    			    		if(encriptacion.equalsIgnoreCase("WPA") || encriptacion.equalsIgnoreCase("WPA2"))
				    			    		{				    			    		
				    			    			
				    			    			// Llamar al diálogo para que el usuario introduzca la clave					    			    			
					    			    		cargarDialogoPedirClaveWifiWPA(nombreRedConMasSeñal);	
					    			    		
				    			    		}
				    			    		// Si es cifrado WEP...
				    			    		else if(encriptacion.equalsIgnoreCase("WEP"))
				    			    		{
				    			    			cargarDialogoPedirClaveWifiWEP(nombreRedConMasSeñal);
				    			    		}
				    			    		else    // Si la red no tiene ningún tipo de encriptación... (Conectamos abiertamente sin contraseña)
				    			    		{
				    			    			Gestion.conectarRedWifiAbierta(ctx);
				    			    		}
				    			    	}
	    			    			}
	    			    			else if(listaRedes.size() == 1)
	    			    			{
	    			    				Gestion.conectarRedWifiAbierta(ctx);
	    			    			}
	    			    			break;
	    			    		}
	    			    		
	    			    	}
	    			    	
	    			    }
	    		
			}
	    	// En caso de que esté desactivado el WiFi, lo activamos
	    	else
	    	{
	    		Gestion.activarWifi(ctx);
	    	}	    	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
    
    
    /**
     * Handles only key-down events. Enter or D-pad center in the username field sets pass as its
     * next-focus-down target and consumes the key. Any other key returns false, so normal typing
     * still works.
     */
    public void pulsarBtnTecladoIntro()
	{
		
		MainActivity.user.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if(event.getAction() == KeyEvent.ACTION_DOWN) {

					switch (keyCode) {

					    case KeyEvent.KEYCODE_DPAD_CENTER:
					    case KeyEvent.KEYCODE_ENTER:

					    	MainActivity.user.setNextFocusDownId(MainActivity.pass.getId());

					    	return true;

					    default:
					        break;
					}

				}

				return false;

			}
		});
	
		MainActivity.pass.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if(event.getAction() == KeyEvent.ACTION_DOWN) {

					switch (keyCode) {

					    case KeyEvent.KEYCODE_DPAD_CENTER:
					    case KeyEvent.KEYCODE_ENTER:

					    	// Enter in the password field skips the length checks and the
					    	// confirmation dialog that the login button uses.
					    	// cargarFormaConectarRed still refuses short input, but the
					    	// credentials are saved anyway.
					    	cargarIniciarSesion();

					    	return true;

						default:
					        break;
					}

				}

				return false;

			}
		});
	
	}
    
    
    /**
     * commit writes the credentials synchronously, even when they are too short. The connection
     * attempt then reads the fields, not the stored values.
     */
    public void cargarIniciarSesion()
    {
    	String usuario = user.getText().toString();
		String clave = MainActivity.pass.getText().toString();
		
		prefs.edit().putString("user", usuario).putString("pass",clave).commit();
					
								
		cargarFormaConectarRed();
		
		Toast.makeText(getApplicationContext(), "Buscando y probando conexión con la red Wifiguay más próxima", Toast.LENGTH_SHORT).show();
		
    }
	
	/**
	 * Acts only when both credentials were stored earlier, and copies them back into the fields
	 * first. A service state of "no" connects from here. Null or "si" starts the service instead.
	 * Without saved credentials, nothing happens.
	 */
	public void conectarRed() {

		String userRecogido = prefs.getString("user", null);
		String passRecogido = prefs.getString("pass", null);
		
		String estado = prefs.getString("servicioRedActivado", null);

		if ((userRecogido != null) && (passRecogido != null)) {
			user.setText(userRecogido);
			pass.setText(passRecogido);
			
			if((estado != null) && (!estado.equalsIgnoreCase("si")))
			{
				cargarFormaConectarRed();				
			}
			else
			{
				startService(servicioBuscarRedWifiguay);
			}
			
			Toast.makeText(getApplicationContext(),"Buscando red automáticamente...", Toast.LENGTH_SHORT).show();

		}

		return;
	}
    
    /**
     * Like conectarRed, but it leaves the fields untouched. When the service is off, it goes
     * straight to strongest-signal selection, bypassing both the "variasRedes" choice and the
     * field length checks.
     */
    public void reconectarRed()
    {
    	String userRecogido = prefs.getString("user", null);
		String passRecogido = prefs.getString("pass", null);
		
		String estado = prefs.getString("servicioRedActivado", null);

		if ((userRecogido != null) && (passRecogido != null)) {
			
			if((estado != null) && (!estado.equalsIgnoreCase("si")))
			{
				conectarRedWifiPorIntensidad();				
			}
			else
			{
				startService(servicioBuscarRedWifiguay);
			}
			
		}

		return;
    }
    
    /**
     * Static, and reads the current field text rather than the stored values. The two empty
     * branches deliberately do nothing, so "abcd" with "123" makes no attempt because the password
     * has 3 characters.
     */
    public static void cargarFormaConectarRed()
    {
		
		try
		{		
					
			String usuario = user.getText().toString();
			String clave = MainActivity.pass.getText().toString();
			
			// Sin datos de acceso válidos no se intenta la conexión
			if ((usuario.equalsIgnoreCase("")) || (clave.equalsIgnoreCase(""))) {
			}
			else if((usuario.length() < 4) || (clave.length() < 4))
			{
			}
			else
			{
				// Si el usuario quiere permitir varias redes, puede hacerlo activando éste botón
				String estado = prefs.getString("variasRedes", null);
				
				// Any stored value other than "no" selects strongest-signal selection, while a
				// missing value uses conectarRedWifi.
				if((estado != null) && (!estado.equalsIgnoreCase("no")))
				{
					conectarRedWifiPorIntensidad();
				}
				else
				{
					
					conectarRedWifi();

				}
			}

			return;

			}
			catch(Exception e)
			{
				e.printStackTrace();
			}		
    	
    	
    }
    
    public void cargarFuente(String nombreFuente)
	{
		// The path is relative to the app's assets folder. The font is applied to the two labels
		// and two buttons, while the edit fields keep their own typefaces.
		Typeface font = Typeface.createFromAsset(getAssets(), nombreFuente);  
		txtUser.setTypeface(font);
		txtPass.setTypeface(font);
		btnLogin.setTypeface(font);
		btnRegistrar.setTypeface(font);				
	}
    
    
    /**
     * Animates the logo through three images over about 1.5 seconds. onPreExecute,
     * onProgressUpdate and onPostExecute run on the main thread, and only the sleeps run in the
     * background. A new instance is created for each run, because an AsyncTask can execute only
     * once.
     */
    private class TransiccionLogoEncendido extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute() {
			logo.setImageResource(R.drawable.wifiguay2_logo_1);
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(500); // 0,5 segundos
				// Moves the logo from logo_1 to logo_2 after the first 0.5 s. onPostExecute shows
				// logo_3 one second later.
				publishProgress();
				Thread.sleep(1000); // 1 segundo
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			logo.setImageResource(R.drawable.wifiguay2_logo_2);
			
		}

		@Override
		protected void onPostExecute(Void result) {
			logo.setImageResource(R.drawable.wifiguay2_logo_3);
			
		}
		
	}
	
}
