/*
 * A started service that every ten seconds, on a main-thread Handler, starts a Wi-Fi scan and
 * calls MainActivity.cargarFormaConectarRed, beginning at once when started and stopping when
 * destroyed. Binding is not supported, so onBind returns null.
 */
package com.example.wifiguay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

/**
 * Servicio que busca la red wifiguay en segundo plano y se conecta a ella hasta que se para.
 */
public class ServicioBuscarRed extends Service {

	private static final int intervalo = 10 * 1000; // 10 segundos
	
	private Handler handler = new Handler();
	
	private Runnable buscarRed = new Runnable() {
		
		@Override
		public void run() {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifi.startScan();
			
			// startScan only requests a scan, so this call runs before the new results arrive.
			MainActivity.cargarFormaConectarRed();
			
			// Reposting itself is what makes the loop; each run schedules the next.
			handler.postDelayed(this, intervalo);
		}
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Removing first means a repeated startService restarts one loop instead of running two
		// side by side.
		handler.removeCallbacks(buscarRed);
		handler.post(buscarRed);
		
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Without this the pending runnable keeps firing after the service is gone.
		handler.removeCallbacks(buscarRed);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
