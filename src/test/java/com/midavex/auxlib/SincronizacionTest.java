package com.midavex.auxlib;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.midavex.Pruebas;
import com.midavex.clases.Asign;
import com.midavex.clases.Departamento;
import com.midavex.clases.Operario;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SoapServiceStandIn;

/** The local tables the jobs read (operators, tag assignments, departments) kept in line with the service. */
@RunWith(RobolectricTestRunner.class)
public class SincronizacionTest {

    private static Set<String> asigns(CAD cad) {
        Set<String> s = new TreeSet<>();
        for (Asign a : cad.getAsigns()) s.add(a.getIdOp() + " " + a.getTag());
        assertEquals("sin filas repetidas", s.size(), cad.getAsigns().size());
        return s;
    }

    private static Set<String> deps(CAD cad) {
        Set<String> s = new TreeSet<>();
        for (Departamento d : cad.getDeps()) s.add(d.getId() + " " + d.getNombre());
        return s;
    }

    @Test
    public void asignsYDepartamentosQuedanComoEnElServicio() throws Exception {
        Pruebas.conectado("admin", "admin123");
        Application app = RuntimeEnvironment.getApplication();
        CAD cad = new CAD(app, "", "admin");
        // The local tables drift: a tag assignment and a department the service no longer has, one
        // the service has is missing, a department renamed.
        cad.insertAsigns(new ArrayList<>(List.of(new Asign(1, "04A1B2C3D4E5F6"), new Asign(3, "04FFFFFFFFFFFF"))));
        assertEquals(Set.of("1 04A1B2C3D4E5F6", "3 04FFFFFFFFFFFF"), asigns(cad));
        cad.insertDeps(new ArrayList<>(List.of(new Departamento(1, "Limpieza"), new Departamento(2, "Vigilancia"),
                new Departamento(5, "Obras"))));
        assertEquals(Set.of("1 Limpieza", "2 Vigilancia", "5 Obras"), deps(cad));

        WebService ws = new WebService(app);
        assertEquals(0, ws.getAsigns("admin"));
        assertEquals(0, ws.getDeps("admin"));
        assertEquals(Set.of("1 04A1B2C3D4E5F6", "2 04B2C3D4E5F607"), asigns(cad));
        assertEquals(Set.of("1 Limpieza", "2 Seguridad"), deps(cad));
    }

    /** Dropped and created again, the tables are empty, and the cached servers stay. */
    @Test
    public void lasTablasBorradasSeCreanDeNuevo() throws Exception {
        Pruebas.conectado("admin", "admin123");
        CAD cad = new CAD(RuntimeEnvironment.getApplication(), "", "admin");
        VIGSQLiteHelper helper = (VIGSQLiteHelper) cad.dbhelper;
        helper.dropTables(helper.getWritableDatabase());
        helper.onCreate(helper.getWritableDatabase());
        assertEquals(0, cad.getOperarios().size());
        assertEquals("soap-server.example", cad.getServidorIp("127.0.0.1").getDominio());
    }

    @Test
    public void getOperariosSoloLosCambiadosYSusCodigos() throws Exception {
        Sesion sesion = Pruebas.configurado();
        Application app = RuntimeEnvironment.getApplication();
        CAD cad = new CAD(app, "", "admin");

        // Changed since a date: only those come and are stored, then assignments and departments.
        assertEquals(0, new WebService(app).getOperarios("admin", false, "2025-01-01 00:00:00"));
        assertEquals(1, cad.getOperarios().size());
        Operario carla = cad.getOperario("34567890V", true);
        assertEquals("Carla Sánchez Gil", carla.getNombre());
        assertEquals(2, cad.getAsigns().size());
        assertEquals(2, cad.getDeps().size());

        // Nothing changed: -3, and assignments are not asked for.
        assertEquals(-3, new WebService(app).getOperarios("admin", false, "2099-01-01 00:00:00"));
        assertEquals(1, SoapServiceStandIn.received("getAsignsApp").size());
        assertEquals(1, cad.getOperarios().size());

        // No connection: -1.
        sesion.setServer("nadie.invalid");
        assertEquals(-1, new WebService(app).getOperarios("admin", false, null));
        assertEquals(1, cad.getOperarios().size());
    }
}
