package com.midavex.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.LogUtils;
import com.midavex.clases.AdaptadorIncidencia;
import com.midavex.clases.AdaptadorTiposIncidencia;
import com.midavex.clases.Incidencia;
import com.midavex.clases.IncidenciaProducida;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Screen to report an incidence. The user picks type and incidence, adds text and up to four
 * photos or one video, and the report is saved with the device clock time and position.
 */
public class NuevaIncidencia extends AppCompatActivity {

	// Manejador de hilos para acceder al hilo UI desde los asynctask
	private final Handler mHandler = new Handler();

	// Identificadores del dispositivo y del usuario
	private String imei;
	private String user;

	// Posición registrada
	private double latitud;
	private double longitud;

	// Punto asociado a la incidencia
	private String puntoId;

	// Tipo de incidencia a gestionar
	private int idTipoIncidencia;

	// Texto informado por el usuario
	private String textoIncidencia;

	// Array para guardar las rutas de las fotografías
	private ArrayList<Uri> arrayImagenes;

	// Ruta del archivo de vídeo
	private Uri videoUri;

	// Variable para guardar las imágenes obtenidas de la cámara
	private Bitmap bitmap;

	// Constantes para los tipos de captura generados por la cámara
	private final int REQUEST_PICTURE_CAPTURE = 1;
	private final int REQUEST_VIDEO_CAPTURE = 2;

	private boolean seHaHechoFoto = true;
	private AdaptadorTiposIncidencia dataAdapterTipos;
	private Spinner spinnerIncidencia;
	private EditText editIncidencia;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nueva_incidencia);

		// Copiamos los parámetros entregados por el Intent
		Intent current_intent = getIntent();
		imei = current_intent.getStringExtra("imei");
		user = current_intent.getStringExtra("user");
		Location posicion = current_intent.getParcelableExtra("posicion");
		puntoId = current_intent.getStringExtra("puntoId");

		// -999 is outside every latitude and longitude range. It marks that no position came with
		// the Intent.
		latitud = -999;
		longitud = -999;
		if (posicion != null) {
			latitud = posicion.getLatitude();
			longitud = posicion.getLongitude();
		}

		// Inicializo el layout
		inicializarLayout(new CAD(this, imei, user));
	}

	/**
	 * Fills the type spinner from CAD. The incidence spinner is refilled on each type selection.
	 * Also resets the media state.
	 */
	private void inicializarLayout(final CAD cad) {
		Spinner s = findViewById(R.id.spinnerTipoIncidencia);
		spinnerIncidencia = findViewById(R.id.spinnerIncidencia);
		editIncidencia = findViewById(R.id.editTextIncidencia);

		dataAdapterTipos = new AdaptadorTiposIncidencia(this, cad.getTiposIncidencia());
		s.setAdapter(dataAdapterTipos);

		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				// Reloads the second spinner with the incidences of the type chosen in the first.
				ArrayList<Incidencia> listIncidencias = cad.getIncidenciasTipo(dataAdapterTipos.getTipos().get(pos).getId());

				AdaptadorIncidencia dataAdapterIncidencias = new AdaptadorIncidencia(NuevaIncidencia.this, listIncidencias);
				spinnerIncidencia.setAdapter(dataAdapterIncidencias);
			}
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected, the second spinner lists the incidences of type 0.
				AdaptadorIncidencia dataAdapterIncidencias = new AdaptadorIncidencia(NuevaIncidencia.this, cad.getIncidenciasTipo(0));
				spinnerIncidencia.setAdapter(dataAdapterIncidencias);
			}
		});

		// Inicializo el array de imagenes
		arrayImagenes = new ArrayList<>();
		// inicializo el video
		videoUri = null;

		// Inicializo la imagen como vacía
		bitmap = null;
	}

	/**********************************
	 * MANEJO DE LOS BOTONES
	 **********************************/

	// Notifica la incidencia seleccionada
	public void notificarIncidencia(View v) {

		// Guardamos el texto informado por el usuario
		textoIncidencia = editIncidencia.getText().toString();

		// Buscamos el tipo de incidencia seleccionado
		int posicionSpinner = spinnerIncidencia.getSelectedItemPosition();
		// An empty spinner reports a negative position. The report is then stored with type -1.
		if (posicionSpinner >= 0) {
			idTipoIncidencia = ((Incidencia) spinnerIncidencia.getAdapter().getItem(posicionSpinner)).getId();
		} else {
			idTipoIncidencia = -1;
		}

		// Preguntar si realizar fotografía
		preguntarMultimedia(false, getString(R.string.foto_question), getString(R.string.hacer_foto));
	}

	// Método para preguntar si queremos realizar multimedia
	private void preguntarMultimedia(final boolean grabarVideo, String msg, String title) {
		// When grabarVideo is true, Yes records a video. Otherwise Yes starts the photo sequence.
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setCancelable(true)
				.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						dialog.cancel();
						if (grabarVideo) {
							// Grabo un video
							grabarVideo();
						} else {
							// Saco una foto
							hacerFoto(false, false);
						}
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						dialog.cancel();
						// Answering No skips all media and saves the report straight away.
						new NuevaIncidencia.TareaObtenerFechaInc(NuevaIncidencia.this).execute();
					}
				})
				.show();
	}

	// Método para hacer la fotografía
	private void hacerFoto(boolean finalizar, boolean preguntar) {
		int numFotos = arrayImagenes.size();
		// Four photos is the limit. Once the fourth is stored, the report is sent without asking.
		// finalizar is true when the user answered No to another photo.
		if (finalizar || numFotos == 4) {
			// Finalizo el proceso de imagenes
			enviarIncidencia();
		} else if (numFotos < 1 ||  preguntar) {
			// Hago otra foto directamente
			nuevaFoto();
		} else {
			// Pregunto si quiere hacer otra foto
			preguntaHacerOtraFoto();
		}
	}

	// Método para preguntar si queremos hacer otra foto
	private void preguntaHacerOtraFoto() {
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.otraFoto_question, arrayImagenes.size(), 4))
				.setTitle(R.string.hacer_foto)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setCancelable(true)
				.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						// Saco otra foto
						hacerFoto(false, true);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						// Finalizo el proceso
						hacerFoto(true, false);
					}
				})
				.show();
	}

	// Captura una nueva fotografía
	private void nuevaFoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Guardo la ruta al archivo de la foto
		Uri uri = getUriArchivoSalida(REQUEST_PICTURE_CAPTURE);
		// The URI is added to the list before the camera opens. Afterwards the last entry is taken
		// to be the photo just taken, so every cancel or failure path must remove it again with
		// eliminarUltimaFoto.
		arrayImagenes.add(uri);
		// The camera app gets the file through the app's FileProvider: from Android 7 on, a file://
		// URI handed to another app throws FileUriExposedException.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.vigilantch.nfc.provider", new File(uri.getPath())));
		startActivityForResult(intent, REQUEST_PICTURE_CAPTURE);
	}

	// Captura un nuevo video. Duración máxima 20 segundos
	private void grabarVideo() {
		// This flag is only set here. From now on TareaObtenerFechaInc attaches the video instead
		// of the photos.
		seHaHechoFoto = false;
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Guardo la ruta al archivo de video generado
		videoUri = getUriArchivoSalida(REQUEST_VIDEO_CAPTURE);
		// Quality 1 is the high setting. The duration limit is in seconds, so 20 s.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.vigilantch.nfc.provider", new File(videoUri.getPath())));
		// Llamar a la actividad
		startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
	}

	// Devuelve el uri que almacena el archivo
	private Uri getUriArchivoSalida(int tipoArchivo) {
		return Uri.fromFile(getArchivoSalida(tipoArchivo));
	}

	// Devuelve el archivo
	private File getArchivoSalida(int tipoArchivo) {
		// Obtenemos la fecha de realización
		Date dateTime = new Date();
		// Almaceno el objeto tipo Long en un
		// String en formato especificado
		String photoTime = new SimpleDateFormat("yyyyMMdd-HHmmss")
				.format(dateTime.getTime());

		// Only the two request codes produce a file. Any other value returns null. The files go in
		// the app's Pictures folder, which its FileProvider serves and which needs no permission.
		File media = null;
		if (tipoArchivo == REQUEST_PICTURE_CAPTURE) {
			media = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), photoTime + ".jpg");
		} else if (tipoArchivo == REQUEST_VIDEO_CAPTURE) {
			media = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), photoTime + ".mp4");
		}
		return media;
	}


	/********************************************
	 * MANEJO DEL RESULTADO DE LA CAMARA
	 ********************************************/


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			case REQUEST_PICTURE_CAPTURE:
				procesarFoto(resultCode);
				break;
			case REQUEST_VIDEO_CAPTURE:
				procesarVideo(intent, resultCode);
				break;
		}
	}

	private void procesarFoto(int resultCode) {
		if (resultCode == RESULT_OK) {
			// Frees the bitmap from an earlier capture before the field is reused.
			if (bitmap != null) {
				bitmap.recycle();
			}
			// Modificamos el tamaño de la foto
			final double REDUCCION_TAMANO = 0.7;

			Uri uri = null;
			int ancho, alto;
			Bitmap bitmapTemp;

			try {
				// This relies on the URI reserved in nuevaFoto still being last in the list.
				uri = arrayImagenes.get(posicionUltimaFoto());
				getContentResolver().notifyChange(uri, null);
				bitmapTemp = MediaStore.Images.Media
						.getBitmap(getContentResolver(), uri);
				bitmap = bitmapTemp;

				// Both sides are scaled by 0.7, so 4000x3000 becomes 2800x2100, about half the
				// pixels.
				ancho = (int) (bitmapTemp.getWidth() * REDUCCION_TAMANO);
				alto = (int) (bitmap.getHeight() * REDUCCION_TAMANO);
				bitmap = Bitmap.createScaledBitmap(bitmapTemp, ancho, alto, true);

				// Overwrites the camera's file at the same path with the scaled JPEG at quality
				// 60.
				FileOutputStream fos = new FileOutputStream(uri.getPath());
				bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
				fos.close();
				bitmap.recycle();

				// Pregunta si volver a sacar una foto.
				hacerFoto(false, false);
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.error_transformar), Toast.LENGTH_SHORT).show();
				LogUtils.e("Camera", e.toString());
				// As after a cancelled shot: the photo is dropped and the user asked whether to send.
				eliminarUltimaFoto();
				preguntaEnviarIncidencia();
			}
		} else if (resultCode == RESULT_CANCELED) {
			// Drops the URI reserved for the cancelled shot. If the user then sends, any earlier
			// photos still go with the report.
			eliminarUltimaFoto();

			// Preguntar si enviar la incidencia sin foto
			preguntaEnviarIncidencia();
			LogUtils.e("FOTO", "El usuario ha cancelado la fotografía.");
			Toast.makeText(this, "El usuario ha cancelado la fotografía.", Toast.LENGTH_LONG).show();
		} else {
			// On failure the reserved URI is dropped, but no dialog follows, so the flow stops
			// here.
			eliminarUltimaFoto();
			LogUtils.e("FOTO", "Fallo al tomar la instantánea");
			Toast.makeText(this, "Fallo al tomar la instantánea.", Toast.LENGTH_LONG).show();
		}
	}

	private void eliminarUltimaFoto() {
		if (arrayImagenes.size() > 0) {
			arrayImagenes.remove(posicionUltimaFoto());
		}
	}

	private void procesarVideo(Intent currentIntent, int resultCode) {
		if (resultCode == RESULT_OK) {
			// The camera app writes the video to the URI requested in grabarVideo, so that one, a
			// file path, is kept; the answer may carry no data at all.
			LogUtils.e("VIDEO", "Video File : " + videoUri);
			// Notifico el cambio del contenido del video
			getContentResolver().notifyChange(videoUri, null);
			// Guardo el texto del campo informado por el usuario
			textoIncidencia = editIncidencia.getText().toString();

			enviarIncidencia();
		} else if (resultCode == RESULT_CANCELED) {
			LogUtils.e("VIDEO", "El usuario ha cancelado la grabación.");
			Toast.makeText(this, "El usuario ha cancelado la grabación.", Toast.LENGTH_LONG).show();
		} else {
			LogUtils.e("VIDEO", "Fallo en la grabación");
			Toast.makeText(this, "Fallo en la grabación.", Toast.LENGTH_LONG).show();
		}
	}

	// Método para preguntar si queremos enviarlo igual
	private void preguntaEnviarIncidencia() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.foto_cancelada)
				.setTitle(R.string.enviar_incidencia)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setCancelable(true)
				.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						enviarIncidencia();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						// Salgo
						finish();
					}
				})
				.show();
	}

	private void enviarIncidencia() {

		// Guardo el texto del campo informado por el usuario
		textoIncidencia = editIncidencia.getText().toString();

		// The same toast is shown again in TareaObtenerFechaInc.onPostExecute.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(R.string.incidencia_generada),
						Toast.LENGTH_SHORT).show();
			}
		});
		new NuevaIncidencia.TareaObtenerFechaInc(this).execute();
	}

	/**
	 * Shows a wait dialog, takes the report date, saves the report through CAD, then starts the
	 * upload of stored reports.
	 */
	class TareaObtenerFechaInc extends AsyncTask<String, Void, Date> {
		// Actividad donde se lanza la tarea
		private Activity context;
		// Indica si la fuente del dato es válida
		private boolean fiable;
		// Muestra progreso de la espera de respuesta del servidor
		protected ProgressDialog dialogoWait;


		public TareaObtenerFechaInc(Activity ctx) {
			super();
			context = ctx;
		}

		@Override
		protected Date doInBackground(String... arg0) {
			// The date comes from the device clock and fiable is always set to true.
			Date re = new Date();

			// Obtener la fecha del sistema
			// Registro de la fecha local
			fiable = true;

			return re;
		}

		@Override
		protected void onPreExecute() {
			// Mostramos el diálogo de progreso
			dialogoWait = ProgressDialog.show(context, "Por favor, espere",
					"Contactando con el servidor...", true);
		}

		@Override
		protected void onPostExecute(Date result) {
			// Cerramos el diálogo de progreso
			dialogoWait.dismiss();

			// Formateamos la fecha local
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The same instant is formatted twice, once in device time and once in GMT. At UTC+2,
			// 12:00 local is stored with 10:00 GMT.
			String fechaLocal = sdf.format(result);
			// Formateamos la fecha GMT
			sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
			String fechaGmt = sdf.format(result);

			// Generamos el objeto que guarda la incidencia
			CAD cad = new CAD(NuevaIncidencia.this, imei, user);
			IncidenciaProducida incidencia;
			// Photos go with the report only while no video was requested and at least one photo
			// remains. A video needs a non-null URI. Otherwise the media field is null.
			if (seHaHechoFoto && arrayImagenes.size() > 0) {
				// Se ha realizado un nueva foto. Obtenemos la ruta
				String imagen = getCombinedPhotoUris();

				incidencia = new IncidenciaProducida(idTipoIncidencia, textoIncidencia, fechaLocal, fechaGmt,
						latitud, longitud, user, imagen, puntoId);
			} else if (!seHaHechoFoto && videoUri != null) {
				// Tenemos un video
				incidencia = new IncidenciaProducida(idTipoIncidencia, textoIncidencia, fechaLocal, fechaGmt,
						latitud, longitud, user, videoUri.getPath(), puntoId);
			} else {
				incidencia = new IncidenciaProducida(idTipoIncidencia, textoIncidencia, fechaLocal, fechaGmt,
						latitud, longitud, user, null, puntoId);
			}
			// Guardamos la incidencia
			cad.guardaIncidencia(incidencia, false);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), getString(R.string.incidencia_generada),
							Toast.LENGTH_SHORT).show();
				}
			});
			// Envío las incidencias producidas
			new NuevaIncidencia.TareaEnviarIncidencias().execute();

			// Closes the activity right after starting the upload. TareaEnviarIncidencias calls
			// finish again when it ends.
			context.finish();
		}

		@Override
		protected void onProgressUpdate(Void... valores) {
		}

		@Override
		protected void onCancelled() {
		}
	}

	/*
	 * SECCIÓN DE MANEJO DE ARCHIVOS, INCLUYENDO LAS CONDICIONES DE PERSISTENCIA
	 */

	private int posicionUltimaFoto() {
		// Returns -1 when there are no photos. Callers check the size before using it as an index.
		if (arrayImagenes.size() > 0) {
			return arrayImagenes.size() - 1;
		} else {
			return -1;
		}
	}

	// La ruta se construye con el carácter de separación = ;
	private String getCombinedPhotoUris() {
		if (arrayImagenes.size() > 0) {
			StringBuilder builder = new StringBuilder();
			int i = 0;
			for (Uri uri : arrayImagenes) {
				builder.append(uri.getPath());
				// Paths are joined with ";" and no trailing separator, so three photos give
				// "a;b;c". An empty list returns null.
				if (i != posicionUltimaFoto()) builder.append(";");
				i++;
			}
			return builder.toString();
		} else {
			return null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Siempre llama al superior
		super.onSaveInstanceState(savedInstanceState);

		// Guarda el estado de la interfaz de usuario
		savedInstanceState.putString("textoIncidencia", textoIncidencia);
		savedInstanceState.putInt("idTipoIncidencia", idTipoIncidencia);
		// El uri de la foto es especial
		if(arrayImagenes.size() > 0) {
			// Every photo URI is saved, and the video's state below, so a report whose activity is
			// recreated while the camera is open keeps its media.
			savedInstanceState.putParcelableArrayList("imageUri", arrayImagenes);
		}
		savedInstanceState.putParcelable("videoUri", videoUri);
		savedInstanceState.putBoolean("seHaHechoFoto", seHaHechoFoto);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Siempre llama al superior
		super.onRestoreInstanceState(savedInstanceState);

		// Recupera el estado de la interfaz de usuario
		if (savedInstanceState != null) {
			textoIncidencia = savedInstanceState.getString("textoIncidencia");
			idTipoIncidencia = savedInstanceState.getInt("idTipoIncidencia");
			// El uri de la foto es especial
			if(savedInstanceState.containsKey("imageUri")) {
				arrayImagenes.addAll(savedInstanceState.<Uri>getParcelableArrayList("imageUri"));
			}
			videoUri = savedInstanceState.getParcelable("videoUri");
			seHaHechoFoto = savedInstanceState.getBoolean("seHaHechoFoto", true);
		}
	}

	//----------------------------------------------------------------------------------------------
	// SUBIDA DE LAS INCIDENCIAS PRODUCIDAS
	//----------------------------------------------------------------------------------------------

	/**
	 * Recorre las incidencias producidas y cierra la actividad al terminar.
	 */
	private class TareaEnviarIncidencias extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and walks all stored incidences through CAD.
			new CAD(NuevaIncidencia.this, imei, user).recorreIncidenciasProducidas();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			finish();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onCancelled() {
		}
	}
}
