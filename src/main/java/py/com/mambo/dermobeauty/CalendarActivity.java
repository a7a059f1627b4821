/*
 * Lets a client pick a day and a half-hour slot for one professional and service, checks the slot
 * on the device, and books it through the server. onCreate reads the professional and service ids
 * from the intent, looks up the agency in the local database and seeds the shared sendJson request
 * body. Each day change puts the date into that body and runs getDataTask with "appointments",
 * whose reply fills dataJson and the slot list. A slot tap checks availability, the current time,
 * breaks via chocaConalmuerzoMerienda and the day's appointments, then on confirmation adds the
 * booking fields to sendJson and runs getDataTask with "add_appointment". sendJson is only ever
 * added to, so each request also carries every key set before it.
 */
package py.com.mambo.dermobeauty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import py.com.mambo.dermobeauty.system.CtxSingleton;

public class CalendarActivity extends AppCompatActivity {
    CalendarView calendarView;
    ListView horariosListView;
    Ctx ctx;
    /**
     * Day currently shown. It starts as the current moment from onCreate and becomes local
     * midnight of each accepted calendar pick. Slot taps format it as the booking date and compare
     * it with today.
     */
    Date dateHolder;
    SimpleDateFormat dateFormatApi;
    DateTimeFormatter dateFormatter;
    DateTimeFormatter hourFormatter;
    String profesional_id;
    String tipo_id;
    /**
     * Agency id from the sucursales join; a Sunday pick is accepted only when it equals "20".
     */
    String agencyId;
    /**
     * Request body for every getDataTask call. onCreate adds agency_id and professional_id,
     * getHorariosList adds date, and the confirm button adds the booking fields.
     */
    JSONObject sendJson;
    /**
     * Appointments of the shown day from the last parsed "appointments" reply, null until one
     * arrives. The tap handler's overlap loop and chocaConalmuerzoMerienda both read it.
     */
    JSONArray dataJson;


    private ProgressBar progressBar;
    Button toggleCalendarioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        progressBar = findViewById(R.id.progressBarCalendar);
        horariosListView = findViewById(R.id.horariosListView);

        progressBar.setVisibility(View.GONE);

        sendJson = new JSONObject();
        ctx = CtxSingleton.getInstance().ctx;

        profesional_id = getIntent().getStringExtra("profesional_id");
        tipo_id = getIntent().getStringExtra("tipo_id");

        dateFormatApi = new SimpleDateFormat("yyyy-MM-dd");
        dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        hourFormatter  = DateTimeFormat.forPattern("HH:mm:ss");

        horariosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                final String horaStatus = view.getTag().toString();//si es "no" quiere decir que no se puede pedir turno
                // Slot labels are HH:mm, so ":00" is appended to match hourFormatter; "09:30"
                // becomes "09:30:00".
                final String hora = ((TextView) view.findViewById(R.id.horaTextView)).getText().toString() + ":00";
                // Round-trips dateHolder through yyyy-MM-dd to get a Joda DateTime at the start of
                // that day, used only to print the confirmation date.
                DateTime dateTimeSelected = dateFormatter.parseDateTime(dateFormatApi.format(dateHolder));
                LocalTime timeCurrently = new LocalTime();
                LocalTime timeSelected = hourFormatter.parseLocalTime(hora);
                SimpleDateFormat todayApi = new SimpleDateFormat("yyyyMMdd");
                // Compares only the yyyyMMdd text, so the time part of dateHolder does not matter.
                boolean isToday = todayApi.format(new Date()).equals(todayApi.format(dateHolder));
                boolean time_valid = true;
                if(isToday){//si es hoy, que checkee la hora, si no tira error
                    // A slot passes only if it is not earlier than the current time of day; at
                    // 10:15 the 10:00 slot is refused and 10:30 passes.
                    time_valid = !timeCurrently.isAfter(timeSelected);
                }

                if("no".equals(horaStatus) || !time_valid) {
                    AlertDialog dialog = new AlertDialog.Builder(CalendarActivity.this).create();
                    dialog.setTitle("Validación");
                    dialog.setMessage("Horario no disponible");
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }

                // The service row supplies the duration in minutes (tiempo), plus id, precio, tipo
                // and nombre for the request and the confirmation text. A non-numeric tipo_id
                // makes Long.parseLong throw.
                Map<String, String> visitReasonService = ctx.queryMap("select * from servicios where id="+Long.parseLong(tipo_id.trim()));
                // Parsing time-only text puts fromTime, toTime and every appointment time below on
                // the same base date, so isBefore compares time of day. 09:30:00 with tiempo 45
                // gives toTime 10:15.
                DateTime fromTime = hourFormatter.parseDateTime(hora);
                DateTime toTime = fromTime.plusMinutes(Integer.parseInt(visitReasonService.get("tiempo")));
                if(chocaConalmuerzoMerienda(fromTime, toTime)){
                    AlertDialog dialog = new AlertDialog.Builder(CalendarActivity.this).create();
                    dialog.setTitle("No disponible");
                    dialog.setMessage("El servicio seleccionado requiere mas tiempo disponible, favor elegir otro horario");
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }

                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("HH:mm:ss");
                // Flags a non-cancelled appointment whose start lies strictly after the chosen
                // start and before toTime. For 09:30–10:15, one starting at 10:00 blocks the slot.
                // One starting exactly at 09:30 is not caught by this test. A JSONException on an
                // entry skips only that entry.
                for(int i = 0; i < dataJson.length(); i++) {
                    try {
                        Log.d("este", dataJson.getJSONObject(i).toString());
                        JSONObject appointmentJson = dataJson.getJSONObject(i).getJSONObject("AppointmentsTreatment");
                        if(!appointmentJson.getString("status").equals("cancelled")){
                            DateTime fromTimeTable = dateTimeFormatter.parseDateTime(appointmentJson.get("start_hour").toString());
                            DateTime toTimeTable = dateTimeFormatter.parseDateTime(appointmentJson.get("finish_hour").toString());

                            boolean isBeforetoTimeSelected = fromTimeTable.isBefore(toTime);
                            boolean isBeforetoTimeTable = fromTime.isBefore(fromTimeTable);

                            if (isBeforetoTimeSelected && isBeforetoTimeTable) {
                                AlertDialog dialog = new AlertDialog.Builder(CalendarActivity.this).create();
                                dialog.setTitle("No disponible");
                                dialog.setMessage("El servicio seleccionado requiere mas tiempo disponible, favor elegir otro horario");
                                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Locale es = new Locale("es","ES");
                DateTimeZone timeZone = DateTimeZone.forID("America/Asuncion");
                // The confirmation date is printed with Spanish day names in the Asuncion time
                // zone.
                DateTimeFormatter templateFormat = DateTimeFormat.forPattern("EEEE dd-MM-yyyy").withLocale(es).withZone(timeZone);

                String strFecha = templateFormat.print(dateTimeSelected);

                String serviceName = visitReasonService.get("tipo") + " - " + visitReasonService.get("nombre");
                String message="Desea confirmar " + serviceName + " para el " + strFecha + " a las " + hora;
                AlertDialog dialog = new AlertDialog.Builder(CalendarActivity.this).create();
                dialog.setTitle("Confirmación");
                dialog.setMessage(message);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // contact_id is the stored cliente_id, or an empty string when none is
                            // stored. agency_id, professional_id and date from earlier calls are
                            // still in sendJson and go with this request.
                            sendJson.put("contact_id", ctx.preferences.getString("cliente_id", ""));
                            sendJson.put("issue_date", dateFormatApi.format(dateHolder));

                            DateTimeFormatter hourPrinter = DateTimeFormat.forPattern("HH:mm");
                            // Times go out as HH:mm without seconds, unlike the HH:mm:ss used to
                            // parse the appointment list. The reply is handled by the
                            // add_appointment branch of onPostExecute.
                            sendJson.put("start_hour", hourPrinter.print(fromTime) );
                            sendJson.put("finish_hour", hourPrinter.print(toTime) );
                            sendJson.put("product_id", visitReasonService.get("id") );
                            sendJson.put("price", visitReasonService.get("precio") );

                            new getDataTask().execute("add_appointment");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        Date today = new Date();
        dateHolder = today;


        // Finds the agency of this professional and service type through the branch join. Both id
        // extras must be numeric text, or Long.parseLong throws.
        Map<String, String> profesional = ctx.queryMap("select profesionales.profesional_id, sucursales.agency_id from profesionales\n" +
                "join sucursales on (sucursales.id=profesionales.sucursal_id)\n" +
                " where profesionales.profesional_id="+Long.parseLong(profesional_id.trim())+" and profesionales.tipo="+Long.parseLong(tipo_id.trim()));
        this.agencyId = profesional.get("agency_id");

        try {
            sendJson.put("agency_id", profesional.get("agency_id"));
            sendJson.put("professional_id", profesional.get("profesional_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Loads today's slots at once; the calendar listener repeats this for each accepted day.
        String dia = dateFormatApi.format(today);
        getHorariosList(dia);

        dateHolder = today;
        //calendario
        calendarView = findViewById(R.id.calendarView);
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // CalendarView months are zero-based, as GregorianCalendar's are, so the values
                // pass straight through; the result is local midnight.
                Calendar c = new GregorianCalendar(year, month, dayOfMonth);

                // Picking the day already shown does nothing. dateHolder starts with the current
                // time rather than midnight, so picking today on first open still reloads.
                if(c.getTime().compareTo(dateHolder) == 0) return;

                boolean sunday = c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
                // Sundays are refused unless agencyId is "20". setDate moves the calendar back to
                // the day still shown.
                if(sunday && !agencyId.equals("20")){
                    AlertDialog dialog = new AlertDialog.Builder(CalendarActivity.this).create();
                    dialog.setTitle("Validación");
                    dialog.setMessage("Favor elejir un dia de Lunes a Sábado");
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    calendarView.setDate(dateHolder.getTime());
                    return;
                }
                boolean isToday = DateUtils.isToday(c.getTimeInMillis());
                // today is the moment captured in onCreate. Any earlier day is refused, while
                // today's midnight, though also before that moment, is let through by isToday.
                if(today.after(c.getTime()) && !isToday){
                    AlertDialog dialog = new AlertDialog.Builder(CalendarActivity.this).create();
                    dialog.setTitle("Validación");
                    dialog.setMessage("Favor elegir una fecha futura");
                    dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                    calendarView.setDate(dateHolder.getTime());
                    return;
                }

                // dateHolder changes only after both checks pass, so a refused pick leaves the
                // list and dateHolder on the previous day.
                dateHolder = c.getTime();
                String dia = dateFormatApi.format(c.getTime());
                getHorariosList(dia);
            }
        });

        toggleCalendarioButton = findViewById(R.id.toggleCalendario);
    }

    /**
     * calendarGoBack and goBack make the same ctx.goBack call, as do calendarGoMenu and goMenu.
     */
    public void calendarGoBack(View view){
        ctx.goBack(view, this);
    }

    public void calendarGoMenu(View view){
        ctx.goMenu(view, this);
    }

    /**
     * Puts the day into sendJson and fetches its appointments. If the stored expire timestamp
     * (yyyy-MM-dd HH:mm:ss) is already past, it calls ctx.login() and posts the request 10000 ms
     * later with the progress bar showing. Otherwise the request is posted with no delay. A
     * missing or unparsable expire value is only logged and also means no delay.
     */
    private void getHorariosList(String dia){
        //validar la fecha
        try {
            sendJson.put("date", dia);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        int delay = 0;
        try {
            Date fechaExpire = formatter.parse(ctx.preferences.getString("expire", ""));
            Date fechaActual = new Date();
            int compare = fechaExpire.compareTo(fechaActual);
            if(compare < 0){
                Log.d("fecha expirada", "agarrando nueva session");
                ctx.login();
                delay = 10000;
                progressBar.setVisibility(View.VISIBLE);
            }else{
                delay = 0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Log.d("calendar send", sendJson.toString());


        // The Handler belongs to the calling thread, which is the UI thread for every caller here,
        // so getDataTask is started there as AsyncTask requires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new getDataTask().execute("appointments");
            }
        }, delay);
    }

    /**
     * Switches between picking and browsing. With the calendar shown the list gets weight 2.5.
     * With it hidden the list gets weight 5, and the button shows the chosen day in long Spanish
     * form plus "Cambiar fecha". onPostExecute ends with the same hiding steps.
     */
    public void toggleCalendario(View view){
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        if(calendarView.getVisibility() == View.GONE){
            calendarView.setVisibility(View.VISIBLE);
            toggleCalendarioButton.setVisibility(View.GONE);
            parms.weight = 2.5f;
            horariosListView.setLayoutParams(parms);
        }else{
            calendarView.setVisibility(View.GONE);
            toggleCalendarioButton.setVisibility(View.VISIBLE);
            parms.weight = 5;
            horariosListView.setLayoutParams(parms);
            SimpleDateFormat dateformat = new SimpleDateFormat("EEEE d 'de' MMMM 'de' yyyy", new Locale("es", "ES"));
            String strDate = dateformat.format(dateHolder);
            toggleCalendarioButton.setText(strDate + "\nCambiar fecha");
        }
    }

    public void goBack(View view){
        ctx.goBack(view, this);
    }

    public void goMenu(View view){
        ctx.goMenu(view, this);
    }

    /**
     * Calls ctx.getData with the action name passed to execute ("appointments" or
     * "add_appointment") and the shared sendJson, then handles the reply on the UI thread. url
     * keeps the action so onPostExecute can choose its branch.
     */
    private class getDataTask extends AsyncTask<String, Integer, String> {
        String url;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            url = params[0];
            Log.d("url", url);
            Log.d("sendjson",sendJson.toString());
            String response = ctx.getData(url, sendJson);
            // The placeholder is not JSON, so onPostExecute's parsing throws.
            if(response == null)
                response = "respuesta null";
            return response;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Log.d("progressUpdate", ""+ progress[0]);
        }

        /**
         * result es el returno del doInBackground
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // If accion is "creado", MainActivity is restarted as a fresh task and this screen
            // finishes. If it is "validacion", the server's mensaje is shown and the method
            // returns before the layout reset at the end. Any other accion falls through to that
            // reset. A reply that is not JSON or lacks accion lands in the catch and shows a
            // failure toast.
            if(url.equals("add_appointment")){
                try {
                    JSONObject data = new JSONObject(result);
                    String accion = data.get("accion").toString();
                    if(accion.equals("creado")){
                        Toast.makeText(CalendarActivity.this.getApplicationContext(), "Se ha agendado el turno correctamente!, si deseas adicionar otro servicio, seguí el mismo paso!", Toast.LENGTH_LONG).show();
                        Toast.makeText(CalendarActivity.this.getApplicationContext(), "Te lo recordaremos para tu confirmación", Toast.LENGTH_LONG).show();
                        Intent mainIntent = new Intent(CalendarActivity.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from
                        // MainActivity does not return to this booking screen.
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        CalendarActivity.this.startActivity(mainIntent);
                        CalendarActivity.this.finish();
                        getHorariosList(dateFormatApi.format(dateHolder));
                    }
                    if(accion.equals("validacion")){
                        AlertDialog dialog = new AlertDialog.Builder(CalendarActivity.this).create();
                        dialog.setTitle("Validación");
                        dialog.setMessage(data.get("mensaje").toString());
                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(CalendarActivity.this, "No se pudo agendar la cita", Toast.LENGTH_LONG).show();
                }
            }else{
                try {
                    JSONObject data = new JSONObject(result);
                    //cargar rango desde base
                    dataJson = (JSONArray) data.get("data");
                    String sql = "select * from profesionales where profesional_id="+Long.parseLong(profesional_id.trim())+" and tipo="+Long.parseLong(tipo_id.trim());
                    Map<String, String> profesional = ctx.queryMap(sql);
                    // Working hours come from the local professional row as HH:mm:ss.
                    DateTime fromTime = hourFormatter.parseDateTime(profesional.get("hora_inicio"));
                    DateTime toTime = hourFormatter.parseDateTime(profesional.get("hora_fin"));
                    ArrayList<String> horas = new ArrayList<String>();

                    int counter = 0;
                    // Builds 30-minute slots from hora_inicio. Each slot is added before the end
                    // test, so a parsed range gives at least one. The loop stops after the first
                    // slot later than one hour before hora_fin. 08:00 to 12:00 gives 08:00 through
                    // 11:30, eight slots.
                    while(true){
                        DateTime thisTime = fromTime.plusMinutes(counter * 30);
                        String hora = hourFormatter.print(thisTime);
                        horas.add(hora);
                        if(thisTime.isAfter(toTime.plusHours(-1)))break;
                        counter++;
                    }
                    // The adapter gets the slot texts and the day's appointments; the tap handler
                    // reads each row's tag and horaTextView.
                    HorarioListAdapter arrayAdapter = new HorarioListAdapter(
                            CalendarActivity.this,
                            horas, dataJson);//horas para cargar y citas del dia

                    horariosListView.setAdapter(arrayAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            progressBar.setVisibility(View.GONE);

            // Every reply not stopped by the validacion return ends with the calendar hidden and
            // the list enlarged, as in toggleCalendario.
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            calendarView.setVisibility(View.GONE);
            toggleCalendarioButton.setVisibility(View.VISIBLE);
            parms.weight = 5;
            horariosListView.setLayoutParams(parms);
            SimpleDateFormat dateformat = new SimpleDateFormat("EEEE d 'de' MMMM 'de' yyyy", new Locale("es", "ES"));
            String strDate = dateformat.format(dateHolder);
            toggleCalendarioButton.setText(strDate + "\nCambiar fecha");
        }
    }

    /**
     * Returns true if fromTime–toTime overlaps the one-hour lunch or the 30-minute evening meal,
     * or ends after hora_fin. Break times come from the first entry of dataJson; a day with no
     * entries, or a null break, has the "00:00" default.
     */
    boolean chocaConalmuerzoMerienda(DateTime fromTime,DateTime toTime){//desde, hasta
        // This local HH:mm formatter shadows the HH:mm:ss field. The hora_fin lookup below
        // reaches the field through CalendarActivity.this.
        DateTimeFormatter hourFormatter = DateTimeFormat.forPattern("HH:mm");
        try {

            // Break times are read from the Professional object in the first appointment entry, so
            // they are known only on days with at least one appointment.
            JSONObject profesionalObject = dataJson.length() > 0 ? dataJson.getJSONObject(0).getJSONObject("Professional") : new JSONObject();
            Log.d("profesionalObject", profesionalObject.toString());
            String lunchH = profesionalObject.isNull("lunch_hour") ? "" : profesionalObject.getString("lunch_hour");
            if(lunchH == null || lunchH.length() == 0)
                lunchH = "00:00";
            // With the "00:00" default, the lunch window is 00:00–01:00 and the meal window
            // 00:00–00:30, so only slots starting before those ends can hit them.
            DateTime lunchHour = hourFormatter.parseDateTime(lunchH);
            DateTime lunchTo = lunchHour.plusHours(1);

            String eveningH = profesionalObject.isNull("evening_meal") ? "" : profesionalObject.getString("evening_meal");
            if(eveningH == null || eveningH.length() == 0)
                eveningH = "00:00";
            DateTime eveningHour = hourFormatter.parseDateTime(eveningH);
            DateTime eveningTo = eveningHour.plusMinutes(30);

            // Half-open overlap test: the slot starts before the break ends and the break starts
            // before the slot ends. With lunch at 12:00, 11:30 to 12:15 collides and 11:00 to
            // 12:00 does not.
            if(fromTime.isBefore(lunchTo) && lunchHour.isBefore(toTime))
                return true;

            if(fromTime.isBefore(eveningTo) && eveningHour.isBefore(toTime))
                return true;

            String sql = "select * from profesionales where profesional_id="+Long.parseLong(profesional_id.trim())+" and tipo="+Long.parseLong(tipo_id.trim());
            Map<String, String> professionalRegister = ctx.queryMap(sql);
            // With hora_fin 18:00:00, a slot from 17:30 lasting 45 minutes ends at 18:15 and is
            // refused; one ending exactly at 18:00 passes.
            DateTime toTimeWork = CalendarActivity.this.hourFormatter.parseDateTime(professionalRegister.get("hora_fin"));
            if(toTime.isAfter(toTimeWork))
                return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Also reached after a logged JSONException, so a malformed entry counts as no clash.
        return false;
    }
}
