/*
 * Collects a PIN from an on-screen keyboard and returns it to the activity that started this one,
 * but only when CAD knows an operator with that PIN. onCreate keeps the "imei" and "user" extras,
 * which fichar passes to CAD. A match ends the screen with RESULT_OK and the PIN in the "pin"
 * extra. A miss shows an alert and leaves the screen open, and Back ends it with RESULT_CANCELED.
 */
package com.midavex.nfc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.CAD;

public class Fichaje_Pin extends AppCompatActivity {

	private String imei;
	private String user;
	private KeyboardView keyboardView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fichaje_pin);
		Intent i = this.getIntent();
		imei = i.getStringExtra("imei");
		user = i.getStringExtra("user");
		keyboardView = (KeyboardView) findViewById(R.id.keyboard);
		
	}

	public void fichar(View view)
	{
		String codigo=keyboardView.getInputText();
		Log.d("FICHAR", "Se ha pulsado el boton de fichar con codigo "+codigo);
		CAD cad=new CAD(this, imei, user);
		if (cad.getOperarioPin(codigo)!=null)
		{
			Intent intent=new Intent();
			intent.putExtra("pin", codigo);
			setResult(RESULT_OK, intent);
			finish();
			
		}
		else
		{
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("PIN desconocido")
			.setMessage("No existe ningún operario con el PIN "+codigo+". Inténtelo de nuevo.")
			.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			})
			.show();
						
		}
				
	}
	
	@Override
	public void onBackPressed() {
		// An empty Intent is still passed, so the caller gets a non-null data intent that has no
		// "pin" extra.
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
	

}
