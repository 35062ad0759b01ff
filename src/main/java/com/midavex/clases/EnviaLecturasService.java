package com.midavex.clases;

import android.app.IntentService;
import android.content.Intent;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.LogUtils;
import com.midavex.auxlib.WebService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Servicio para enviar todas las lecturas producidas.
 */
public class EnviaLecturasService extends IntentService {
	
	//Tiempo en etre envios. 1 minuto.
	private final int DELAY_ENVIO= 1000*60;
	//Datos IMEI y usuario para formar la identificación.
	private String imei;
	private String user;
	
	public EnviaLecturasService() {
		super("Enviar Lecturas");
	}
	
	/**
	 * Each start creates a new Timer whose thread keeps running after this method returns.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		//Después de arrancar el servicio, se espera un tiempo por indicación y se inicia el proceso de envío.
		this.imei = intent.getStringExtra("imei");
		this.user = intent.getStringExtra("user");
		
		Timer timer = new Timer();
		// The first send is 1 s after start, then every 60000 ms with fixed delay, so a slow run
		// delays the next.
		timer.schedule(new TareaLecturas(), 1000, DELAY_ENVIO);
	}
	
	/* 
	 * Tarea que comprueba si hay que enviar lecturas a la WS, y comprueba si se reciben.
	 */
	class TareaLecturas extends TimerTask {
	
		@Override
		public void run() {
			//Se comprueban las lecturas a enviar, se envía y se comprueba la recepción.
			CAD cad = new CAD(EnviaLecturasService.this, imei, user);
			WebService ws = new WebService(EnviaLecturasService.this);
			
			LogUtils.i("EnviaLecturas", "Enviando Lecturas");
			// Within one run, readings are sent before produced incidences.
			cad.recorreLecturas(ws);
			cad.recorreIncidenciasProducidas();
			LogUtils.i("EnviaLecturas", "Lecturas enviadas");
		}
	}
}
