/*
 * Stands in for the clinic's server, which can't be had here. It answers the calls that the app
 * makes (POST serverUrl/name with a JSON body) from its own data: the catalogue, the promotions
 * and one sample client from clinic-data.json, and, in memory while it runs, clients, sessions,
 * push tokens and appointments. It listens on 127.0.0.1 on the port it is given (0 for a free one).
 */
package clinic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClinicServer {

    static final String[] PERFIL = {"id", "nombre", "telefono", "direccion", "ciudad"};
    static final String[] ALTA = {"nombre", "email", "password", "telefono", "direccion", "ciudad"};
    static final String[] CITA = {"contact_id", "issue_date", "start_hour", "finish_hour", "product_id", "price",
            "agency_id", "professional_id"};

    public final JSONObject datos;
    final List<JSONObject> clientes = new ArrayList<>();
    /** Session id to its expiry, "yyyy-MM-dd HH:mm:ss". */
    public final Map<String, String> sesiones = new HashMap<>();
    /** Client id to the last push token uploaded for it. */
    public final Map<String, String> tokens = new HashMap<>();
    /** Stored appointments: the fields of add_appointment, plus id and status. */
    public final List<JSONObject> citas = new ArrayList<>();
    final HttpServer http;

    public ClinicServer(int port) throws IOException, JSONException {
        try (InputStream in = ClinicServer.class.getResourceAsStream("clinic-data.json")) {
            datos = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray muestra = datos.getJSONArray("clientes");
        for (int i = 0; i < muestra.length(); i++) {
            clientes.add(muestra.getJSONObject(i));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        ClinicServer server = new ClinicServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Clinic server stand-in listening at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        int status = 200;
        String answer;
        try {
            answer = answer(name, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            if (answer == null) {
                status = 404;
                answer = error("No such call: " + name);
            }
        } catch (JSONException e) {
            status = 400;
            answer = error(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                answer.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer to one call, or null for a name that the server doesn't know. */
    public synchronized String answer(String name, JSONObject in) throws JSONException {
        switch (name) {
            case "login_app": {
                String id = UUID.randomUUID().toString();
                String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new Date(System.currentTimeMillis() + 6 * 3600 * 1000L));
                sesiones.put(id, expire);
                return new JSONObject().put("id", id).put("expire", expire).toString();
            }
            case "login_local": {
                JSONObject cliente = clientePorEmail(in.optString("email"));
                if (cliente == null || !cliente.getString("password").equals(in.optString("password"))) {
                    return "nop";
                }
                return perfil(cliente);
            }
            case "add_client": {
                JSONObject cliente = new JSONObject();
                for (String campo : ALTA) {
                    if (in.optString(campo).isEmpty()) {
                        return error("Falta el campo " + campo);
                    }
                    cliente.put(campo, in.getString(campo));
                }
                if (clientePorEmail(cliente.getString("email")) != null) {
                    return error("El email ya está registrado");
                }
                cliente.put("id", clientes.isEmpty() ? 1 : clientes.get(clientes.size() - 1).getInt("id") + 1);
                clientes.add(cliente);
                return perfil(cliente);
            }
            case "upload_token":
                tokens.put(in.getString("cliente_id"), in.getString("token"));
                return ok();
            case "update_client_data":
                return new JSONObject().put("profesionales", datos.get("profesionales"))
                        .put("servicios", datos.get("servicios")).put("sucursales", datos.get("sucursales")).toString();
            case "promos":
                return new JSONObject().put("data", datos.get("promos")).toString();
            case "appointments":
                return citasDonde("professional_id", in.getString("professional_id"), in.getString("date"));
            case "agenda":
                return citasDonde("contact_id", in.getString("contact_id"), null);
            case "add_appointment": {
                JSONObject cita = new JSONObject();
                for (String campo : CITA) {
                    cita.put(campo, in.get(campo).toString());
                }
                cita.put("start_hour", conSegundos(cita.getString("start_hour")));
                cita.put("finish_hour", conSegundos(cita.getString("finish_hour")));
                for (JSONObject otra : citas) {
                    if (otra.getString("professional_id").equals(cita.getString("professional_id"))
                            && otra.getString("issue_date").equals(cita.getString("issue_date"))
                            && !otra.getString("status").equals("cancelled")
                            && cita.getString("start_hour").compareTo(otra.getString("finish_hour")) < 0
                            && otra.getString("start_hour").compareTo(cita.getString("finish_hour")) < 0) {
                        return new JSONObject().put("accion", "validacion")
                                .put("mensaje", "El horario se superpone con otra cita de " + nombreProfesional(cita.getString("professional_id"))).toString();
                    }
                }
                cita.put("id", String.valueOf(citas.size() + 1)).put("status", "pending");
                citas.add(cita);
                return new JSONObject().put("accion", "creado").put("id", cita.getString("id")).toString();
            }
            case "cancel_appointment":
                return cambiarEstado(in.getString("appointment_id"), "cancelled");
            case "confirm_appointment":
                return cambiarEstado(in.getString("appointment_id"), "confirmed");
            default:
                return null;
        }
    }

    JSONObject clientePorEmail(String email) throws JSONException {
        for (JSONObject cliente : clientes) {
            if (cliente.getString("email").equalsIgnoreCase(email)) {
                return cliente;
            }
        }
        return null;
    }

    static String perfil(JSONObject cliente) throws JSONException {
        JSONObject perfil = new JSONObject();
        for (String campo : PERFIL) {
            perfil.put(campo, cliente.get(campo));
        }
        return perfil.toString();
    }

    String cambiarEstado(String id, String estado) throws JSONException {
        for (JSONObject cita : citas) {
            if (cita.getString("id").equals(id)) {
                cita.put("status", estado);
                return ok();
            }
        }
        return error("No existe la cita " + id);
    }

    /** Stored appointments whose field equals value (and on that day, unless day is null), as the app reads them. */
    String citasDonde(String campo, String valor, String dia) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject cita : citas) {
            if (!cita.getString(campo).equals(valor) || (dia != null && !cita.getString("issue_date").equals(dia))) {
                continue;
            }
            JSONObject tratamiento = new JSONObject();
            for (String k : new String[]{"id", "status", "issue_date", "start_hour", "finish_hour", "agency_id"}) {
                tratamiento.put(k, cita.get(k));
            }
            String profesionalId = cita.getString("professional_id");
            JSONObject pausa = datos.getJSONObject("pausas").optJSONObject(profesionalId);
            data.put(new JSONObject()
                    .put("AppointmentsTreatment", tratamiento)
                    .put("Professional", new JSONObject().put("id", profesionalId)
                            .put("lunch_hour", pausa == null ? "" : pausa.getString("lunch_hour"))
                            .put("evening_meal", pausa == null ? "" : pausa.getString("evening_meal")))
                    .put("Product", new JSONObject().put("id", cita.getString("product_id"))
                            .put("name", buscar("servicios", "id", cita.getString("product_id")).getString("nombre")))
                    .put("Contact", new JSONObject().put("name", nombreProfesional(profesionalId)))
                    .put("Agency", new JSONObject().put("name", buscar("sucursales", "agency_id", cita.getString("agency_id")).getString("title"))));
        }
        return new JSONObject().put("data", data).toString();
    }

    String nombreProfesional(String id) throws JSONException {
        return buscar("profesionales", "profesional_id", id).getString("nombre");
    }

    /** The first catalogue row of the table whose field, as text, equals value; an empty object if none. */
    JSONObject buscar(String tabla, String campo, String valor) throws JSONException {
        JSONArray filas = datos.getJSONArray(tabla);
        for (int i = 0; i < filas.length(); i++) {
            if (filas.getJSONObject(i).get(campo).toString().equals(valor)) {
                return filas.getJSONObject(i);
            }
        }
        return new JSONObject().put("nombre", "").put("title", "");
    }

    static String conSegundos(String hora) {
        return hora.length() == 5 ? hora + ":00" : hora;
    }

    static String ok() {
        return "{\"estado\":\"ok\"}";
    }

    static String error(String mensaje) {
        try {
            return new JSONObject().put("error", mensaje).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
