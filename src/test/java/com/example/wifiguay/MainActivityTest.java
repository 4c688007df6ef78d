/*
 * Robolectric tests that drive MainActivity, ServicioBuscarRed and AcercaDe through real views,
 * menu items, key events and broadcasts, with the Wi-Fi, connectivity, toast, notification and
 * vibrator services replaced by shadows. A test seeds the "DatosLogin" preferences and builds the
 * activity through iniciar, plants scan results with redes, and checks what was connected through
 * configurada, which reads back the networks added to the shadow WifiManager. Robolectric gives
 * each test a fresh application, so preferences, networks and started services do not carry over
 * between tests.
 */
package com.example.wifiguay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import jesus.wifiguay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The assertions on this file only pass because the app stores its login and option values
	 * under the same name.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("DatosLogin", Context.MODE_PRIVATE);
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	/**
	 * The shadow lets tests replace the active NetworkInfo and the one returned for TYPE_WIFI.
	 */
	private final ShadowConnectivityManager conectividad = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

	/**
	 * Arguments are key/value pairs: iniciar("user", "usuario", "pass", "clave1") stores
	 * user=usuario and pass=clave1. An odd count throws on the last key. commit writes
	 * synchronously, so the values are in place before setup runs the activity's creation.
	 */
	private MainActivity iniciar(String... preferencias) {
		for (int i = 0; i < preferencias.length; i += 2) {
			prefs.edit().putString(preferencias[i], preferencias[i + 1]).commit();
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// Usuario guardado, con la búsqueda en segundo plano apagada
	private static final String[] LOGIN = {"user", "usuario", "pass", "clave1", "servicioRedActivado", "no"};
	/**
	 * Compared with the component class name of the intents the shadow application records for
	 * started and stopped services.
	 */
	private static final String SERVICIO = ServicioBuscarRed.class.getName();

	/**
	 * Only fills the fields; nothing is submitted until a button or Enter is pressed.
	 */
	private void escribir(MainActivity actividad, String usuario, String clave) {
		((EditText) actividad.findViewById(R.id.LoginEditUser)).setText(usuario);
		((EditText) actividad.findViewById(R.id.LoginEditPass)).setText(clave);
	}

	private void redes(ScanResult... redes) {
		// Replaces what getScanResults returns, which is all Gestion.conectarRedWifiAbierta reads,
		// so no scan has to complete.
		shadowOf(wifi).setScanResults(Arrays.asList(redes));
	}

	private static ScanResult red(String ssid, String capacidades, int nivel) {
		// BSSID and frequency are fixed; only SSID, capabilities and level vary, with capabilities
		// in the platform's bracket format.
		return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capacidades, nivel, 2412);
	}

	// La red configurada con ese SSID, que además debe estar activada
	private WifiConfiguration configurada(String ssid) {
		// Stored SSIDs carry the quotes Gestion.conectar adds, so the bare name is wrapped before
		// comparing. A match that is not enabled fails the test here.
		for (WifiConfiguration conf : wifi.getConfiguredNetworks()) {
			if (conf.SSID.equals("\"" + ssid + "\"")) {
				assertTrue(shadowOf(wifi).isNetworkEnabled(conf.networkId));
				return shadowOf(wifi).getWifiConfiguration(conf.networkId);
			}
		}
		// Null means the app never added that network, which some tests assert with assertNull.
		return null;
	}

	// Quita la red configurada y deja el wifi desconectado
	private void olvidarRed(String ssid) {
		// configurada must find the network or this throws, so calling it also checks that the
		// previous search connected.
		wifi.removeNetwork(configurada(ssid).networkId);
		// Makes Gestion.haveWifiConnection report false, so the next search round behaves as if
		// the link were lost.
		conectividad.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	// Abre el diálogo de esa opción del menú y devuelve su interruptor
	private static Switch interruptor(MainActivity actividad, int opcion) {
		// Each call clicks the menu item again and reads the switch from the newest dialog.
		shadowOf(actividad).clickMenuItem(opcion);
		return (Switch) ShadowDialog.getLatestDialog().findViewById(R.id.switchEstadoRed);
	}

	private void pulsar(Dialog dialogo, int id) {
		dialogo.findViewById(id).performClick();
	}

	private void cambioDeRed(NetworkInfo.State estado) {
		// The same broadcast the platform sends when the Wi-Fi link changes state; the app's
		// registered receivers get it.
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, estado));
		app.sendBroadcast(intent);
		// The broadcast is delivered through the main looper, so idling it runs the receivers
		// before the test's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int dibujo(MainActivity actividad) {
		return shadowOf(((ImageView) actividad.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
	}

	private static String fuente(TextView vista) {
		// The legacy typeface shadow keeps the asset path the font was loaded from, such as
		// fonts/Ubuntu-R.ttf.
		return ((ShadowLegacyTypeface) Shadow.extract(vista.getTypeface())).getFontDescription().getFamilyName();
	}

	private String paginaAbierta(MainActivity actividad) {
		// Taking the next started activity removes it from the shadow's queue, so a later call
		// sees the one after it.
		Intent intent = shadowOf(actividad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	private void tocar(View vista) {
		int[] punto = new int[2];
		vista.getLocationInWindow(punto);
		View raiz = vista.getRootView();
		long t = SystemClock.uptimeMillis();
		// A real down/up pair 5 px inside the view's top-left corner, sent from the root view,
		// reaches touch listeners the way a finger does, which performClick would bypass.
		raiz.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, punto[0] + 5, punto[1] + 5, 0));
		raiz.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, punto[0] + 5, punto[1] + 5, 0));
	}

	@Test
	public void arrancarMuestraElLoginYBuscaLaRed() {
		// Wi-Fi starts off so the later check proves startup turned it on.
		wifi.setWifiEnabled(false);
		MainActivity actividad = iniciar("user", "usuario", "pass", "clave1");

		assertTrue(wifi.isWifiEnabled());
		assertEquals("usuario", ((EditText) actividad.findViewById(R.id.LoginEditUser)).getText().toString());
		assertEquals(View.INVISIBLE, actividad.findViewById(R.id.webView1).getVisibility());
		assertEquals(R.drawable.wifiguay2_logo_3, dibujo(actividad));
		assertEquals("fonts/Ubuntu-R.ttf", fuente((TextView) actividad.findViewById(R.id.LoginBtnLogin)));
		// No servicioRedActivado value is stored, and startup still starts the search service.
		assertEquals(SERVICIO, shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Buscando red automáticamente...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginConfirmadoGuardaConectaYMinimiza() {
		redes(red("wifiguay1", "[ESS]", -50));
		MainActivity actividad = iniciar();
		escribir(actividad, "usuario", "clave1");

		actividad.findViewById(R.id.LoginBtnLogin).performClick();
		// The login button only opens a confirmation dialog; credentials are stored and the
		// network joined when it is accepted.
		pulsar(ShadowDialog.getLatestDialog(), R.id.DialogoLoginBtnAceptar);

		assertEquals("clave1", prefs.getString("pass", null));
		assertNotNull(configurada("wifiguay1"));
		// The HOME intent is the one Gestion.minimizarApp sends.
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void loginConCamposVaciosOCortosSoloAvisa() {
		MainActivity actividad = iniciar();
		actividad.findViewById(R.id.LoginBtnLogin).performClick();
		assertEquals("Introduce el usuario y la contraseña", ShadowToast.getTextOfLatestToast());

		// "abc" has three characters, one short of the minimum of 4, so only a toast appears and
		// no dialog opens.
		escribir(actividad, "abc", "clave1");
		actividad.findViewById(R.id.LoginBtnLogin).performClick();
		assertEquals("Los datos de acceso deben contener mínimo 4 caracteres", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void introEnElTecladoPasaALaClaveYLuegoInicia() {
		MainActivity actividad = iniciar();
		escribir(actividad, "usuario", "clave1");
		View user = actividad.findViewById(R.id.LoginEditUser);

		// Enter in the user field moves focus to the password and saves nothing yet.
		user.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(R.id.LoginEditPass, user.getNextFocusDownId());
		assertNull(prefs.getString("user", null));

		// Enter in the password field acts as a login and stores the user.
		actividad.findViewById(R.id.LoginEditPass).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("usuario", prefs.getString("user", null));
		assertEquals("Buscando y probando conexión con la red Wifiguay más próxima", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registrarAbreLaPaginaDeRegistro() {
		MainActivity actividad = iniciar();
		actividad.findViewById(R.id.LoginBtnRegister).performClick();
		assertEquals("http://cuenta.zonared.example/reg.php", paginaAbierta(actividad));
	}

	@Test
	public void menuPuntosDeAccesoAbreLaCobertura() {
		MainActivity actividad = iniciar();
		shadowOf(actividad).clickMenuItem(R.id.icoPuntosAcceso);
		assertEquals("http://proveedor.example/cobertura-internet.html", paginaAbierta(actividad));
	}

	@Test
	public void menuCuentaAbreLaCuentaDelUsuario() {
		MainActivity actividad = iniciar();
		shadowOf(actividad).clickMenuItem(R.id.icoCuentaUserWifiguay);
		assertEquals("http://cuenta.zonared.example/", paginaAbierta(actividad));
	}

	@Test
	public void sinConexionLasPaginasSoloAvisan() {
		MainActivity actividad = iniciar();
		// With no active network Gestion.haveNetworkConnection is false, so each of the three
		// actions shows one toast and none opens a page.
		conectividad.setActiveNetworkInfo(null);
		String error = "Error, no se detecta ninguna conexión a internet en el dispositivo";

		actividad.findViewById(R.id.LoginBtnRegister).performClick();
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		shadowOf(actividad).clickMenuItem(R.id.icoPuntosAcceso);
		shadowOf(actividad).clickMenuItem(R.id.icoCuentaUserWifiguay);
		assertEquals(3, ShadowToast.shownToastCount());
		assertNull(shadowOf(actividad).getNextStartedActivity());
	}

	@Test
	public void tocarElLogoEnciendeYApagaLaBusqueda() {
		// "no" shows logo_0; each tap flips the stored value, swaps the logo and starts or stops
		// the service.
		MainActivity actividad = iniciar("servicioRedActivado", "no");
		View logo = actividad.findViewById(R.id.imageView1);
		assertEquals(R.drawable.wifiguay2_logo_0, dibujo(actividad));

		tocar(logo);
		assertEquals("si", prefs.getString("servicioRedActivado", null));
		assertEquals(R.drawable.wifiguay2_logo_1, dibujo(actividad));
		assertEquals(SERVICIO, shadowOf(app).getNextStartedService().getComponent().getClassName());

		tocar(logo);
		assertEquals("no", prefs.getString("servicioRedActivado", null));
		assertEquals(R.drawable.wifiguay2_logo_0, dibujo(actividad));
		assertEquals(SERVICIO, shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void elServicioBuscaLaRedHastaQueSePara() {
		// LOGIN keeps the activity's own background search off, so only the service built below
		// adds networks.
		iniciar(LOGIN);
		redes(red("wifiguay1", "[ESS]", -50));
		ServiceController<ServicioBuscarRed> servicio = Robolectric.buildService(ServicioBuscarRed.class).create().startCommand(0, 1);

		// Runs the first pass, posted with no delay, which connects to the planted network.
		shadowOf(Looper.getMainLooper()).idle();
		olvidarRed("wifiguay1");
		// 15 seconds covers one 10-second interval, so the network is added again; the second
		// olvidarRed fails unless that happened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		olvidarRed("wifiguay1");

		servicio.destroy();
		// 30 seconds would cover three more intervals, yet nothing is added once the service is
		// destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertNull(configurada("wifiguay1"));
	}

	@Test
	public void menuBusquedaDeRedCambiaElServicio() {
		MainActivity actividad = iniciar();
		// Turning the switch off and accepting stores "no", stops the service, resets the logo and
		// closes the dialog.
		interruptor(actividad, R.id.icoBusquedaRed).setChecked(false);
		Dialog dialogo = ShadowDialog.getLatestDialog();
		pulsar(dialogo, R.id.DialogoServicioBtnAceptar);

		assertEquals("no", prefs.getString("servicioRedActivado", null));
		assertEquals(SERVICIO, shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.wifiguay2_logo_0, dibujo(actividad));
		assertFalse(dialogo.isShowing());
	}

	@Test
	public void menuVariasRedesGuardaLaOpcion() {
		MainActivity actividad = iniciar();
		interruptor(actividad, R.id.icoVariasRedes).setChecked(true);
		pulsar(ShadowDialog.getLatestDialog(), R.id.DialogoVariasRedesBtnAceptar);

		assertEquals("si", prefs.getString("variasRedes", null));
	}

	@Test
	public void losInterruptoresLeenElEstadoGuardado() {
		MainActivity actividad = iniciar();
		String[] estados = {null, "si", "no"};
		// With nothing stored the search shows as on but multiple networks as off; "si" turns both
		// on and "no" both off.
		boolean[] servicio = {true, true, false};
		boolean[] variasRedes = {false, true, false};
		for (int i = 0; i < estados.length; i++) {
			prefs.edit().putString("servicioRedActivado", estados[i]).putString("variasRedes", estados[i]).commit();
			assertEquals(servicio[i], interruptor(actividad, R.id.icoBusquedaRed).isChecked());
			assertEquals(variasRedes[i], interruptor(actividad, R.id.icoVariasRedes).isChecked());
		}
	}

	// Con varias redes, la red con más señal decide cómo se conecta
	private Dialog conectarPorIntensidad(ScanResult otraRed) {
		// The app's network at -60 plus one other; the helper returns null when no key dialog
		// opened.
		redes(red("wifiguay1", "[ESS]", -60), otraRed);
		prefs.edit().putString("variasRedes", "si").commit();
		iniciar(LOGIN);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void porIntensidadLaRedPropiaConMasSenalSeConectaSinClave() {
		// The foreign network is weaker at -80, so the app's own open network is joined without a
		// prompt.
		assertNull(conectarPorIntensidad(red("casa", "[WPA2-PSK-CCMP][ESS]", -80)));
		assertNotNull(configurada("wifiguay1"));
	}

	@Test
	public void porIntensidadUnaRedWpa2PideSuClave() {
		// The foreign WPA2 network is stronger at -40, so a dialog asks for its key.
		Dialog dialogo = conectarPorIntensidad(red("casa", "[WPA2-PSK-CCMP][ESS]", -40));
		assertNotNull(dialogo.getWindow().getAttributes().token);
		((EditText) dialogo.findViewById(R.id.editClaveWifi)).setText("secreta1");
		pulsar(dialogo, R.id.DialogoVariasRedesBtnAceptar);

		// Stored with quotes, as Gestion stores an ASCII passphrase.
		assertEquals("\"secreta1\"", configurada("casa").preSharedKey);
		assertEquals("Intentando conectar a la red casa", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void porIntensidadUnaRedWepPideSuClave() {
		Dialog dialogo = conectarPorIntensidad(red("bar", "[WEP][ESS]", -40));
		((EditText) dialogo.findViewById(R.id.editClaveWifi)).setText("secreta1");
		pulsar(dialogo, R.id.DialogoVariasRedesBtnAceptar);

		assertEquals("\"secreta1\"", configurada("bar").wepKeys[0]);
	}

	@Test
	public void porIntensidadUnaRedAbiertaConectaLaPropia() {
		// A stronger open foreign network is passed over and the app's network is joined instead.
		assertNull(conectarPorIntensidad(red("libre", "[ESS]", -40)));
		assertNotNull(configurada("wifiguay1"));
		assertNull(configurada("libre"));
	}

	@Test
	public void conectarRedWifiUneLaRedPropiaConMasSenal() {
		// wifiguay2 wins on prefix and signal; casa is strongest but lacks the prefix; exactly one
		// network is added.
		redes(red("wifiguay1", "[ESS]", -70), red("wifiguay2", "[ESS]", -50), red("casa", "[WPA2-PSK-CCMP][ESS]", -30));
		iniciar(LOGIN);

		assertNotNull(configurada("wifiguay2"));
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}

	@Test
	public void alConectarALaRedPropiaIniciaSesionYAvisa() throws Exception {
		MainActivity actividad = iniciar("user", "usuario", "pass", "clave1");
		escribir(actividad, "usuario", "cla've");
		WebView web = (WebView) actividad.findViewById(R.id.webView1);
		cambioDeRed(NetworkInfo.State.CONNECTED); // sin red, el SSID "<unknown ssid>" viene sin comillas
		assertNull(shadowOf(web).getLastLoadedUrl());

		// Clears the service started at launch, so the later null check only sees services started
		// after connecting.
		shadowOf(app).clearStartedServices();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("wifiguay1");
		shadowOf(wifi).setConnectionInfo(info);

		cambioDeRed(NetworkInfo.State.CONNECTED);

		assertEquals("http://portal.example/login?dst=http%3A%2F%2Fwww.google.es%2F", shadowOf(web).getLastLoadedUrl());
		// Simulates the portal page finishing, which makes the activity load its login script.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		String script = shadowOf(web).getLastLoadedUrl();
		// The single quote in cla've is escaped to cla\'ve so it cannot end the JavaScript string.
		assertTrue(script.startsWith("javascript:") && script.contains("value = 'usuario'") && script.contains("value = 'cla\\'ve'"));
		assertEquals("Conexión establecida", ShadowToast.getTextOfLatestToast());
		assertEquals(SERVICIO, shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		// The notification is looked up by the id the app posts it under.
		Notification aviso = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(47576);
		assertEquals(R.drawable.ic_menu_rad, aviso.icon);
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void alDesconectarseVuelveABuscar() {
		// If this destroyed activity still reacted to the broadcast it would add a second network,
		// which the size check catches.
		Robolectric.buildActivity(MainActivity.class).setup().destroy(); // ya no debe buscar
		iniciar(LOGIN);
		// Results are planted after startup, so the only network added comes from the disconnect
		// broadcast.
		redes(red("wifiguay1", "[ESS]", -50));

		cambioDeRed(NetworkInfo.State.DISCONNECTED);

		assertNotNull(configurada("wifiguay1"));
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}

	@Test
	public void acercaDeMuestraSusTextos() {
		MainActivity actividad = iniciar();
		shadowOf(actividad).clickMenuItem(R.id.icoAcercaDe);
		Intent intent = shadowOf(actividad).getNextStartedActivity();
		assertEquals(AcercaDe.class.getName(), intent.getComponent().getClassName());

		// Robolectric does not launch started activities itself, so AcercaDe is built from the
		// captured intent.
		AcercaDe acercaDe = Robolectric.buildActivity(AcercaDe.class, intent).setup().get();
		TextView gracias = (TextView) acercaDe.findViewById(R.id.textView6);
		assertEquals(app.getString(R.string.acercaDeAgradecimiento), gracias.getText().toString());
		assertEquals("fonts/playtime.ttf", fuente(gracias));
	}

	@Test
	public void salirPreguntaAntesDeCerrar() {
		MainActivity actividad = iniciar();
		// Back is sent as a down/up pair; the app asks for confirmation instead of finishing.
		actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		actividad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("¿Estás seguro?", shadowOf(dialogo).getMessage().toString());
		assertFalse(actividad.isFinishing());

		// The negative button closes the dialog and leaves the activity running.
		dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialogo.isShowing());
		assertFalse(actividad.isFinishing());

		shadowOf(actividad).clickMenuItem(R.id.icoSalida);
		// Exit from the menu asks the same question; the positive button finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(actividad.isFinishing());
	}

}
