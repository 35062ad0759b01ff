/*
 * Shows the readings stored for one day, today at first. The user can pick another day, filter the
 * list by text, send pending readings, or delete the day's readings or all of them. onCreate reads
 * the "imei", "user" and "crear" extras, builds a CAD with them and loads today's list. Every
 * later change of date, deletion or send calls cargarListView again, which refreshes
 * numLecturasDia for the menu. Menu actions go through switchDialog, which records accion, and a
 * click on the dialog's action view runs it in dialogResult.
 */
package com.midavex.nfc;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.WebService;
import com.midavex.clases.DialogoGen;
import com.midavex.clases.Lectura;
import com.midavex.clases.LecturasListViewAdapter;

import java.util.ArrayList;
import java.util.Calendar;

public class Historico extends AppCompatActivity  implements OnClickListener
{

	private CAD cad;
	private String imei, user, fecha;
	private EditText busquedaET;
	private LecturasListViewAdapter adapter;	
	private DialogoGen dg;
	private DatePickerDialog fechaDialog;
	private Calendar hoy;
	/**
	 * formatoIngles is set only here, and formatFecha builds a date only while it is true.
	 * descargarImagenes is read from Principal and passed both to CAD and to the list adapter.
	 */
	private boolean formatoIngles=true, descargarImagenes;
	private ListView lv;
	private int crear, accion, numLecturasDia;
	private boolean borrarTodo;
	
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historico);		
		
		Intent i=this.getIntent();
		imei=i.getStringExtra("imei");
		user=i.getStringExtra("user");
		// A "crear" value of 1 is the only one that shows the delete menu; a missing extra gives
		// 0.
		crear=i.getIntExtra("crear", 0);			
		cad=new CAD(this, imei, user);	
				
		inicializarViews();
		getPreferencias();
		hoy=Calendar.getInstance();
		setDatePicker();
		fecha=formatFecha(hoy.get(Calendar.YEAR), hoy.get(Calendar.MONTH) + 1, hoy.get(Calendar.DAY_OF_MONTH));
		// The first load passes true as the todasLecturas flag; every later reload passes false.
		cargarListView(fecha, true);		
	}
	

	
	private void inicializarViews()
	{
		lv=(ListView)findViewById(R.id.historicoLV);
		busquedaET = (EditText)findViewById(R.id.historicoET);
		busquedaET.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The filter runs against the current adapter. Until a day with readings has been
				// loaded there is none, and typing does nothing.
				if (adapter!=null) adapter.getFilter().filter(s);				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}			
			@Override
			public void afterTextChanged(Editable s) {	}
		});
	}

	private void getPreferencias()
	{
		descargarImagenes = Principal.getDescargaImagenes();		
	}
	
	private void setDatePicker()
	{
		((Button)findViewById(R.id.fechaBT)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker();				
			}
		});
		fechaDialog=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
                // DatePickerDialog months start at 0, as Calendar.MONTH does, hence the +1 here
                // and in onCreate.
                onFecha(formatFecha(year, monthOfYear + 1, dayOfMonth));				
			}
		}, hoy.get(Calendar.YEAR), hoy.get(Calendar.MONTH), hoy.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Builds a year-month-day string, padding a month or day below 10 with a zero: month 3 and day
	 * 7 give y-03-07, and month 11 and day 25 give y-11-25. With formatoIngles false the result is
	 * the empty string.
	 */
	private String formatFecha(int year, int month, int day)
	{
		String fecha="";
		if (formatoIngles)
		{
			fecha=year+"-";
			if (month<10) fecha+="0"+month+"-";
			else fecha+=month+"-";
			if (day<10) fecha+="0"+day;
			else fecha+=day;
		}
		return fecha;
	}
	
	private void showDatePicker() {		
		fechaDialog.show();
	}
	
	private void onFecha(String fecha){
		this.fecha=fecha;
		Button b=(Button)findViewById(R.id.fechaBT);
		b.setText(fecha);
		cargarListView(fecha, false);
	}
	
	/**
	 * Loads the day's readings from CAD and shows either the list or the empty-day text view.
	 * numLecturasDia is updated here, and the delete-day menu item relies on it.
	 */
	private void cargarListView(String fecha, Boolean todasLecturas)
	{
		TextView tv=(TextView)findViewById(R.id.historicoTV);
		ArrayList<Lectura> lecturas=cad.getLecturasHistorico(fecha, descargarImagenes, todasLecturas);		
		if ((numLecturasDia=lecturas.size())>0)
		{					
			tv.setVisibility(View.INVISIBLE);
			lv.setVisibility(View.VISIBLE);
			adapter=new LecturasListViewAdapter(this, getLayoutInflater(), lecturas, descargarImagenes);	
			lv.setAdapter(adapter);
		}
		else
		{
			tv.setVisibility(View.VISIBLE);
			lv.setVisibility(View.INVISIBLE);
		}
		// Clearing the search box also fires the TextWatcher, which resets the new adapter's
		// filter to empty text.
		busquedaET.setText("");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.historico, menu); 		
		menu.findItem(R.id.historico_borrar).setVisible(crear==1);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (menu!=null)
		{
			MenuItem itemBorrarDia=menu.findItem(R.id.historico_borrar_dia);
			MenuItem itemBorrarTodo=menu.findItem(R.id.historico_borrar_todo);
			itemBorrarDia.setEnabled(numLecturasDia>0);
			// Deleting everything is offered while the lecturas table has any row, even when the
			// shown day is empty.
			itemBorrarTodo.setEnabled(cad.count("lecturas")>0);
		}
		return super.onMenuOpened(featureId, menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 
		{
		case R.id.historico_buscar: switchBusqueda(); return true;
		case R.id.historico_enviarpendientes: switchDialog(0); return true;
	    case R.id.historico_borrar_dia: switchDialog(1); return true;
	    case R.id.historico_borrar_todo: switchDialog(2); return true;
	    default: return super.onOptionsItemSelected(item);
	    }
	}
	
	private void switchBusqueda(){
		if (busquedaET.getVisibility()==View.GONE)
		{
			busquedaET.setVisibility(View.VISIBLE);
			busquedaET.requestFocus();
		}
		else
		{
			busquedaET.setText("");
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(busquedaET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			busquedaET.setVisibility(View.GONE);
		}
	}

	/**
	 * accion 0 sends pending readings, 1 deletes the shown day and 2 deletes everything. Deleting
	 * is refused while CAD reports any pending reading: accion becomes -1, the dialog only warns,
	 * and its action view is hidden.
	 */
	private void switchDialog(int accion)
	{
		this.accion=accion;
		String titulo="", mensaje="", boton="";
		switch (accion)
		{
		 case 0: 
			 titulo=getString(R.string.enviarpendientes);
			 mensaje=getString(R.string.info_enviarpendientes);
			 boton=getString(R.string.enviar);
			 break;
		 case 1:
		 case 2: 
			 if (cad.numLecturasPendientes()==0)
			 {
			   titulo=getString(R.string.borrar_historico);
			   mensaje=getString(R.string.info_borrarhistorico);
			   boton=(accion==2)?getString(R.string.borrar_todo):getString(R.string.borrar);
			 }
			 else 
			 {
				 this.accion=-1;
			     titulo=getString(R.string.atencion);
				 mensaje=getString(R.string.error_lecturaspendientes);				 			 
			 }
			 break;
		}
		// Historico is passed twice, and its onClick runs dialogResult only for the
		// dialog_accionBT view.
		dg=new DialogoGen(titulo, mensaje, boton, this, this);
		if (this.accion==-1) dg.getTv_accion().setVisibility(View.INVISIBLE);
		dg.show();
	}
	
	/**
	 * Runs the action recorded by switchDialog. For -1 no action runs, but the dialog is still
	 * dismissed and the list reloaded.
	 */
	private void dialogResult() {			
		switch (accion)
		{
		 case 0: enviarPendientes(); break;
		 case 1: cad.borrarLecturas(fecha, false); break;
		 case 2: cad.borrarLecturas(fecha, true); break;
		}
		dg.dismiss();
		// For a send, this reload happens before the background task finishes; enviarPendientes
		// reloads again when the send ends.
		cargarListView(fecha, false);					
	}


	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.dialog_accionBT) dialogResult();		
	}

	/**
	 * Sends the pending readings off the UI thread, through a CAD of its own, then shows the list again.
	 */
	public void enviarPendientes() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				new CAD(Historico.this, imei, user).recorreLecturas(new WebService(Historico.this));
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute runs on the UI thread, so the list views can be touched here.
				cargarListView(fecha, false);
			}
		}.execute();
	}
}
