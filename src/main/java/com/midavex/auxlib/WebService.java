package com.midavex.auxlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.midavex.clases.Asign;
import com.midavex.clases.Cliente;
import com.midavex.clases.Departamento;
import com.midavex.clases.Incidencia;
import com.midavex.clases.Lectura;
import com.midavex.clases.Operario;
import com.midavex.clases.Servidor;
import com.midavex.clases.TipoABC;
import com.midavex.clases.TipoIncidencia;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Client for the SOAP service. Every request goes to the same endpoint with the same action and
 * namespace. Each call builds its own envelope and transport with a 10000 ms timeout and sends
 * "Connection: close", so no connection is reused between calls. Most requests identify the device
 * with imei and the database with bd.
 */
public class WebService {
    private static final String TAG = "WebService";
    private final String SOAP_ACTION = "urn:vigilantnfc_ch";
    private final String NAMESPACE = "urn:vigilantnfc_ch";
    private String URL, server, dbname, imei;
    private Context ctx;
    private Sesion sesion;

    /**
     * getImei() must not return null here, because equals is called on it. An empty IMEI is
     * replaced by the Android ID, and all later requests send whichever value was chosen.
     */
    public WebService(Context ctx) {
        this.ctx = ctx;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        dbname = preferences.getString("nserie", "none");
        server = preferences.getString("server", "soap-server.example");
        URL = SERVER_URL(server);
        sesion = Sesion.GetInstance(ctx);
        imei = sesion.getImei();
        if (imei.equals(""))
            imei = sesion.getAndroidID();
    }

    private static String SERVER_URL(String server) {
        return "https://" + server + "/vignfc-service/vigilant-ch/v1/servicio.php";
    }

    /**
     * Reads until end of stream and leaves closing the stream to the caller. An IOException is
     * only logged, and the bytes read so far are returned, possibly none.
     */
    private static byte[] streamToBytes(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len;
        try {
            // read returns -1 at end of stream. A read of 0 bytes writes nothing and the loop
            // continues.
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "Stream to bytes" + e.getMessage());
        }
        return out.toByteArray();
    }

    /**
     * Realiza el inicio de sesión de la aplicación contra el WebService pasándole el usuario, contraseña, el IMEI del usuario,
     * y el androidID
     *
     * @param user      Usuario usado en la ventana de Login
     * @param pass      Contraseña usada en la ventana de Login
     * @param androidID androidID del dispositivo que ha iniciado sesion
     * @param conFoto   valor booleano usado para saber si se piden las fotos de los operarios
     * @return respuesta del servidor, o -1 en caso de error
     */
    public String doLogin(String user, String pass, String androidID, Boolean conFoto) {
        LogUtils.i("WebService_LOGIN", "Logueando...");
        SoapObject request = new SoapObject(NAMESPACE, "doLoginAndroidID");
        request.addProperty("user", user);
        request.addProperty("password", pass);
        request.addProperty("imei", imei);
        request.addProperty("androidID", androidID);
        request.addProperty("bd", dbname);
        request.addProperty("appversion", VigilantUtils.CODE);
        request.addProperty("phoneversion", VigilantUtils.PhoneDetails());

        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true; // Log the calls to logcat.

        // Transport the envelope to the server
        String sResponse;
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);

            // Get the response
            sResponse = envelope.getResponse().toString();
            String[] resultado = sResponse.split(",");

            LogUtils.i("WebService_LOGIN", "Logueado.");

            // The reply is comma-separated, and a first field of "0" means the login succeeded.
            // Any other reply is returned as is for the caller to interpret. An exception anywhere
            // in the sync below, including the local writes, also turns the result into "-1".
            if (resultado[0].equals("0")) {
                CAD cad = new CAD(ctx, imei, user);

                // A null fecha asks the server for every operario, so local storage receives a
                // full list. This call writes its own data and also triggers the assignment and
                // department fetches; its return code is not checked.
                getOperarios(user, conFoto, null);
                ArrayList<TipoIncidencia> tipoIncidencia = this.getTiposIncidencia();
                ArrayList<Incidencia> incidencias = this.getIncidencias();
                ArrayList<TipoABC> tipoABC = this.getTiposABC();
                ArrayList<Cliente> clientes = this.getClientes();
                // getServidores stores its result through cad itself. The other lists are fetched
                // first and written afterwards. getTiposIncidencia and getIncidencias may return
                // null here, and that value is passed on unchanged.
                this.getServidores(cad);

                cad.actualizaTiposIncidencia(tipoIncidencia);
                cad.actualizaIncidencias(incidencias);
                cad.insertTiposABC(tipoABC);
                cad.actualizaClientes(clientes);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "No hay conexión con el servidor -> " + e.getMessage());
            sResponse = "-1";
        }
        return sResponse;
    }

    /**
     * Función para recoger todos los operarios de la bdd y guardarlos en nuestra bdd local
     *
     * @param user
     * @param conFoto
     * @param fecha   Fecha desde la que se piden los operarios modificados.
     *                En el caso de ser nulo, nos devolverá todos los registros.
     * @return 0 Si todo correcto, valores negativos si falla algo
     */
    public int getOperarios(String user, Boolean conFoto, String fecha) {
        LogUtils.i("WebService_OPERARIOS", "Buscando operarios...");
        SoapObject request = new SoapObject(NAMESPACE, "getOperariosAppV2");
        request.addProperty("fotos", conFoto);
        request.addProperty("imei", imei);
        request.addProperty("ultFecha", fecha);
        request.addProperty("bd", dbname);

        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true; // Log the calls to logcat.

        // Transport the envelope to the server
        ArrayList<Operario> operarios;
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            // A response that is not a Vector fails this cast and is handled by the catch as -1,
            // not as -2.
            Vector<SoapObject> sResponse = (Vector<SoapObject>) envelope.getResponse(); //lista de operarios

            operarios = new ArrayList<>();
            if (sResponse == null) {
                LogUtils.e("WebService_OPERARIOS", "No hay respuesta del servidor");
                return -2;
            }
            for (SoapObject sObject : sResponse) {
                // Fields are read by position, not by name. A non-numeric id throws, which
                // abandons the whole list and returns -1.
                long id = Long.parseLong((String) sObject.getProperty(0));
                String nombre = (String) sObject.getProperty(1);
                String dni = (String) sObject.getProperty(2);
                String dep = (String) sObject.getProperty(3);
                String tel = (String) sObject.getProperty(4);
                // Index 5 is not read; the e-mail comes from index 6.
                String email = (String) sObject.getProperty(6);
                Operario op = new Operario(id, nombre, dni, dep, tel, email);
                operarios.add(op);
            }
        } catch (Exception e) {
            LogUtils.e("WebService_OPERARIOS", "No hay conexión con el servidor \n" + e.toString());
            return -1;
        }
        CAD cad = new CAD(ctx, imei, user);
        int cantOp = operarios.size();
        // Operarios are stored even when the list is empty. The second argument is true only for a
        // full fetch (fecha null). Every failure path returns before this point, so a bad response
        // stores nothing.
        cad.insertOperarios(operarios, fecha == null);
        // Assignments and departments are fetched only when at least one operario came back. Their
        // result codes are not checked, so this method can still return 0 when they fail.
        if (cantOp > 0) {
            getAsigns(user);
            getDeps(user);
            return 0;
        } else {
            LogUtils.e("WebService_Operarios", "No hay operarios en la bdd");
            return -3;
        }
    }

    /**
     * Result codes match getOperarios: 0 stored, -1 call or parse error, -2 null response, -3
     * empty list with nothing stored.
     */
    public int getAsigns(String user) {
        LogUtils.i("WebService_Asigns", "Buscando Asigns...");
        SoapObject request = new SoapObject(NAMESPACE, "getAsignsApp");
        request.addProperty("imei", imei);
        request.addProperty("bd", dbname);
        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true; // Log the calls to logcat.

        // Transport the envelope to the server
        ArrayList<Asign> asigns;
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            Vector<SoapObject> sResponse = (Vector<SoapObject>) envelope.getResponse(); //lista de asignaciones

            asigns = new ArrayList<>();
            if (sResponse == null) {
                LogUtils.e("WebService_ASIGNS", "No hay respuesta del servidor");
                return -2;
            }
            for (SoapObject sObject : sResponse) {
                long id = Long.parseLong((String) sObject.getProperty(0));
                String tag = (String) sObject.getProperty(1);
                Asign asign = new Asign(id, tag);
                asigns.add(asign);
            }
        } catch (Exception e) {
            LogUtils.e("WebService_ASIGNS", "No hay conexión con el servidor \n" + e.toString());
            return -1;
        }
        if (asigns.size() > 0) {
            LogUtils.i("Asigns", "Insertando asigns...");
            CAD cad = new CAD(ctx, imei, user);
            cad.insertAsigns(asigns);
            return 0;
        } else {
            LogUtils.e("WebService_Asigns", "No hay operarios en la bdd");
            return -3;
        }
    }

    /**
     * Same result codes as getAsigns. The list is stored only when it has at least one department.
     */
    public int getDeps(String user) {
        LogUtils.i("WebService_Deps", "Buscando Deps...");
        SoapObject request = new SoapObject(NAMESPACE, "getDepartamentosApp");
        request.addProperty("imei", imei);
        request.addProperty("bd", dbname);
        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true; // Log the calls to logcat.

        // Transport the envelope to the server
        ArrayList<Departamento> deps;
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            Vector<SoapObject> sResponse = (Vector<SoapObject>) envelope.getResponse(); //lista de departamentos

            deps = new ArrayList<>();
            if (sResponse == null) {
                LogUtils.e("WebService_Deps", "No hay respuesta del servidor");
                return -2;
            }
            for (SoapObject sObject : sResponse) {
                long id = Long.parseLong((String) sObject.getProperty(0));
                String nombre = (String) sObject.getProperty(1);
                Departamento dep = new Departamento(id, nombre);
                deps.add(dep);
            }
        } catch (Exception e) {
            LogUtils.e("WebService_Deps", "No hay conexión con el servidor \n" + e.toString());
            return -1;
        }
        if (deps.size() > 0) {
            LogUtils.i("Deps", "Insertando deps...");
            CAD cad = new CAD(ctx, imei, user);
            cad.insertDeps(deps);
            return 0;
        } else {
            LogUtils.e("WebService_Deps", "No hay deps en la bdd");
            return -3;
        }
    }

    /**
     * The reply is parsed but never returned. Failures are only logged, so the caller cannot tell
     * whether the position arrived.
     */
    public void enviarPosicion(String user, double latitud, double longitud, double PrecisionGPS, String fecha) {
        SoapObject request = new SoapObject(NAMESPACE, "sendPositionNew");
        request.addProperty("user", user);
        // Coordinates are sent as text from String.valueOf. For example, 40.4168 becomes
        // "40.4168".
        request.addProperty("latitud", String.valueOf(latitud));
        request.addProperty("longitud", String.valueOf(longitud));
        request.addProperty("precision", String.valueOf(PrecisionGPS));
        request.addProperty("fecha", fecha);
        request.addProperty("imei", imei);
        request.addProperty("bd", dbname);

        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true; // Log the calls to logcat.

        // Transport the envelope to the server
        String sResponse;
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);

            // Get the response
            sResponse = envelope.getResponse().toString();
            Integer resultado = Integer.parseInt(sResponse);
        } catch (Exception e) {
            LogUtils.e(TAG, "No hay conexión con el servidor");
        }
    }

    public String createTag(String tag_id, long id, String user, boolean reemp) {
        String resultado = "-1";
        LogUtils.e("WebService_TAG", "Creando tag... REEMP: " + reemp);
        // A negative operario id returns "-3" without contacting the server.
        if (id < 0) return "-3";
        SoapObject request = new SoapObject(NAMESPACE, "createTagNew");
        request.addProperty("tagId", tag_id);
        request.addProperty("imei", imei);
        request.addProperty("operario", id);
        request.addProperty("bd", dbname);
        request.addProperty("sobreescribir", reemp);

        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true; // Log the calls to logcat.
        // Transport the envelope to the server
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);

            // Get the response
            LogUtils.e("WebService_TAG", "Etiqueta: " + tag_id + " enviada al servidor correctamente.");
            String respuesta = envelope.getResponse().toString();
            LogUtils.e("WebService_TAG", "Respuesta: " + respuesta);
            // The reply is tested for "0" first and then by its first two characters. A reply
            // other than "0" that is shorter than two characters throws in substring, and the
            // method returns "-1".
            if (respuesta.equals("0")) {  //Si hay respuesta correcta...
                // The local assignment is written only after the server answers "0". reemp picks
                // between replacing and inserting it.
                if (!reemp) {
                    CAD cad = new CAD(ctx, imei, user);
                    Asign newAsign = new Asign(id, tag_id);
                    cad.insertAsign(newAsign);
                } else {
                    CAD cad = new CAD(ctx, imei, user);
                    Asign newAsign = new Asign(id, tag_id);
                    cad.replaceAsign(newAsign);
                }
            } else if (respuesta.substring(0, 2).equals("-2")) { //Si la etiqueta ya esta registrada...
                // Partimos la cadena, separando la etiqueta de la BD de donde esta registrada
                String[] res = respuesta.split(";");
                // A reply of the form "-2;name" returns only the part after the first ';'. For
                // example, "-2;otra" gives "otra". A "-2" reply with no ';' throws here and the
                // method returns "-1".
                return res[1]; //Devolvemos el nombre de la bdd para mostrarla - respuesta=-2;nombreBDD
            }
            // Any other reply is returned unchanged. So "-1" means either a failed call or a
            // server reply of "-1".
            resultado = respuesta;
        } catch (SoapFault sF) {
            LogUtils.e("WevService_OP", sF.toString());
        } catch (Exception e) {
            LogUtils.e("WebService_TAG", "No hay conexión con el servidor \n\t" + e);
        }
        return resultado;
    }

    public String[] readTag(Lectura lect, String user, boolean conFoto, boolean manual) {
        LogUtils.i("WebService_TAG", "Leyendo tag...");
        String[] resultado = new String[]{"", "", ""};
        SoapObject request = new SoapObject(NAMESPACE, "readTagV3");
        // Only non-manual readings get a placeholder operario with id -1, and lect itself is
        // modified. A manual reading must already carry an operario, or getOperario().getId()
        // below throws before the try, and the exception reaches the caller.
        if (!manual && (lect.getOperario() == null))
            lect.setOperario(new Operario(-1L));
        request.addProperty("user", user);
        request.addProperty("opCS", Long.valueOf(lect.getOperario().getId()));
        request.addProperty("tag", lect.getTag_id());
        request.addProperty("fhLocal", lect.getFechaLocal());
        request.addProperty("fhGMT", lect.getFechaGMT());
        request.addProperty("latitud", String.valueOf(lect.getLatitud()));
        request.addProperty("longitud", String.valueOf(lect.getLongitud()));
        request.addProperty("usuario", lect.getUsuario());
        request.addProperty("status", Long.valueOf(lect.getStatus()));
        request.addProperty("imei", imei);
        request.addProperty("bd", dbname);
        request.addProperty("isGPS", lect.esFiable());
        request.addProperty("foto", conFoto);
        request.addProperty("manual", manual);
        request.addProperty("clienteApp", Long.valueOf(lect.getCliente()));
        request.addProperty("observaciones", lect.getObservaciones());

        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true; // Log the calls to logcat.

        // Transport the envelope to the server
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);

            // Get the response
            LogUtils.i("WebService_TAG", "Lectura de Etiqueta: " + lect.getTag_id() + " enviada al servidor correctamente.");
            String respuesta = envelope.getResponse().toString();
            LogUtils.e("Lectura-Respuesta: ", respuesta);
            // On success the array length follows the reply, not the initial three slots. For
            // example, "0;Name" gives two elements. Callers must check the length before reading
            // index 2.
            resultado = respuesta.split(";");// En la posicion 0 tenemos el resultado,en la 1 tenemos el nombre
        } catch (SoapFault sF) {
            // On any failure the three-slot array is kept with only index 0 set to "-1", so
            // indexes 1 and 2 stay "".
            resultado[0] = "-1";
            LogUtils.e("WevService_TAG", sF.toString());
        } catch (Exception e) { //Error general, excepcion...
            resultado[0] = "-1";
            LogUtils.e("WebService_TAG", "No hay conexión con el servidor \n\t" + e + "\n\t" + e.getMessage());
        }
        return resultado;
    }

    /**
     * Returns the id the server assigned, or -1 when the call fails or the reply is not an
     * integer.
     */
    public Integer crearOperario(Operario op, String user) {
        LogUtils.i("WebService_OP", "Creando Operario...");
        SoapObject request = new SoapObject(NAMESPACE, "createOP");

        request.addProperty("user", user);
        request.addProperty("imei", imei);
        request.addProperty("bd", dbname);
        request.addProperty("nom", op.getNombre());
        request.addProperty("dni", op.getDni());
        request.addProperty("dep", op.getDepartamento());
        request.addProperty("tel", op.getTelefono());
        request.addProperty("email", op.getEmail());
        request.addProperty("foto", op.getFoto());

        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true; // Log the calls to logcat.
        // Transport the envelope to the server
        int idOP = -1;
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            // Get the response
            String resultado = envelope.getResponse().toString();
            idOP = Integer.parseInt(resultado);
            LogUtils.e("WevService_OP", "ID-" + idOP);
        } catch (SoapFault sF) {
            LogUtils.e("WevService_OP", sF.toString());
        } catch (Exception e) {
            LogUtils.e("WebService_OP", "No hay conexión con el servidor \n\t" + e + "\n\t" + e.getMessage());
        }
        return idOP;
    }

    /**
     * @param user      usuario logueado en la app
     * @param descrip   descripción de la incidencia
     * @param fechaLoc  fecha local
     * @param fechaGMT  fecha GMT
     * @param fichero   ruta de la foto a subir
     * @param latitud   latitud de lectura
     * @param longitud  longitud de lectura
     * @param tag_id    id del tag incidentado
     * @param id        id de la incidencia
     * @return respuesta del servidor para saber si ha llegado la incidencia.
     */
    public String enviaIncidencia(String user, String descrip, String fechaLoc, String fechaGMT, String fichero, double latitud, double longitud, String tag_id, int id) {
        // Returns the raw server reply, or "-1" when the call or parsing fails.
        SoapObject request = new SoapObject(NAMESPACE, "sendIncidentNew");
        byte[] foto = null;
        if (fichero != null) {
            try {
                // The stream is closed in the finally block because streamToBytes does not close
                // it. If the file cannot be opened or read, foto stays null and the incident is
                // sent without a photo. NuevaIncidencia joins its photo paths with ";"; the
                // service takes one photo, the first.
                final InputStream open = new FileInputStream(fichero.split(";")[0]);
                try {
                    if (fichero != null) {
                        foto = streamToBytes(open);
                    }
                } finally {
                    open.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    throw new IOException("Unable to open R.raw.");
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }

        request.addProperty("user", user);
        request.addProperty("descripcion", descrip);
        request.addProperty("fhLocal", fechaLoc);
        request.addProperty("fhGMT", fechaGMT);
        request.addProperty("latitud", String.valueOf(latitud));
        request.addProperty("longitud", String.valueOf(longitud));
        request.addProperty("imei", imei);
        request.addProperty("foto", foto);
        request.addProperty("tag", tag_id);
        request.addProperty("bd", dbname);
        request.addProperty("id", id);

        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Registering MarshalBase64 lets the envelope write the byte[] photo as base64. Without it
        // the "foto" property cannot be serialized, and the call ends in the catch with "-1".
        final MarshalBase64 marshalBase64 = new MarshalBase64();
        marshalBase64.register(envelope);
        envelope.setOutputSoapObject(request);
        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true; // Log the calls to logcat.

        // Transport the envelope to the server
        String sResponse;
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);

            // Get the response
            sResponse = envelope.getResponse().toString();
        } catch (Exception e) {
            LogUtils.e(TAG, "Error:" + e.getMessage());
            sResponse = "-1";
        }
        return sResponse;
    }

    /**
     * Returns null when the call fails or the response is null, and an empty list when the server
     * sends none. The list exists before the loop, so a parse error partway through returns the
     * items read up to that point.
     */
    public ArrayList<Incidencia> getIncidencias() {
        SoapObject request = new SoapObject(NAMESPACE, "getIncidenciasApp");
        request.addProperty("imei", imei);
        request.addProperty("bd", dbname);

        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true;

        ArrayList<Incidencia> lista = null;
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            Vector<SoapObject> sResponse = (Vector<SoapObject>) envelope.getResponse();
            if (sResponse != null) {
                lista = new ArrayList<>();
                Incidencia incidencia;
                for (SoapObject sObject : sResponse) {
                    // Unlike the operario fetch, these fields are read by name.
                    int id = Integer.parseInt(sObject.getProperty("id").toString());
                    String tipo = sObject.getProperty("tipo").toString();
                    int tipoID = Integer.parseInt(sObject.getProperty("tipoID").toString());
                    incidencia = new Incidencia(id, tipo, tipoID);
                    lista.add(incidencia);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "No hay conexión con el servidor -> " + e.getMessage());
        }
        return lista;
    }

    /**
     * Same null and partial-list rules as getIncidencias.
     */
    public ArrayList<TipoIncidencia> getTiposIncidencia() {
        SoapObject request = new SoapObject(NAMESPACE, "getTiposIncidenciaApp");
        request.addProperty("imei", imei);
        request.addProperty("bd", dbname);

        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true;

        ArrayList<TipoIncidencia> lista = null;
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            Vector<SoapObject> sResponse = (Vector<SoapObject>) envelope.getResponse();
            if (sResponse != null) {
                lista = new ArrayList<>();
                TipoIncidencia tipo;
                for (SoapObject sObject : sResponse) {
                    int id = Integer.parseInt(sObject.getProperty("id").toString());
                    String tipoNom = sObject.getProperty("tipo").toString();
                    tipo = new TipoIncidencia(id, tipoNom);
                    lista.add(tipo);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "No hay conexión con el servidor -> " + e.getMessage());
        }
        return lista;
    }

    /**
     * Never returns null. A failed call gives an empty list, the same as a server with no types. A
     * parse error returns the items read before it.
     */
    public ArrayList<TipoABC> getTiposABC() {
        ArrayList<TipoABC> tiposABC = new ArrayList<>();
        // 1. Construcción de la llamada al WebService
        SoapObject request = new SoapObject(NAMESPACE, "getTiposApp");
        request.addProperty("imei", imei);
        request.addProperty("bd", dbname);
        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true;
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            Vector<SoapObject> sResponse = (Vector<SoapObject>) envelope.getResponse();
            if (sResponse != null) {
                TipoABC tipo;
                for (SoapObject sObject : sResponse) {
                    int id = Integer.parseInt(sObject.getProperty("id").toString());
                    String tipoNom = sObject.getProperty("nombre").toString();
                    int esPresencia = Integer.parseInt(sObject.getProperty("espresencia").toString());
                    tipo = new TipoABC(id, tipoNom, esPresencia);
                    tiposABC.add(tipo);
                }
            }
        } catch (Exception e) {
            LogUtils.e("WebService_ABC", "No hay conexión con el servidor -> " + e.getMessage());
            e.printStackTrace();
        }
        return tiposABC;
    }

    /**
     * Sends no imei or bd. Servers are stored only after every item converts, so a failure in any
     * item stores none of them.
     */
    public void getServidores(CAD cad) {
        // 1. Construcción de la llamada al WebService
        SoapObject request = new SoapObject(NAMESPACE, "getServidoresApp");
        // 2.1 Elaboración del sobre
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        try {
            // 2.2 Creación del objeto de transporte
            List<HeaderProperty> headerList = new ArrayList<>();
            HttpTransportSE transporte = new HttpTransportSE(URL, 10000);
            transporte.debug = true;
            // 3. Llamada al WebService
            transporte.call(SOAP_ACTION, envelope, headerList);
            // 4. Recepción de la respuesta
            Vector<SoapObject> lista = (Vector<SoapObject>) envelope.getResponse();
            if (lista != null) {
                ArrayList<Servidor> servidores = new ArrayList<>();
                for (SoapObject servidor : lista) {
                    servidores.add(Servidor.newServidorFromSoapObject(servidor));
                }
                cad.guardarServidores(servidores);
            }
        } catch (Exception e) {
            Log.e("getServidores", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Same rules as getTiposABC: never null, and empty on failure.
     */
    public ArrayList<Cliente> getClientes() {
        ArrayList<Cliente> clientes = new ArrayList<>();
        SoapObject request = new SoapObject(NAMESPACE, "getClientesApp");
        request.addProperty("imei", imei);
        request.addProperty("bd", dbname);
        // Make a new envelope using v110 of the soap spec
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        // Create an HttpTransportSE object to transport the request
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 10000);
        androidHttpTransport.debug = true;
        try {
            List<HeaderProperty> headerList = new ArrayList<>();
            headerList.add(new HeaderProperty("Connection", "close"));
            androidHttpTransport.call(SOAP_ACTION, envelope, headerList);
            Vector<SoapObject> sResponse = (Vector<SoapObject>) envelope.getResponse();
            if (sResponse != null) {
                Cliente cliente;
                for (SoapObject sObject : sResponse) {
                    int id = Integer.parseInt(sObject.getProperty("id").toString());
                    String nombre = sObject.getProperty("nombre").toString();
                    cliente = new Cliente(id, nombre);
                    clientes.add(cliente);
                }
            }
        } catch (Exception e) {
            LogUtils.e("WebService_ABC", "No hay conexión con el servidor -> " + e.getMessage());
            e.printStackTrace();
        }
        return clientes;
    }

}
