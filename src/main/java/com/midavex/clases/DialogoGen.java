/*
 * Builds a dialog with no title bar from the dialog_gen layout, showing a title, a body and two
 * buttons. The constructor stores its arguments first and only then calls construirDialogo,
 * because that method copies those fields into the views. The getters hand out the views so
 * callers can restyle them after construction.
 */
package com.midavex.clases;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.midavex.nfc.R;

/**
 * Clase DialogoGen.
 */
public class DialogoGen extends Dialog {

	private TextView tv_titulo;
	private TextView tv_cuerpo;
	private TextView tv_accion;
	private TextView tv_cancelar;
	
	

	public TextView getTv_titulo() {
		return tv_titulo;
	}

	public TextView getTv_cuerpo() {
		return tv_cuerpo;
	}

	public TextView getTv_accion() {
		return tv_accion;
	}

	public TextView getTv_cancelar() {
		return tv_cancelar;
	}

	
	private String titulo;
	private String cuerpo;
	private String accion;
	private View.OnClickListener listener;
	private Activity actividad;
	
	/**
	 * Constructor
	 */
	public DialogoGen(String titulo, String cuerpo, String accion, Activity actividad, View.OnClickListener listener) {
		super(actividad);
		this.titulo=titulo;
		this.cuerpo=cuerpo;
		this.accion=accion;
		this.actividad=actividad;
		this.listener=listener;
		
		construirDialogo();
	}
	
	
	/**
	 * Construye el dialogo
	 */
	private void construirDialogo(){
	
		// This must come before setContentView, since the window rejects feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_gen);
		
		tv_titulo= (TextView) findViewById(R.id.dialog_titulo);
		tv_cuerpo=(TextView) findViewById(R.id.dialog_cuerpo);
		tv_accion=(TextView) findViewById(R.id.dialog_accionBT);
		tv_cancelar=(TextView) findViewById(R.id.dialog_cancelarBT);
		
		tv_titulo.setText(titulo);
		tv_cuerpo.setText(cuerpo);
		tv_accion.setText(accion);
		
		// The action button only runs the caller's listener, so the dialog stays open unless that
		// listener dismisses it; cancel just dismisses.
		tv_accion.setOnClickListener(listener);
		tv_cancelar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}

		});
		
	}
	
}
