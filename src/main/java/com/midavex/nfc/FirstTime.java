/*
 * Resolves a device serial number to one of the servers known to CAD and then opens Login. The
 * serial comes from the editNserie field through creaConfig, or from the value stored in Sesion on
 * every resume. Either way TareaObtenerHost runs the lookup off the UI thread, showing the
 * dialogoWait spinner that its onPostExecute dismisses. On success the server domain and the
 * serial are written to Sesion. onCreate also stores the Android ID once, and stores the IMEI when
 * the telephony service returns one.
 */
package com.midavex.nfc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.LogUtils;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Servidor;

import java.net.InetAddress;
import java.util.ArrayList;

public class FirstTime extends AppCompatActivity {

	 private Sesion sesion;
	 @BindView(R.id.editNserie)	EditText editNserie;
	 private ProgressDialog dialogoWait;

	@Override	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.d("First Time","First time");
		setContentView(R.layout.activity_first_time);
		sesion=Sesion.GetInstance(this);		
		String androidID = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);  
		// The Android ID is stored only while the saved one is empty, so an existing value is
		// kept.
		if (sesion.getAndroidID().equals("")) sesion.setAndroidID(androidID);
		compruebaObtenerImei();
		ButterKnife.bind(this);

	 }

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_first_time, menu);
		return true;
	 }

	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Handle item selection
		 switch (item.getItemId()) {
		 case R.id.salir: finish(); return true;		 
		 default: return super.onOptionsItemSelected(item);
		 }
	 }

	public void creaConfig(View v){		
		// The serial is lowercased before it becomes part of the lookup host name.
		String nserie=editNserie.getText().toString().toLowerCase();
        TareaObtenerHost tareaHost=new TareaObtenerHost();
		tareaHost.execute(nserie);

	 }

	 @Override public void onResume() {
		 super.onResume();
		 // Because onResume follows onCreate, a serial already saved in Sesion starts a lookup as
		 // soon as the screen appears, without the user pressing anything.
		 compruebaNserie();
	 }


	public void compruebaNserie()
	 {
        String nserie=sesion.getNserie();
        LogUtils.d("FIRST TIME","NSERIE = " + nserie);
		// The lookup is skipped only when the stored serial is "none"; any other value, even an
		// empty string, is looked up.
		if (!nserie.equals("none"))
		{
			TareaObtenerHost tareaHost=new TareaObtenerHost();
			tareaHost.execute(nserie);
		}
    }
	
	public void compruebaObtenerImei()
	{		
		// getDeviceId may throw or return null. In both cases no IMEI is stored and the Android ID
		// is shown on screen instead.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            imei = telephonyManager.getDeviceId();
        } catch (Exception e){
            // No IMEI available: the Android ID is shown instead
        }
        if (imei==null) 
        {
            ((TextView)findViewById(R.id.textAndroidID)).setText(sesion.getAndroidID());
            ((LinearLayout)findViewById(R.id.linearAndroidID)).setVisibility(View.VISIBLE);

            return;
        }
        sesion.setImei(imei);
    }

	/**
	 * Takes the serial as its one parameter and returns the resolved IP address as text, or ""
	 * when the lookup or any step before it failed.
	 */
	private class TareaObtenerHost extends AsyncTask<String, Void, String>
	{
		private String nserie;
        private CAD cad;
        private ArrayList<Servidor> servers;

		@Override	protected String doInBackground(String... nserie) {			
			this.nserie=nserie[0];
            // A CAD with empty imei and user, used here only to read and match the local server
            // table.
            cad=new CAD(FirstTime.this, "", "");
            servers=cad.getServidores();
            String resultado="";
			try{ 				
			  // When no servers are stored locally, the web service is asked for them with this
			  // CAD before the name lookup.
			  if (servers.size()==0)
              {
                  WebService ws=new WebService(FirstTime.this);
                  ws.getServidores(cad);
              }
                // The serial is turned into a host name and resolved through DNS, and the returned
                // address becomes the result.
                InetAddress addr = InetAddress.getByName(this.nserie+".nserie-lookup.example");
                resultado=addr.getHostAddress();

			} catch (Exception e) { 
			    // Any failure, including an unknown host, is only logged and leaves the result as
			    // "", which onPostExecute treats as a failed lookup.
			    Log.e ("Error", String.valueOf(e.getMessage()));
			}
			return resultado;
		} 
	 
		@Override	protected void onPreExecute() { 			
			dialogoWait = ProgressDialog.show(FirstTime.this,"Por favor, espere", "Contactando con el servidor...", true);
		 } 
	 
		@Override protected void onPostExecute(String resultado) {
		  if (dialogoWait!=null) dialogoWait.dismiss();
		  // With no address, a server already saved in Sesion still lets the user continue to
		  // Login. Without one, a toast asks to check the connection and the screen stays.
		  if (resultado.equals(""))
		  {
			  if (sesion.getServer().equals("")) Toast.makeText(FirstTime.this, "No se ha podido verificar el numero de serie. Compruebe que tiene conexión a internet e inténtelo de nuevo.", Toast.LENGTH_LONG).show();
			  else {				  
				  Intent configuracion=new Intent(FirstTime.this, Login.class);
				  startActivity(configuracion);
				  finish();
			  }					  
		  }
		  else {
			  // The table is read again because doInBackground may have filled it from the web
			  // service.
			  servers=cad.getServidores();
		      if (servers.size()>0)
			   {					  
				  // The address must match a stored server. If none matches, nothing is saved, no
				  // message appears and the screen stays open.
				  Servidor server=cad.getServidorIp(resultado);
				  if (server!=null){
				    sesion.setServer(server.getDominio());					  			    					  					    
				    sesion.setNserie(nserie);
				    Intent configuracion=new Intent(FirstTime.this, Login.class);
				    startActivity(configuracion);
				    finish();
				  }
		      
			   } else {
				   Toast.makeText(FirstTime.this, "No se ha podido verificar el numero de serie. Compruebe que tiene conexión a internet e inténtelo de nuevo.", Toast.LENGTH_LONG).show();
			   }			  
		  }
		} 	 
		@Override	protected void onProgressUpdate(Void... values) { } 	 
		@Override	protected void onCancelled() {} 
	}  


}
