package com.midavex.clases;

import android.app.IntentService;
import android.content.Intent;

import com.midavex.auxlib.LogUtils;
import com.midavex.auxlib.WebService;
import com.midavex.nfc.Principal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Servicio para actualizar los operarios asociados al usuario.
 */
public class ActualizaOperariosService extends IntentService {
	
	//Tiempo en etre envios. 1 minuto.
	private final int DELAY_ENVIO= 1000*60;
	//Datos IMEI y usuario para formar la identificación.
	private String imei;
	private String user;
	//Fecha de la última actualización.
	private String ultAct;
	
	public ActualizaOperariosService() {
		super("Enviar Lecturas");
	}
	
	/**
	 * Runs once per start. The Timer thread it creates keeps polling every DELAY_ENVIO after this
	 * method returns.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		//Después de arrancar el servicio, se espera un tiempo por indicación y se inicia el proceso de actualización.
		this.imei = intent.getStringExtra("imei");
		this.user = intent.getStringExtra("user");
		
		//Fecha GMT de referencia para la primera actualización.
		Date fecha = new Date();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
    	// The reference time is the start moment in GMT, so the first request asks only for
    	// operarios changed after the service started.
    	ultAct = sdf.format(fecha);
		
		Timer timer = new Timer();
		// The first run is 1 s after start, then every 60000 ms. Timer.schedule is fixed-delay, so
		// a slow request pushes later runs back.
		timer.schedule(new TareaOperarios(), 1000, DELAY_ENVIO);
	}
	
	/* 
	 * Tarea que descarga los operarios modificados desde la última actualización.
	 */
	class TareaOperarios extends TimerTask {
	
		@Override
		public void run() {
			//Se piden los operarios a la WS y se guarda la fecha de esta actualización.
			WebService ws = new WebService(ActualizaOperariosService.this);
			
			LogUtils.i("ActualizaOperarios", "Actualizando operarios");
			// The new reference is taken before the request, and the next run uses it as its lower
			// bound, so an operario changed while the request runs comes in the next one. It moves
			// only when the service answered (0, or -3 for no changes).
			Date fecha = new Date();
			int res = ws.getOperarios(user, Principal.getDescargaImagenes(), ultAct);
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
	    	if (res == 0 || res == -3) ultAct = sdf.format(fecha);
			LogUtils.i("ActualizaOperarios", "Actualizados");
		}
	}
}
