/*
 * Stand-in for the incubator device, so that the app's jobs can run on this machine. It is not the
 * device's firmware: it keeps four outputs and the temperature and humidity set points in memory
 * and speaks the app's one-line protocol on loopback, one connection at a time.
 *
 * Start: java stubs/Incubadora.java PORT   (then in the app: IP 127.0.0.1, Puerto PORT)
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Incubadora {
    /** State digit of outputs 1 lamp, 2 humidifier, 3 turner motor, 4 cooling: 2 on, 3 off. */
    static final char[] salidas = {'3', '3', '3', '3'};
    static String temperatura = "37.7";
    static String humedad = "55";

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
            System.out.println("Incubadora en 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    out.println("HELLO*" + estado());
                    for (String linea; (linea = in.readLine()) != null; ) {
                        String respuesta = responder(linea.trim());
                        System.out.println(linea + " -> " + respuesta);
                        out.println(respuesta);
                    }
                } catch (Exception e) {
                    System.out.println("Conexion terminada: " + e);
                }
            }
        }
    }

    static String estado() {
        return "1" + salidas[0] + "*2" + salidas[1] + "*3" + salidas[2] + "*4" + salidas[3];
    }

    static String responder(String linea) {
        if (linea.equals("#ZESTAX#")) {
            return estado();
        }
        if (linea.equals("#ZTEMPX#")) {
            return "Temperatura: " + temperatura + " C*Humedad: " + humedad + " %";
        }
        if (linea.matches("#ZA[1-4][23]00X#")) {
            salidas[linea.charAt(3) - '1'] = linea.charAt(4);
            return linea.substring(3, 5);
        }
        if (linea.matches("#ZE[1-9AB].*X#")) {
            char clave = linea.charAt(3);
            String valor = linea.substring(4, linea.length() - 2);
            try {
                Double.parseDouble(valor);
            } catch (NumberFormatException e) {
                return "ERROR valor";
            }
            if (clave == '3' || clave == '4') {
                temperatura = valor;
            } else if (clave == '5' || clave == '6') {
                humedad = valor;
            }
            return "AOK";
        }
        return "ERROR comando";
    }
}
