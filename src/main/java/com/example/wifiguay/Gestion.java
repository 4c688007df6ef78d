/*
 * Static helpers that drive the platform Wi-Fi and connectivity services and send the app to the
 * home screen; they keep no state and use the Context only to reach system services or start an
 * activity. Each connect method builds a WifiConfiguration for its security type and hands it to
 * the private conectar, which quotes the SSID, registers the network and forces a reconnect to it.
 * conectarRedWifiAbierta does not start a scan: it only reads the results an earlier scan left
 * behind.
 */
package com.example.wifiguay;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Gestión de la conexión: wifi, conexiones de red y la app.
 */
public class Gestion {

	public static void activarWifi(Context ctx)
	{
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		
		// Only ever switches Wi-Fi on, never off, and does not wait for the radio to come up
		// before returning.
		if(!wifi.isWifiEnabled())
		{
			wifi.setWifiEnabled(true);
		}
	}
	
	// Cualquier conexión (wifi o datos móviles)
	public static boolean haveNetworkConnection(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		
		// getActiveNetworkInfo returns null when there is no default network, for example in
		// airplane mode, so the null test must come first and && keeps isConnected from running on
		// null.
		return (red != null) && red.isConnected();
	}
	
	public static boolean haveWifiConnection(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Asks about the Wi-Fi type only, so a phone on mobile data alone gets false here but true
		// from haveNetworkConnection.
		NetworkInfo red = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		return (red != null) && red.isConnected();
	}
	
	// Conecta sin clave a la red wifiguay con más señal del último escaneo
	public static void conectarRedWifiAbierta(Context ctx)
	{
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		ScanResult redElegida = null;
		
		for(ScanResult red : wifi.getScanResults())
		{
			// Keeps the strongest result whose SSID has the app's prefix; level is in dBm, so -50
			// beats -70. With wifiguay1 at -70, wifiguay2 at -50 and casa at -30, wifiguay2 wins
			// and casa is skipped despite its signal. The strict > keeps the earlier network on a
			// tie.
			if(red.SSID.startsWith(MainActivity.nombreRedApp) && ((redElegida == null) || (red.level > redElegida.level)))
			{
				redElegida = red;
			}
		}
		
		// With no matching network in the scan, nothing is added or connected and the method
		// returns quietly.
		if(redElegida != null)
		{
			WifiConfiguration conf = new WifiConfiguration();
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			
			conectar(ctx, redElegida.SSID, conf);
		}
	}
	
	public static void conectarRedWifiWPAoWPA2(Context ctx, String nombreRed, String clave)
	{
		WifiConfiguration conf = new WifiConfiguration();
		// The double quotes mark the key as an ASCII passphrase, so "secreta1" is stored as
		// "\"secreta1\"".
		conf.preSharedKey = "\"" + clave + "\"";
		
		conectar(ctx, nombreRed, conf);
	}
	
	public static void conectarRedWifiWEP(Context ctx, String nombreRed, String clave)
	{
		WifiConfiguration conf = new WifiConfiguration();
		// The key goes in slot 0 as quoted text, and wepTxKeyIndex 0 sends with that same slot;
		// KeyMgmt.NONE plus the WEP40 group cipher is how a WEP network is described.
		conf.wepKeys[0] = "\"" + clave + "\"";
		conf.wepTxKeyIndex = 0;
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		
		conectar(ctx, nombreRed, conf);
	}
	
	// Añade la red con ese nombre, la activa y se conecta a ella
	private static void conectar(Context ctx, String nombreRed, WifiConfiguration conf)
	{
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		// The caller passes the bare name; quoting turns casa into "casa", the form the framework
		// expects for a text SSID.
		conf.SSID = "\"" + nombreRed + "\"";
		int id = wifi.addNetwork(conf);
		
		// Drop the current link, enable only the new network (true disables the others), then
		// reconnect so the device associates with it rather than an earlier network.
		wifi.disconnect();
		wifi.enableNetwork(id, true);
		wifi.reconnect();
	}
	
	// Manda la app a la pantalla de inicio
	public static void minimizarApp(Context ctx)
	{
		Intent inicio = new Intent(Intent.ACTION_MAIN);
		inicio.addCategory(Intent.CATEGORY_HOME);
		// NEW_TASK is required when starting an activity from a Context that may not be an
		// Activity; the HOME category brings the launcher forward without finishing the app.
		inicio.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		ctx.startActivity(inicio);
	}
	
}
