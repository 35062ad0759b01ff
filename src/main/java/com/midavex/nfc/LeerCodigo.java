/*
 * Waits for NFC tags while in the foreground and shows the ID of each tag read as hexadecimal
 * text. onCreate prepares the PendingIntent that brings tag intents back to this same instance.
 * onResume turns foreground dispatch on, or warns that NFC is off or missing, and onPause turns it
 * off. Each tag intent that reaches onNewIntent is handled by an NfcProcessThread, which vibrates,
 * converts the tag ID and hands it to TareaLectura to write into the tag_leatag view. onCreate
 * also loads two sounds into a SoundPool that onDestroy releases.
 */
package com.midavex.nfc;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.LogUtils;

import java.util.ArrayList;

public class LeerCodigo extends AppCompatActivity
{

	private ArrayAdapter<String> arrayAdapter;
	private NfcAdapter nfcAdapter;		
	private PendingIntent pendingIntentNFC;
	SoundPool soundPool;
	int idError, idCorrecto;
	boolean musica;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leercodigo);		
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		iniciarSonidos();
		// From Android 12 a PendingIntent must state its mutability, and this one must be mutable
		// so the system can add the tag extras when it fires; older versions take no flag.
		// SINGLE_TOP sends the intent to onNewIntent of the running activity instead of starting a
		// new one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			pendingIntentNFC = PendingIntent.getActivity(this, 0, new Intent(
				     this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		else
			pendingIntentNFC = PendingIntent.getActivity(this, 0, new Intent(
					     this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();	
		// The sounds loaded in onCreate are freed with the activity.
		soundPool.release();
	}		
		
	private void iniciarSonidos() 
    {  
      // Up to 10 sounds can play at once on the music stream; the returned ids identify the loaded
      // sounds.
      soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);		
	  idError = soundPool.load(this, R.raw.error, 0);
	  idCorrecto = soundPool.load(this, R.raw.correcto, 0);
    } 

	@Override
	public void onPause()
	{
		super.onPause();
		// Foreground dispatch may only be active while the activity is resumed, so it is turned
		// off here and turned on again by compruebaNFC from onResume.
		if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);		
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}	

	@Override
	public void onResume()
	{
		super.onResume();
		compruebaNFC();
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{	
		super.onNewIntent(intent);
		// Intents without an action are ignored, and the tag is read on a separate thread.
		if (intent.getAction() != null) new NfcProcessThread(intent).start();
	}

	public void compruebaNFC()
	{
		if (nfcAdapter != null)
		{
			// Null filters and tech lists send every tag to this activity while it is in front.
			if (nfcAdapter.isEnabled()) nfcAdapter.enableForegroundDispatch(this, pendingIntentNFC, null, null);
			else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(LeerCodigo.this);
						builder.setMessage(R.string.please_enable_nfc)
					       .setTitle(R.string.nfc_desactivado)
					       .setCancelable(false)
					       .setIcon(android.R.drawable.ic_dialog_alert)
					       .setPositiveButton(R.string.activar_nfc,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										// NFC settings have their own screen from Jelly Bean on;
										// older versions open the wireless settings.
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
										else startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
									}
    						})
    				 .setNegativeButton(R.string.salir, 
		                    new DialogInterface.OnClickListener() 
    					    {
         						// Leaving without NFC ends the activity and also stops the whole
         						// process.
         						public void onClick(DialogInterface dialog, int id) { finish(); System.exit(0);
         						}
         					});
						AlertDialog alert = builder.create();
						alert.show();	
					}
				});
			}
		}							
		else 
    	{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(LeerCodigo.this);
		        	builder.setMessage(R.string.no_nfc_error)
	    	        .setTitle(R.string.no_nfc)
	    	        .setIcon(android.R.drawable.ic_dialog_alert)
	    	        .setCancelable(false)
					.setPositiveButton(R.string.aceptar, 
	        	        new DialogInterface.OnClickListener() 
	    	        	{
        	        		public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); }
					    });
					AlertDialog alert = builder.create();
					alert.show();	
				}
            });
        }		
	}
	
	
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			return true;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {						
			return true;
		}
	


	private static ArrayList<String> lecturas;




/**
 * Reads the tag from the intent it was given. As an inner class it uses the activity's vibrator
 * service.
 */
public class NfcProcessThread extends Thread 
{
	private Intent intent;
	
	public NfcProcessThread(Intent intent)
	{
		this.intent = intent;
	}
	
	public void run()
	{
		Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		byte[] nfcId = nfcTag.getId();
		String id=ByteArrayToHexString(nfcId);
		LogUtils.d("NfcWrite", "ID: " + id);
		// Vibrates for 500 ms when a tag is read.
		Vibrator vibrator=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(500);				
		new TareaLectura().execute(id);
	}
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, so the result is twice as
	 * long as the array: the bytes 0x04 and 0xA1 give "04A1", and an empty ID gives "".
	 */
	String ByteArrayToHexString(byte[] inarray) 
	{ // converts byte arrays to string
    	int i, j, in;
    	String[] hex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
    	String out = "";
    	for (j = 0; j < inarray.length; ++j) 
    	{    
    		in = (int) inarray[j] & 0xff;
    		// Because of the 0xff mask above, a negative byte such as -95 is 161 here, whose
    		// nibbles 10 and 1 give "A1".
    		i = (in >> 4) & 0x0f;
    		out += hex[i];
    		i = in & 0x0f;
    		out += hex[i];
    	}
    	return out;
    }
}

/**
 * Passes the ID through doInBackground unchanged, so its only effect is that onPostExecute writes
 * it into the tag_leatag view on the UI thread.
 */
class TareaLectura extends AsyncTask<String, Void, String>
{
	@Override	protected String doInBackground(String... parametros) 
	{
	 return parametros[0];			
	} 
 
	@Override	protected void onPreExecute() {	} 
 
	@Override protected void onPostExecute(String tag)
	{ 		
		TextView tv=(TextView)findViewById(R.id.tag_leatag);
		tv.setText(tag);		
	} 

	@Override	protected void onProgressUpdate(Void... values) { } 
	
}

	
}
