/*
 * Robolectric tests drive MainActivity through its buttons and text fields against a loopback TCP
 * peer that runs on a daemon thread inside the test. The peer sends a greeting line, puts each
 * line the app sends into a shared queue and answers it with a per-test function. This lets a test
 * check the exact command string and then wait for the toast or icon the answer brings. esperar
 * polls a condition while idling the main looper so that results reach the views. The listening
 * socket is closed after each test.
 */
package com.elsalor.electronica.manger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Listening socket of the current peer; it stays null in tests that never call conectar, which
     * is why cerrar checks it.
     */
    private ServerSocket incubadora;
    /** Each line the loopback peer received, then "EOF" once the app closes the connection. */
    private final BlockingQueue<String> recibidos = new LinkedBlockingQueue<>();
    /**
     * Kept so a test can drive the lifecycle, as the pause in the exit test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void cerrar() throws Exception {
        if (incubadora != null) {
            incubadora.close();
        }
    }

    /** Opens the screen, types the IP and port and presses btnconectar. */
    private void abrirYConectar(int puerto) {
        // Cleared so that later showedToast checks only see toasts from this attempt, not from an
        // earlier connection in the same test.
        ShadowToast.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((EditText) activity.findViewById(R.id.editip)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.editpuerto)).setText(String.valueOf(puerto));
        activity.findViewById(R.id.btnconectar).performClick();
    }

    /** Starts a loopback peer that sends the greeting and answers each line, then connects to it. */
    private void conectar(String saludo, UnaryOperator<String> respuesta) throws Exception {
        // Port 0 lets the system pick a free port, which is then read back with getLocalPort; the
        // peer binds to loopback only and has a backlog of one.
        incubadora = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> {
            // Blocks until the app connects, so each conectar call serves exactly one connection.
            try (Socket s = incubadora.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Autoflush sends each println at once; otherwise the greeting and answers could
                // sit in the buffer while the app waits.
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.println(saludo);
                // readLine returns null once the app closes its side, which ends the loop.
                for (String linea; (linea = in.readLine()) != null; ) {
                    recibidos.add(linea);
                    out.println(respuesta.apply(linea));
                }
            } catch (Exception ignored) {
                // the test closed the peer
            }
            // Reached after a normal end or an exception, so a test can wait for "EOF" to learn
            // that the connection was closed.
            recibidos.add("EOF");
        });
        // As a daemon, a peer still blocked in readLine does not keep the test JVM alive.
        peer.setDaemon(true);
        peer.start();
        abrirYConectar(incubadora.getLocalPort());
        // The connection only counts as made once this toast has appeared.
        esperar(() -> ShadowToast.showedToast("Conectado a la Incubadora"));
    }

    private void esperar(BooleanSupplier condicion) throws InterruptedException {
        // Ten-second deadline; past it the assertion fails with "timed out".
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < fin);
            Thread.sleep(10);
            // Runs the tasks queued on the main looper; without it, work handed to the UI thread
            // would never run and the condition could not become true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Presses a button, checks the line the peer got and waits for the toast or icon it brings. */
    private void pulsar(int boton, String enviado, BooleanSupplier despues) throws Exception {
        ShadowToast.reset();
        activity.findViewById(boton).performClick();
        // poll returns null after ten seconds, so a command that was never sent fails as a
        // mismatch against null.
        assertEquals(enviado, recibidos.poll(10, TimeUnit.SECONDS));
        esperar(despues);
    }

    private int icono(int id) {
        // Compares the resource id the drawable was created from rather than the images
        // themselves.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String texto(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void abreLaPantallaConTodasSusVistasYLaBarra() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reflection finds every field of a View type, and each one must be non-null after setup.
        for (Field f : MainActivity.class.getDeclaredFields()) {
            if (View.class.isAssignableFrom(f.getType())) {
                assertNotNull(f.getName(), f.get(activity));
            }
        }
        // Masks the display options to check that the DISPLAY_SHOW_HOME bit is set.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_HOME) != 0);
        assertEquals("Desconectado", texto(R.id.conectado));
        assertEquals(R.drawable.luzoff, icono(R.id.lamp));
    }

    @Test
    public void conectaYElSaludoFijaEstadoEIconos() throws Exception {
        // Each pair in the greeting is an output digit (1 lamp, 2 dry, 3 motor, 4 frio) followed
        // by 2 for on or 3 for off, as the checks below show: 12 lamp on, 23 dry off, 32 motor on,
        // 43 frio off.
        conectar("HELLO*12*23*32*43", l -> "AOK");
        assertEquals("Conectado", texto(R.id.conectado));
        assertEquals(activity.getResources().getColor(R.color.verdeclaro),
                ((TextView) activity.findViewById(R.id.conectado)).getCurrentTextColor());
        assertEquals(R.drawable.luzon, icono(R.id.lamp));
        assertEquals(R.drawable.dryoff, icono(R.id.dry));
        assertEquals(R.drawable.motoron, icono(R.id.motor));
        assertEquals(R.drawable.friooff, icono(R.id.frio));
        // Pressing connect a second time while connected must not break the session, and the
        // command below must still go through.
        activity.findViewById(R.id.btnconectar).performClick();
        pulsar(R.id.onincu, "#ZA1200X#", () -> ShadowToast.showedToast("Comando enviado correctamente"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void enciendeYApagaCadaSalida() throws Exception {
        // The peer answers with characters 3 and 4 of the command, so "#ZA1200X#" gets the answer
        // "12", the state pair for the app to show.
        conectar("HELLO*13*23*33*43", l -> l.substring(3, 5));
        Object[][] casos = {
                {R.id.onincu, "12", R.id.lamp, R.drawable.luzon}, {R.id.offincu, "13", R.id.lamp, R.drawable.luzoff},
                {R.id.onhum, "22", R.id.dry, R.drawable.dryon}, {R.id.offhum, "23", R.id.dry, R.drawable.dryoff},
                {R.id.onmotor, "32", R.id.motor, R.drawable.motoron}, {R.id.offmotor, "33", R.id.motor, R.drawable.motoroff},
                {R.id.onfrio, "42", R.id.frio, R.drawable.frioon}, {R.id.offfrio, "43", R.id.frio, R.drawable.friooff}};
        for (Object[] c : casos) {
            // Each case sends "#ZA" plus its pair plus "00X#" and waits until the matching icon
            // shows the expected drawable.
            pulsar((int) c[0], "#ZA" + c[1] + "00X#", () -> icono((int) c[2]) == (int) c[3]);
        }
    }

    @Test
    public void enviaLosOnceAjustes() throws Exception {
        conectar("HELLO*13*23*33*43", l -> "AOK");
        int[][] campos = {{R.id.editiniciociclo, R.id.btndiainicio}, {R.id.editganancia, R.id.btnganacia},
                {R.id.edittempprimerosdias, R.id.btntempprimdias}, {R.id.edittempsegundosdias, R.id.btntempsegundosdias},
                {R.id.edithumprimeriosdias, R.id.btnhumprimerosdias}, {R.id.edithumsegundosdias, R.id.btnhumsegundosdias},
                {R.id.editcantprimerosdias, R.id.btncantprimdias}, {R.id.editcantsegundosdias, R.id.btncantsegundias},
                {R.id.edithorasvolteo, R.id.btnhorasvolteo}, {R.id.editsegundosmotor, R.id.btnsegundosmotor},
                {R.id.edithorastrabajo, R.id.btnhorastrabajo}};
        for (int i = 0; i < campos.length; i++) {
            ((EditText) activity.findViewById(campos[i][0])).setText("3" + i);
            // The i-th setting uses key i from "123456789AB" and value "3"+i; for example, i=10
            // sends "#ZEB310X#".
            pulsar(campos[i][1], "#ZE" + "123456789AB".charAt(i) + "3" + i + "X#",
                    () -> ShadowToast.showedToast("Comando enviado correctamente"));
        }
    }

    @Test
    public void leeMedicionesYReemplazaLasAnteriores() throws Exception {
        conectar("HELLO*13*23*33*43", l -> "Temperatura: 37.5*Humedad: 60");
        ((TextView) activity.findViewById(R.id.txtmediciones)).setText("vieja\r\n");
        pulsar(R.id.btnztemp, "#ZTEMPX#", () -> ShadowToast.showedToast("Comando enviado correctamente"));
        // The old text is replaced, and each '*'-separated field of the answer ends up on its own
        // line ending in \r\n.
        assertEquals("Temperatura: 37.5\r\nHumedad: 60\r\n", texto(R.id.txtmediciones));
    }

    @Test
    public void refrescaElEstado() throws Exception {
        conectar("HELLO*13*23*33*43", l -> "12*22*32*42");
        // The wait ends on the frio icon, and the other three icons are then checked as well.
        pulsar(R.id.btnrefrescar, "#ZESTAX#", () -> icono(R.id.frio) == R.drawable.frioon);
        assertEquals(R.drawable.luzon, icono(R.id.lamp));
        assertEquals(R.drawable.dryon, icono(R.id.dry));
        assertEquals(R.drawable.motoron, icono(R.id.motor));
    }

    @Test
    public void salirOAbandonarLaPantallaCierraLaConexion() throws Exception {
        conectar("HELLO*13*23*33*43", l -> "AOK");
        activity.findViewById(R.id.btnsalir).performClick();
        assertTrue(activity.isFinishing());
        // "EOF" proves that the app closed its socket after the exit button was pressed.
        assertEquals("EOF", recibidos.poll(10, TimeUnit.SECONDS));
        // The first listener is closed here because the second conectar overwrites incubadora.
        incubadora.close();
        conectar("HELLO*13*23*33*43", l -> "AOK");
        // Pausing the screen must also finish it and close the connection.
        controller.pause();
        assertTrue(activity.isFinishing());
        assertEquals("EOF", recibidos.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void sinIpOPuertoNoConecta() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.btnconectar).performClick();
        // With IP and port left empty, idling lets the warning toast be shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("Verifique la direccion IP o el Puerto"));
        assertEquals("Desconectado", texto(R.id.conectado));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sinIncubadoraTerminaLaSesion() throws Exception {
        // Binding and then closing a socket yields a port that most likely has no listener, so the
        // connection is refused.
        ServerSocket libre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        libre.close();
        abrirYConectar(libre.getLocalPort());
        esperar(activity::isFinishing);
        assertTrue(ShadowToast.showedToast("No se pudo establecer la conexion"));
        // 70000 lies outside the 0–65535 port range, and it must end the session with the same
        // toast.
        abrirYConectar(70000);
        esperar(activity::isFinishing);
        assertTrue(ShadowToast.showedToast("No se pudo establecer la conexion"));
    }

    @Test
    public void respuestaDesconocidaTerminaLaSesion() throws Exception {
        conectar("HELLO*13*23*33*43", l -> "ERROR");
        // "#ZE1X#" carries an empty value; the peer's "ERROR" answer must make the activity
        // finish.
        pulsar(R.id.btndiainicio, "#ZE1X#", activity::isFinishing);
        assertTrue(ShadowToast.showedToast("Error de respuesta"));
    }
}
