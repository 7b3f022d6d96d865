/*
 * Drives a remote device over a single TCP text connection from one Android screen. The connect
 * button starts SocketThread. SocketThread opens the socket from the IP and port fields and starts
 * a DatosThread to read the first line. Each command button rebuilds the shared comandos buffer as
 * a "#Z...X#" string and calls escribirSocket; when procesado allows it, escribirSocket hands the
 * command to a new DatosThread, which writes one line and blocks for one reply. The reply is
 * parsed on the UI thread, which updates the indicator images, the measurement text and the status
 * label, then either reopens the gate or ends the session through terminarSesion, which also
 * finishes the activity.
 */
package com.elsalor.electronica.manger;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * State is kept in fields shared by the UI thread and the worker threads; SocketThread sets the
 * socket, its reader and its writer, and DatosThread and terminarSesion read them.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Writer over the socket output, created by SocketThread after connect; DatosThread writes
     * each command through it as one line.
     */
    private PrintWriter salidaDatos;
    /**
     * Line reader over the socket input; each DatosThread run takes exactly one line from it, so a
     * reply must fit on one line.
     */
    private BufferedReader entradaDatos;
    OutputStream output;
    /**
     * Stays null until SocketThread runs; DatosThread and terminarSesion test it for null, so
     * nothing is sent or closed before a connect attempt.
     */
    Socket sock = null;
    /**
     * Shared command buffer: each click clears and rebuilds it on the UI thread, then escribirSocket
     * copies it into comandoPendiente, which DatosThread sends on a background thread.
     */
    private StringBuilder comandos = null;
    /**
     * Hand-off slot: escribirSocket writes it on the UI thread, and DatosThread sends and clears
     * it; null means the next run only reads.
     */
    private String comandoPendiente = null;
    /**
     * Holds the last reply line; it is filled on the worker thread and parsed on the UI thread
     * through runOnUiThread.
     */
    private StringBuilder respuestaparcial = null;
    private SocketThread abrirsocket = new SocketThread();
    /**
     * A single Thread object is used for the connection; start() may be called on it only once per
     * activity instance, so the connect button starts it only while it is new.
     */
    private Thread hiloConexion = new Thread(abrirsocket);
    /**
     * Tokenizer state for the reply parse; both are used only inside the UI-thread runnable of
     * DatosThread.
     */
    String comando;
    StringTokenizer st;
    int cuentaComandos;
    /**
     * Starts true and is cleared only by a failed connect or stream setup; the UI runnable of
     * SocketThread reads it once to decide whether to end the session.
     */
    private boolean conexionExitosa = true;
    /**
     * Cleared when reading a reply throws, which includes the 9000 ms read timeout set in
     * SocketThread; nothing sets it back, and its false branch ends the session.
     */
    private boolean flagRespSocket = true;
    /**
     * Gate for one command in flight: escribirSocket sends only while this is true and clears it
     * on the UI thread as it hands the command on, and only a recognised reply sets it again.
     * Clicks made while it is false are dropped without notice.
     */
    private boolean procesado = false;
    /**
     * Marks that the reply in flight answers #ZTEMPX#; that reply clears the measurement text
     * before its tokens are appended, and it reopens procesado even without AOK or a state code.
     */
    private boolean ztempe = false;
    /**
     * Command buttons: conectar connects, salir ends the session, and every other button sends one
     * fixed or field-built command.
     */
    Button conectar, diaInicio, ganacia, tempPrimerosDias, tempSegundosDias, humPrimerosDias,
            humSegundosDias, diasPrimeraEtapa, diasSegundaEtapa, horasVolteo, segundosMotor,
            horasdetrabajo, salir, ztemp, refrescar;
    /**
     * The on/off images act as command buttons; lampara, humedad, frio and motor only show the
     * state the device reports.
     */
    ImageView onIncu, offIncu, onHumedad, offHumedad, onFrio, offFrio, onMotor, offMotor, lampara,
            humedad, frio, motor;
    TextView conectStatus, mediciones;
    /**
     * Input fields: ip and puerto feed SocketThread, and each other field supplies the value of
     * one #ZE command.
     */
    EditText ip, puerto, inicio, gain, tempprim, tempsegun, humprim, humsegun, diasprim, diasegun,
            horasVol, segunMotor, horastrabajo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // requireNonNull makes a missing action bar fail here with a NullPointerException instead
        // of on the next line.
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.iconoapp2);
        // Views must be bound before the listeners below are attached; this call also creates the
        // two StringBuilders that the click handlers and DatosThread use.
        inicializoVariables();
        conectar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empty fields are rejected here; a port that is not a number is caught in
                // SocketThread.
                if (ip.getText().toString().equals("") || puerto.getText().toString().equals("")) {
                    advertencia("Verifique la direccion IP o el Puerto");
                } else if (hiloConexion.getState() == Thread.State.NEW) {
                    // The connect runs off the UI thread because Android forbids network calls on
                    // it, and connect can block for up to 5000 ms.
                    hiloConexion.setPriority(Thread.MIN_PRIORITY);
                    hiloConexion.start();
                }
            }
        });
        refrescar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // #ZESTAX# asks for the current state; its reply goes through the same parse as
                // any other, so state codes update the images and the rest is appended to the
                // measurement text.
                comandos.delete(0, comandos.length());
                comandos.append("#ZESTAX#");
                escribirSocket();
            }
        });
        ztemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZTEMPX#");
                // Set only when the command is sent, so a dropped click leaves no stale flag.
                if (procesado) {
                    ztempe = true;
                }
                escribirSocket();
            }
        });
        onIncu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two digits after ZA, here 12, match the state token DatosThread looks for,
                // so the lamp image changes when the reply carries 12; the same pairing holds for
                // 13, 22, 23, 42, 43, 32 and 33 below.
                comandos.delete(0, comandos.length());
                comandos.append("#ZA1200X#");
                escribirSocket();
            }
        });
        offIncu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZA1300X#");
                escribirSocket();
            }
        });
        onHumedad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZA2200X#");
                escribirSocket();
            }
        });
        offHumedad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZA2300X#");
                escribirSocket();
            }
        });
        onFrio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZA4200X#");
                escribirSocket();
            }
        });
        offFrio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZA4300X#");
                escribirSocket();
            }
        });
        onMotor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZA3200X#");
                escribirSocket();
            }
        });
        offMotor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZA3300X#");
                escribirSocket();
            }
        });
        diaInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                // The field text is inserted as typed between the prefix and X#, with no check: a
                // value of 5 gives #ZE15X#, and an empty field gives #ZE1X#.
                comandos.append("#ZE1").append(inicio.getText().toString()).append("X#");
                escribirSocket();
            }
        });
        ganacia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                // If a setter reply is not AOK and holds no state code, procesado stays false, and
                // the parse in DatosThread ends the session.
                comandos.append("#ZE2").append(gain.getText().toString()).append("X#");
                escribirSocket();
            }
        });
        tempPrimerosDias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZE3").append(tempprim.getText().toString()).append("X#");
                escribirSocket();
            }
        });
        tempSegundosDias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZE4").append(tempsegun.getText().toString()).append("X#");
                escribirSocket();
            }
        });
        humPrimerosDias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZE5").append(humprim.getText().toString()).append("X#");
                escribirSocket();
            }
        });
        humSegundosDias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZE6").append(humsegun.getText().toString()).append("X#");
                escribirSocket();
            }
        });
        diasPrimeraEtapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZE7").append(diasprim.getText().toString()).append("X#");
                escribirSocket();
            }
        });
        diasSegundaEtapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZE8").append(diasegun.getText().toString()).append("X#");
                escribirSocket();
            }
        });
        horasVolteo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZE9").append(horasVol.getText().toString()).append("X#");
                escribirSocket();
            }
        });
        segundosMotor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                // After #ZE9 the parameter code continues with letters, so this one is A and the
                // next one is B.
                comandos.append("#ZEA").append(segunMotor.getText().toString()).append("X#");
                escribirSocket();
            }
        });
        horasdetrabajo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                comandos.delete(0, comandos.length());
                comandos.append("#ZEB").append(horastrabajo.getText().toString()).append("X#");
                escribirSocket();
            }
        });
        salir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the connection and finishes the activity; this screen offers no way back
                // to the connect step.
                terminarSesion();
            }
        });
    }

    /**
     * Binds every view by id; findViewById returns null for an id missing from activity_main, and
     * the first listener call on that view then throws.
     */
    private void inicializoVariables() {
        onIncu = findViewById(R.id.onincu);
        offIncu = findViewById(R.id.offincu);
        onHumedad = findViewById(R.id.onhum);
        offHumedad = findViewById(R.id.offhum);
        onFrio = findViewById(R.id.onfrio);
        offFrio = findViewById(R.id.offfrio);
        onMotor = findViewById(R.id.onmotor);
        offMotor = findViewById(R.id.offmotor);
        lampara = findViewById(R.id.lamp);
        humedad = findViewById(R.id.dry);
        frio = findViewById(R.id.frio);
        motor = findViewById(R.id.motor);
        conectar = findViewById(R.id.btnconectar);
        diaInicio = findViewById(R.id.btndiainicio);
        ganacia = findViewById(R.id.btnganacia);
        tempPrimerosDias = findViewById(R.id.btntempprimdias);
        tempSegundosDias = findViewById(R.id.btntempsegundosdias);
        humPrimerosDias = findViewById(R.id.btnhumprimerosdias);
        humSegundosDias = findViewById(R.id.btnhumsegundosdias);
        diasPrimeraEtapa = findViewById(R.id.btncantprimdias);
        diasSegundaEtapa = findViewById(R.id.btncantsegundias);
        horasVolteo = findViewById(R.id.btnhorasvolteo);
        segundosMotor = findViewById(R.id.btnsegundosmotor);
        horasdetrabajo = findViewById(R.id.btnhorastrabajo);
        salir = findViewById(R.id.btnsalir);
        ztemp = findViewById(R.id.btnztemp);
        refrescar = findViewById(R.id.btnrefrescar);
        conectStatus = findViewById(R.id.conectado);
        mediciones = findViewById(R.id.txtmediciones);
        ip = findViewById(R.id.editip);
        puerto = findViewById(R.id.editpuerto);
        inicio = findViewById(R.id.editiniciociclo);
        gain = findViewById(R.id.editganancia);
        tempprim = findViewById(R.id.edittempprimerosdias);
        tempsegun = findViewById(R.id.edittempsegundosdias);
        humprim = findViewById(R.id.edithumprimeriosdias);
        humsegun = findViewById(R.id.edithumsegundosdias);
        diasprim = findViewById(R.id.editcantprimerosdias);
        diasegun = findViewById(R.id.editcantsegundosdias);
        horasVol = findViewById(R.id.edithorasvolteo);
        segunMotor = findViewById(R.id.editsegundosmotor);
        horastrabajo = findViewById(R.id.edithorastrabajo);
        // Both buffers are cleared and refilled in place for every command and reply rather than
        // reallocated.
        comandos = new StringBuilder();
        respuestaparcial = new StringBuilder();
    }

    /**
     * Only a true value changes the label; false leaves the text as it was.
     */
    private void cambiaTexto(boolean conexion) {
        if (conexion) {
            conectStatus.setTextColor(getResources().getColor(R.color.verdeclaro));
            conectStatus.setText(R.string.conec);
        }
    }

    /**
     * Shown while a command is in flight; enlinea restores the connected look once a reply reopens
     * procesado.
     */
    private void enviando() {
        conectStatus.setTextColor(Color.MAGENTA);
        conectStatus.setText(R.string.envi);
    }

    private void enlinea() {
        conectStatus.setTextColor(getResources().getColor(R.color.verdeclaro));
        conectStatus.setText(R.string.conec);
    }

    /**
     * Short toast used for every user message; the two-line error pairs appear as two toasts, one
     * after the other.
     */
    private void advertencia(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the UI thread. procesado is cleared before the worker starts, so a second click that
     * arrives before the reply is ignored; the command text is copied out of comandos because the
     * next click may rebuild that buffer.
     */
    public void escribirSocket() {
        if (procesado) {
            enviando();
            comandoPendiente = comandos.toString();
            procesado = false;
            new Thread(new DatosThread()).start();
        }
    }

    /**
     * Sends the pending command if there is one, then blocks for exactly one reply line and hands
     * that line to the UI thread. SocketThread also starts it right after connecting, with no
     * command pending, so the device's greeting gets read.
     */
    class DatosThread implements Runnable {
        @Override
        public void run() {
            // sock is null only before SocketThread has run; in that case the run does nothing and
            // procesado stays false.
            if (sock != null) {
                if (comandoPendiente != null) {
                    // PrintWriter does not throw when a write fails, so a failed send is not
                    // reported here, and only the read below decides the outcome.
                    salidaDatos.println(comandoPendiente);
                    salidaDatos.flush();
                    // Cleared so that a later run does not send the same command again.
                    comandoPendiente = null;
                }
                respuestaparcial.delete(0, respuestaparcial.length());
                try {
                    // Blocks for up to the 9000 ms read timeout; at end of stream readLine returns
                    // null, and append adds the text null, which then parses as an unknown token.
                    respuestaparcial.append(entradaDatos.readLine());
                } catch (IOException e) {
                    flagRespSocket = false;
                }
                // Views and the shared flags are touched only on the UI thread, after the read has
                // finished.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (flagRespSocket) {
                            // The whole line must be exactly AOK; AOK inside a longer line is
                            // handled as a token below.
                            if (respuestaparcial.toString().equals("AOK")) {
                                advertencia("Comando enviado correctamente");
                                procesado = true;
                                enlinea();
                            } else {
                                // A #ZTEMPX# reply is accepted in whatever form it comes, and the
                                // old measurement text is cleared so that the tokens parsed next
                                // replace it.
                                if (ztempe) {
                                    advertencia("Comando enviado correctamente");
                                    procesado = true;
                                    ztempe = false;
                                    enlinea();
                                    mediciones.setText("");
                                }
                                // The response is a list of '*'-separated tokens: state codes or measurement lines
                                st = new StringTokenizer(respuestaparcial.toString(), "*");
                                while (st.hasMoreTokens()) {
                                    comando = st.nextToken();
                                    switch (comando) {
                                        // Greeting token read by the first DatosThread; it sets
                                        // the label to connected but does not itself reopen
                                        // procesado.
                                        case "HELLO":
                                            cambiaTexto(estadoSocket());
                                            advertencia("Conectado a la Incubadora");
                                            cuentaComandos = 0;
                                            break;
                                        case "12": //on lampara
                                            lampara.setImageResource(R.drawable.luzon);
                                            procesado = true;
                                            enlinea();
                                            break;
                                        case "13": //off lampara
                                            lampara.setImageResource(R.drawable.luzoff);
                                            procesado = true;
                                            enlinea();
                                            break;
                                        case "22": //on humedad
                                            humedad.setImageResource(R.drawable.dryon);
                                            procesado = true;
                                            enlinea();
                                            break;
                                        case "23": //off humedad
                                            humedad.setImageResource(R.drawable.dryoff);
                                            procesado = true;
                                            enlinea();
                                            break;
                                        case "32": //on motor
                                            motor.setImageResource(R.drawable.motoron);
                                            procesado = true;
                                            enlinea();
                                            break;
                                        case "33": //off motor
                                            motor.setImageResource(R.drawable.motoroff);
                                            procesado = true;
                                            enlinea();
                                            break;
                                        case "42": //on frio
                                            frio.setImageResource(R.drawable.frioon);
                                            procesado = true;
                                            enlinea();
                                            break;
                                        case "43": //off frio
                                            frio.setImageResource(R.drawable.friooff);
                                            procesado = true;
                                            enlinea();
                                            break;
                                        default:
                                            // Any other token, such as a measurement, is appended
                                            // as its own line; the text keeps growing until a
                                            // #ZTEMPX# reply clears it.
                                            mediciones.append(comando + "\r\n");
                                            break;
                                    }
                                }
                            }
                            // Reached after the parse: a reply that was not AOK, did not answer
                            // #ZTEMPX# and held none of the eight state codes leaves procesado
                            // false, and the session ends here.
                            if (!procesado) {
                                advertencia("Error de respuesta");
                                advertencia("Vuelva a conectarse");
                                procesado = true;
                                enlinea();
                                terminarSesion();
                            }
                        } else {
                            // The read threw, for example on the 9000 ms read timeout or a reset
                            // connection, so the session ends the same way.
                            advertencia("Error de respuesta");
                            advertencia("Vuelva a conectarse");
                            procesado = true;
                            enlinea();
                            terminarSesion();
                        }
                    }
                });
            }
        }
    }

    /**
     * Socket.isConnected stays true after close once a connection was made, so this reports that
     * the connect succeeded, not that the link is still open; sock must be non-null here.
     */
    public boolean estadoSocket() {
        return sock.isConnected();
    }

    /**
     * Closing the socket also closes its streams, so the reader and writer close calls after it
     * only release their wrappers.
     */
    private void terminarSesion() {
        if (sock != null) {
            try {
                if (sock.isConnected()) {
                    sock.close();
                    entradaDatos.close();
                    salidaDatos.close();
                } else {
                    sock.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // finish runs even when sock is null, so every path through here, errors included, leaves
        // the screen instead of returning to the connect step.
        this.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen, even briefly, closes the connection and finishes the activity, so a
        // new session needs a new activity instance.
        terminarSesion();
    }

    /**
     * Opens the connection from the IP and port fields. On success it starts the first
     * DatosThread. It reports failure through conexionExitosa.
     */
    class SocketThread implements Runnable {
        @Override
        public void run() {
            // The fields are read when the thread runs, so the values present at the time of the
            // click are used.
            String myIP = ip.getText().toString();
            // If parsing fails or the number is no port, the port is 0 and connect then fails,
            // which sets conexionExitosa to false.
            int myPort = 0;
            try {
                myPort = Integer.parseInt(puerto.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535, so
            // such values are turned into 0 as well.
            if (myPort < 0 || myPort > 65535) {
                myPort = 0;
            }
            // Constructing the address resolves a host name here on the worker thread; a name that
            // cannot be resolved leaves the address unresolved, and connect then fails.
            InetSocketAddress socketAddress = new InetSocketAddress(myIP, myPort);
            // Assigned before connect so that terminarSesion can close it even when the connect
            // fails.
            sock = new Socket();
            try {
                // The 9000 ms timeout applies to each readLine in DatosThread, not to connect,
                // which gets its own 5000 ms limit below.
                sock.setSoTimeout(9000);
            } catch (SocketException e) {
                advertencia("Tiempo de conexion agotado");
                e.printStackTrace();
            }
            try {
                sock.connect(socketAddress, 5000);
            } catch (IOException e) {
                e.printStackTrace();
                conexionExitosa = false;
            }
            // After a failed connect this is false, and no reader, writer or DatosThread is
            // created.
            if (sock.isConnected()) {
                try {
                    entradaDatos = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    output = sock.getOutputStream();
                    salidaDatos = new PrintWriter(output);
                    // This first run has no command pending, so it only reads the device's first
                    // line; procesado stays false until a reply sets it.
                    new Thread(new DatosThread()).start();
                } catch (IOException e) {
                    e.printStackTrace();
                    conexionExitosa = false;
                }
            }
            // On success nothing visible happens here; the label changes when the greeting is
            // parsed.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!conexionExitosa) {
                        advertencia("No se pudo establecer la conexion");
                        advertencia("Intente nuevamente");
                        terminarSesion();
                    }
                }
            });
        }
    }
}
