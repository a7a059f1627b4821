/*
 * Exercises the appointment screens against the stub server: the branch and agenda menu, the
 * two-step professional menu, the calendar's slots, booking and refusals, slot availability in
 * HorarioListAdapter, the break and closing check in chocaConalmuerzoMerienda, cancelling and
 * rescheduling from the agenda, and confirming through ConfirmDialog. seed stores appointments
 * straight through server.answer, bypassing the app, and stored reads them back by id, relying on
 * ids counting from 1 in the order of server.citas. Dates are built from TODAY, and nextWorkday
 * avoids Sundays, which the calendar refuses outside the branch that opens on them.
 */
package py.com.mambo.dermobeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import py.com.mambo.dermobeauty.system.App;

public class AppointmentTest extends AppTestSupport {

    /**
     * Taken once when the class loads; every date in these tests is computed from it.
     */
    static final LocalDate TODAY = new LocalDate();

    static LocalDate nextWorkday() {
        LocalDate day = TODAY.plusDays(1);
        // If tomorrow is Sunday, Monday is used: with TODAY a Saturday, the result is two days
        // ahead.
        return day.getDayOfWeek() == DateTimeConstants.SUNDAY ? day.plusDays(1) : day;
    }

    String seed(String contact, String professional, String product, String agency, LocalDate day, String start, String finish) throws Exception {
        JSONObject cita = new JSONObject().put("contact_id", contact).put("professional_id", professional)
                .put("product_id", product).put("agency_id", agency).put("issue_date", day.toString())
                .put("start_hour", start).put("finish_hour", finish).put("price", "0");
        // The server answers with the new appointment's id, returned here as a string.
        return new JSONObject(server.answer("add_appointment", cita)).getString("id");
    }

    JSONObject stored(String id) {
        // Ids start at 1, so id "2" is the second stored appointment, index 1.
        return server.citas.get(Integer.parseInt(id) - 1);
    }

    CalendarActivity calendar(String profesional, String tipo) {
        Intent intent = new Intent(App.get(), CalendarActivity.class)
                .putExtra("profesional_id", profesional).putExtra("tipo_id", tipo);
        CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        // Waits until the first day's slots have an adapter, so callers start from a loaded list.
        waitFor("the day's slots", () -> slots(activity).getAdapter() != null);
        return activity;
    }

    static ListView slots(CalendarActivity activity) {
        return activity.findViewById(R.id.horariosListView);
    }

    /** Picks a day on the calendar, as a tap on it does; waits for its slots unless refused. */
    static void pickDay(CalendarActivity activity, LocalDate day, boolean loads) {
        Object before = slots(activity).getAdapter();
        CalendarView calendarView = activity.findViewById(R.id.calendarView);
        // Reflection reaches the CalendarView's delegate and its date listener so a tap can be
        // simulated without touch events.
        Object delegate = ReflectionHelpers.getField(calendarView, "mDelegate");
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(delegate, "mOnDateChangeListener");
        // Joda months run from 1 and the callback's from 0, so March is passed as 2.
        listener.onSelectedDayChange(calendarView, day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        // A refused day keeps the old adapter, so waiting for a new one would time out.
        if (loads) {
            waitFor("the slots of " + day, () -> slots(activity).getAdapter() != before);
        }
    }

    static View slot(CalendarActivity activity, String hour) {
        ListView list = slots(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh row per position, matched by its hour text; the first match is returned.
            View row = list.getAdapter().getView(i, null, list);
            if (hour.equals(text(row, R.id.horaTextView))) {
                return row;
            }
        }
        throw new AssertionError("No slot " + hour);
    }

    static String availability(CalendarActivity activity, String hour) {
        return text(slot(activity, hour), R.id.disponibeTextView);
    }

    static void clickSlot(CalendarActivity activity, String hour) {
        View row = slot(activity, hour);
        // Position and id are 0 for every slot; only the row view differs.
        slots(activity).performItemClick(row, 0, 0);
    }

    @Test
    public void appointmentMenuListsBranchesAndTheClientsAgenda() throws Exception {
        loadCatalogue();
        storeClient("1");
        // Client 1 gets exactly one appointment, which the agenda must show as its one row.
        seed("1", "1", "1", "10", nextWorkday(), "10:00", "11:00");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Agendá tu cita");
        MainAppointmentActivity menu = Robolectric.buildActivity(MainAppointmentActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ListView branches = menu.findViewById(R.id.sucursalesList);
        assertEquals(3, branches.getAdapter().getCount());
        // The click goes to the row view itself, not through the ListView's item click; the second
        // branch passes sucursal_id "2".
        branches.getAdapter().getView(1, null, branches).performClick();
        Intent next = started(menu, ProfesionalMenu.class);
        assertEquals("2", next.getStringExtra("sucursal_id"));

        // Clicking this text calls verAgenda on the same menu activity.
        click(menu, "Mi agenda");
        ListView agenda = menu.findViewById(R.id.agendaList);
        waitFor("the agenda", () -> agenda.getAdapter() != null);
        assertEquals(View.VISIBLE, agenda.getVisibility());
        assertEquals(1, agenda.getAdapter().getCount());
    }

    @Test
    public void professionalMenuListsTheBranchsServicesThenTheirProfessionals() {
        loadCatalogue();
        Intent intent = new Intent(App.get(), ProfesionalMenu.class).putExtra("sucursal_id", "1");
        ProfesionalMenu activity = Robolectric.buildActivity(ProfesionalMenu.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.profesionalMenuList);
        ArrayList<String> services = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            services.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("titulo").toString());
        }
        assertEquals(Arrays.asList("Corporal - Masaje relajante", "Depilación - Depilación de piernas",
                "Facial - Limpieza facial", "Manos - Manicura"), services);

        // Position 3 is "Manos - Manicura"; the view can be null because the listener only uses
        // the position.
        list.performItemClick(null, 3, 3);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Beatriz Cáceres", ((Map<?, ?>) list.getAdapter().getItem(0)).get("nombre"));

        list.performItemClick(null, 0, 0);
        Intent next = started(activity, CalendarActivity.class);
        // Row 0 of the second step carries profesional_id "2", and tipo_id "4" is the chosen
        // service's id.
        assertEquals("2", next.getStringExtra("profesional_id"));
        assertEquals("4", next.getStringExtra("tipo_id"));
    }

    @Test
    public void bookingAFreeSlotStoresTheAppointmentAtTheServer() throws Exception {
        loadCatalogue();
        storeClient("1");
        LocalDate day = nextWorkday();
        // Another client's 10:00 to 10:45 appointment with professional 1 on that day takes the
        // slots it overlaps.
        seed("9", "1", "2", "10", day, "10:00", "10:45");
        CalendarActivity activity = calendar("1", "1");
        // Twenty slots before any day is picked.
        assertEquals(20, slots(activity).getAdapter().getCount());

        pickDay(activity, day, true);
        // 10:30 falls inside 10:00 to 10:45, while 11:00 starts after it ends.
        assertEquals("No disponible", availability(activity, "10:30"));
        assertEquals("Disponible", availability(activity, "11:00"));

        clickSlot(activity, "08:00");
        String message = waitForDialog("Confirmación");
        assertTrue(message, message.startsWith("Desea confirmar Facial - Limpieza facial para el "));
        assertTrue(message, message.endsWith(DateTimeFormat.forPattern("dd-MM-yyyy").print(day) + " a las 08:00:00"));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);

        waitFor("the return to the home screen", activity::isFinishing);
        started(activity, MainActivity.class);
        // The seeded appointment took id 1, so the booking is id 2; the one-hour service from
        // 08:00 ends at 09:00.
        JSONObject cita = stored("2");
        assertEquals("1", cita.getString("contact_id"));
        assertEquals(day.toString(), cita.getString("issue_date"));
        assertEquals("08:00:00", cita.getString("start_hour"));
        assertEquals("09:00:00", cita.getString("finish_hour"));
        assertEquals("1", cita.getString("product_id"));
        assertEquals("150000", cita.getString("price"));
        assertEquals("10", cita.getString("agency_id"));
    }

    @Test
    public void slotsThatAreTakenPastOrTooShortAreRefused() throws Exception {
        // Moving professional 1's start to 00:00 before the catalogue loads adds a 00:00 slot that
        // is already past when the test runs.
        server.datos.getJSONArray("profesionales").getJSONObject(0).put("hora_inicio", "00:00");
        loadCatalogue();
        CalendarActivity activity = calendar("1", "1");
        clickSlot(activity, "00:00");
        assertEquals("Horario no disponible", waitForDialog("Validación"));
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);

        LocalDate day = nextWorkday();
        seed("9", "1", "1", "10", day, "10:00", "11:00");
        pickDay(activity, day, true);
        // 10:30 lies inside the seeded 10:00 to 11:00 appointment.
        clickSlot(activity, "10:30");
        assertEquals("Horario no disponible", waitForDialog("Validación"));
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);

        // 09:30 is free, but a one-hour service from there would run into the 10:00 appointment.
        clickSlot(activity, "09:30");
        assertEquals("El servicio seleccionado requiere mas tiempo disponible, favor elegir otro horario", waitForDialog("No disponible"));
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);

        // Seeded after the day's slots loaded, so the screen still shows 14:00 free and only the
        // server can refuse it.
        seed("9", "1", "1", "10", day, "14:00", "15:00");
        clickSlot(activity, "14:00");
        waitForDialog("Confirmación");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("El horario se superpone con otra cita de Ana Benítez", waitForDialog("Validación"));
        // Still two stored appointments: the overlapping booking was not added.
        assertEquals(2, server.citas.size());

        // With the server stopped the booking request fails; the activity shows a toast and stays
        // open.
        server.stop();
        clickSlot(activity, "08:00");
        waitForDialog("Confirmación");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitForToast("No se pudo agendar la cita");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sundaysAndPastDaysAreRefusedExceptSundaysAtAgency20() {
        loadCatalogue();
        LocalDate sunday = TODAY.withDayOfWeek(DateTimeConstants.SUNDAY);
        // The Sunday is strictly after today, so the refusal cannot come from the past-day rule.
        sunday = sunday.isAfter(TODAY) ? sunday : sunday.plusWeeks(1);
        // Yesterday, or two days back when today is Monday, so the past day is never a Sunday and
        // meets the past-date message.
        LocalDate past = TODAY.minusDays(TODAY.getDayOfWeek() == DateTimeConstants.MONDAY ? 2 : 1);

        CalendarActivity activity = calendar("1", "1");
        pickDay(activity, sunday, false);
        assertEquals("Favor elejir un dia de Lunes a Sábado", waitForDialog("Validación"));
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        pickDay(activity, past, false);
        assertEquals("Favor elegir una fecha futura", waitForDialog("Validación"));

        // Professional 3 works at the branch that accepts Sundays, so the day loads and its first
        // slot is 10:00.
        CalendarActivity shopping = calendar("3", "1");
        pickDay(shopping, sunday, true);
        assertEquals(sunday.toString(), shopping.sendJson.optString("date"));
        assertEquals("10:00", text(slots(shopping).getAdapter().getView(0, null, slots(shopping)), R.id.horaTextView));

        Button toggle = shopping.findViewById(R.id.toggleCalendario);
        CalendarView calendarView = shopping.findViewById(R.id.calendarView);
        // On this screen the calendar starts hidden; the toggle shows it and hides itself.
        assertEquals(View.GONE, calendarView.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, calendarView.getVisibility());
        assertEquals(View.GONE, toggle.getVisibility());
    }

    @Test
    public void slotAvailabilityFollowsAppointmentsAndBreaks() throws Exception {
        JSONObject breaks = new JSONObject().put("lunch_hour", "12:00").put("evening_meal", "16:00");
        JSONArray day = new JSONArray()
                .put(new JSONObject().put("Professional", breaks).put("AppointmentsTreatment", new JSONObject()
                        .put("status", "pending").put("start_hour", "09:00:00").put("finish_hour", "10:00:00")))
                .put(new JSONObject().put("Professional", breaks).put("AppointmentsTreatment", new JSONObject()
                        .put("status", "cancelled").put("start_hour", "14:00:00").put("finish_hour", "15:00:00")));
        String[] hours = {"08:30", "09:00", "09:30", "10:00", "11:30", "12:00", "12:30", "13:00", "14:00", "16:00", "16:30"};
        // Pending 09:00 to 10:00 blocks 09:00 and 09:30 but not 10:00; the cancelled 14:00 to
        // 15:00 blocks nothing; lunch at 12:00 blocks 12:00 and 12:30, and evening_meal at 16:00
        // blocks only 16:00.
        String[] expected = {"si", "no", "no", "si", "si", "no", "no", "si", "si", "no", "si"};
        ArrayList<String> slots = new ArrayList<>();
        for (String hour : hours) {
            slots.add(hour + ":00");
        }
        HorarioListAdapter adapter = new HorarioListAdapter(App.get(), slots, day);
        for (int i = 0; i < hours.length; i++) {
            assertEquals(hours[i], expected[i], adapter.getView(i, null, null).getTag());
        }

        // With lunch_hour null, the 12:00 slot, position 5, becomes free.
        breaks.put("lunch_hour", JSONObject.NULL);
        assertEquals("si", new HorarioListAdapter(App.get(), slots, day).getView(5, null, null).getTag());
    }

    @Test
    public void servicesMayNotRunIntoABreakOrPastClosingTime() throws Exception {
        loadCatalogue();
        CalendarActivity activity = calendar("1", "1");
        activity.dataJson = new JSONArray().put(new JSONObject().put("Professional",
                new JSONObject().put("lunch_hour", "12:00").put("evening_meal", "16:00")));
        // Each case is start, end and expected clash: ending at 12:00 does not clash with lunch,
        // 11:30 to 12:30 and 12:45 to 13:15 do, and 15:45 to 16:15 runs into the evening meal.
        // 17:30 to 18:30 clashes though 17:00 to 18:00 does not, which marks the closing-time
        // check.
        String[][] cases = {{"11:00", "12:00", "false"}, {"11:30", "12:30", "true"}, {"12:45", "13:15", "true"},
                {"15:45", "16:15", "true"}, {"16:30", "17:00", "false"}, {"17:00", "18:00", "false"}, {"17:30", "18:30", "true"}};
        for (String[] c : cases) {
            boolean clash = activity.chocaConalmuerzoMerienda(
                    activity.hourFormatter.parseDateTime(c[0] + ":00"), activity.hourFormatter.parseDateTime(c[1] + ":00"));
            assertEquals(c[0] + "-" + c[1], Boolean.parseBoolean(c[2]), clash);
        }

        activity.dataJson = new JSONArray().put(new JSONObject().put("Professional",
                new JSONObject().put("lunch_hour", JSONObject.NULL).put("evening_meal", "16:00")));
        // A null lunch_hour removes the lunch clash.
        assertFalse(activity.chocaConalmuerzoMerienda(activity.hourFormatter.parseDateTime("11:30:00"), activity.hourFormatter.parseDateTime("12:30:00")));
        activity.dataJson = new JSONArray();
        // With no entries for the day, the closing-time check still applies.
        assertTrue("a day with no appointments", activity.chocaConalmuerzoMerienda(
                activity.hourFormatter.parseDateTime("17:30:00"), activity.hourFormatter.parseDateTime("18:30:00")));
    }

    @Test
    public void agendaFromANotificationCancelsAndOffersToReschedule() throws Exception {
        loadCatalogue();
        storeClient("1");
        LocalDate day = nextWorkday();
        String id = seed("1", "1", "1", "10", day, "10:00", "11:00");

        Intent algo = new Intent(App.get(), Welcome.class).putExtra("algo", "1");
        // Only create runs: Welcome forwards the "algo" extra as an intent for
        // MainAppointmentActivity with agenda set to "agenda".
        Welcome welcome = Robolectric.buildActivity(Welcome.class, algo).create().get();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals("agenda", intent.getStringExtra("agenda"));
        MainAppointmentActivity menu = Robolectric.buildActivity(MainAppointmentActivity.class, intent).setup().get();
        ListView agenda = menu.findViewById(R.id.agendaList);
        waitFor("the agenda", () -> agenda.getAdapter() != null);

        View row = agenda.getAdapter().getView(0, null, agenda);
        assertEquals("Limpieza facial", text(row, R.id.agendaServicio));
        assertEquals("Ana Benítez", text(row, R.id.agendaAsesora));
        assertEquals("Sucursal Centro", text(row, R.id.agendaSucursal));
        // The date cell joins issue_date and start_hour.
        assertEquals(day + " 10:00:00", text(row, R.id.agendaFecha));
        View cancel = row.findViewById(R.id.agendaAccion);
        assertTrue(cancel.isEnabled());

        cancel.performClick();
        assertEquals("Seguro que desea cancelar la cita?", waitForDialog("Cancelar"));
        // The dialog's neutral button confirms the cancel; the second dialog, "Agendar", then
        // offers a new booking.
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        waitForDialog("Agendar");
        assertEquals("cancelled", stored(id).getString("status"));
        assertEquals("Cancelado", text(row, R.id.agendaServicio));
        // The server marks the appointment cancelled, the row shows "Cancelado" and its button
        // turns off.
        assertFalse(cancel.isEnabled());

        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        // Rescheduling reopens the calendar for the cancelled appointment's professional and
        // service.
        Intent reschedule = started(menu, CalendarActivity.class);
        assertEquals("1", reschedule.getStringExtra("profesional_id"));
        assertEquals("1", reschedule.getStringExtra("tipo_id"));
    }

    @Test
    public void cancelButtonIsOffForCancelledAndPastAppointments() throws Exception {
        loadCatalogue();
        storeClient("1");
        // Seeded and cancelled through the server before the agenda loads, so the row arrives
        // already cancelled.
        server.answer("cancel_appointment", new JSONObject().put("appointment_id",
                seed("1", "2", "4", "10", nextWorkday(), "09:00", "09:30")));
        // A past appointment at agency 20, shown as Sucursal Shopping.
        seed("1", "2", "3", "20", TODAY.minusDays(1), "10:00", "10:30");
        Intent intent = new Intent(App.get(), MainAppointmentActivity.class).putExtra("agenda", "agenda");
        MainAppointmentActivity menu = Robolectric.buildActivity(MainAppointmentActivity.class, intent).setup().get();
        ListView agenda = menu.findViewById(R.id.agendaList);
        waitFor("the agenda", () -> agenda.getAdapter() != null);

        View cancelled = agenda.getAdapter().getView(0, null, agenda);
        assertEquals("Cancelado", text(cancelled, R.id.agendaServicio));
        assertFalse(cancelled.findViewById(R.id.agendaAccion).isEnabled());
        View past = agenda.getAdapter().getView(1, null, agenda);
        assertEquals("Sucursal Shopping", text(past, R.id.agendaSucursal));
        assertFalse(past.findViewById(R.id.agendaAccion).isEnabled());
    }

    @Test
    public void agendaRowsShowWhatTheyCanAndACancelTheServerRefusesLeavesTheRow() throws Exception {
        loadCatalogue();
        // Hand-built agenda entries: this one has only an id under Professional and empty Product,
        // Contact and Agency objects.
        JSONObject noProduct = new JSONObject().put("AppointmentsTreatment", new JSONObject().put("id", "7")
                        .put("status", "pending").put("issue_date", nextWorkday().toString()).put("start_hour", "10:00:00").put("agency_id", "10"))
                .put("Product", new JSONObject()).put("Professional", new JSONObject().put("id", "1"))
                .put("Contact", new JSONObject()).put("Agency", new JSONObject());
        // A copy with an empty Professional and no start_hour.
        JSONObject unreadable = new JSONObject(noProduct.toString()).put("Professional", new JSONObject());
        unreadable.getJSONObject("AppointmentsTreatment").remove("start_hour");
        MainAppointmentActivity menu = Robolectric.buildActivity(MainAppointmentActivity.class).setup().get();
        ListView list = menu.findViewById(R.id.agendaList);
        AgendaListViewAdapter adapter = new AgendaListViewAdapter(menu, new JSONArray().put(noProduct).put(unreadable),
                ctx, menu.findViewById(R.id.progressBarAgenda));

        View unreadableRow = adapter.getView(1, null, list);
        // An entry missing start_hour gets a disabled button.
        assertFalse(unreadableRow.findViewById(R.id.agendaAccion).isEnabled());
        View row = adapter.getView(0, null, list);
        // The branch name still shows although the entry's Agency object is empty.
        assertEquals("Sucursal Centro", text(row, R.id.agendaSucursal));
        View cancel = row.findViewById(R.id.agendaAccion);
        // The cancel button carries the appointment id as its tag.
        assertEquals("7", cancel.getTag());

        cancel.performClick();
        waitForDialog("Cancelar");
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
        // Id 7 was never stored at the stub, so the cancel fails with a toast, the button stays on
        // and the service text stays empty.
        waitForToast("No se pudo cancelar la cita");
        assertTrue(cancel.isEnabled());
        assertEquals("", text(row, R.id.agendaServicio));
    }

    @Test
    public void confirmationFromANotificationConfirmsAtTheServer() throws Exception {
        String id = seed("1", "1", "1", "10", nextWorkday(), "10:00", "11:00");
        Intent intent = new Intent("py.com.mambo.dermobeauty.CONFIRMAR_CITA")
                .putExtra("message", "Confirmás tu cita de mañana a las 10:00?").putExtra("appointmenId", id);
        // The custom action resolves to ConfirmDialog through the manifest.
        assertEquals(ConfirmDialog.class.getName(), App.get().getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        ConfirmDialog no = Robolectric.buildActivity(ConfirmDialog.class, intent).setup().get();
        // Declining only closes the dialog; the status stays pending.
        no.findViewById(R.id.noConfirmarCita).performClick();
        assertTrue(no.isFinishing());

        ConfirmDialog dialog = Robolectric.buildActivity(ConfirmDialog.class, intent).setup().get();
        assertEquals("Confirmás tu cita de mañana a las 10:00?",
                text(dialog, R.id.confimationMessageText));
        assertEquals("pending", stored(id).getString("status"));
        dialog.findViewById(R.id.siConfirmarCita).performClick();
        waitFor("the dialog to close", dialog::isFinishing);
        assertEquals("confirmed", stored(id).getString("status"));
        assertEquals("Cita confirmada", ShadowToast.getTextOfLatestToast());

        // putExtra changes the same intent, so this dialog asks about id 99, which the stub does
        // not hold.
        ConfirmDialog unknown = Robolectric.buildActivity(ConfirmDialog.class, intent.putExtra("appointmenId", "99")).setup().get();
        unknown.findViewById(R.id.siConfirmarCita).performClick();
        waitForToast("No se pudo confirmar la cita");
        // After a failed confirmation the dialog stays open.
        assertFalse(unknown.isFinishing());
    }
}
