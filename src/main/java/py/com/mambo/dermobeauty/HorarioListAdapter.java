/*
 * Renders one row per time-slot string (HH:mm:ss) and marks it as available or not. The JSONArray
 * holds appointment records. Its first element's Professional object gives lunch_hour and
 * evening_meal, and each element's AppointmentsTreatment gives a status and a start and finish
 * hour. A slot is unavailable if a non-cancelled appointment covers it, if it falls in the hour
 * starting at lunch_hour, or if it equals evening_meal. The row view's tag is set to "si" or "no"
 * so the availability can be read back from the view itself.
 */
package py.com.mambo.dermobeauty;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HorarioListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context mContext;

    private ArrayList<String> mData;

    private JSONArray mOccupiedJsonArray;

    public class Holder {

        TextView horaTextView;
        TextView disponibleTextView;

    }

    public HorarioListAdapter(Context context, ArrayList<String> data, JSONArray jsonArray) {
        mData = data;
        mContext = context;
        inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOccupiedJsonArray = jsonArray;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {

        return mData.get(position);
    }



    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = mData.get(position);

        Holder holder = new Holder();
        View rowView;
        // A new row is inflated on every call, and convertView is not reused.
        rowView = inflater.inflate(R.layout.horario_item, parent, false);
        holder.horaTextView = rowView.findViewById(R.id.horaTextView);
        holder.disponibleTextView = rowView.findViewById(R.id.disponibeTextView);

        DateTimeFormatter dtf = DateTimeFormat.forPattern("HH:mm:ss");

        DateTimeFormatter dtf2 = DateTimeFormat.forPattern("HH:mm");

        // Only a time of day is parsed, so every DateTime here falls on the same default date and
        // the comparisons below compare times alone.
        DateTime dt2 = dtf.parseDateTime(item);

        holder.horaTextView.setText(dtf2.print(dt2));

        DateTime lunchMin = null;
        DateTime lunchMax = null;
        DateTime evening = null;


        try {

            // Professional data is read from element 0 only. An empty array makes getJSONObject
            // throw a JSONException, which is caught and printed.
            JSONObject jsonObject = mOccupiedJsonArray.getJSONObject(0);
            JSONObject profesional = jsonObject.getJSONObject("Professional");

            String lunchHourString = profesional.isNull("lunch_hour") ? "" : profesional.getString("lunch_hour");

            if (lunchHourString == null || lunchHourString.length() == 0) {
                // An empty or null lunch_hour becomes "00:00", which blocks 00:00 up to 01:00.
                lunchHourString = "00:00";
            }

            lunchMin = dtf2.parseDateTime(lunchHourString);

            // Lunch covers exactly one hour from lunch_hour.
            lunchMax = lunchMin.plusHours(1);

            String eveningString = profesional.isNull("evening_meal") ? "" : profesional.getString("evening_meal");

            // evening_meal gets the same default, so a missing value blocks the 00:00 slot.
            if (eveningString == null || eveningString.length() == 0) {
                eveningString = "00:00";
            }

            evening = dtf2.parseDateTime(eveningString);

            evening.plusMinutes(30);



        } catch (JSONException e) {
            e.printStackTrace();
        }

        Boolean disponible = true;

        DateTime horario = dtf.parseDateTime(item);

        // Each record is checked independently, and a JSONException on one record skips only that
        // record.
        for (int i = 0; i < mOccupiedJsonArray.length(); i++) {
            try {
                JSONObject jsonObject = mOccupiedJsonArray.getJSONObject(i);
                JSONObject appTreatment = jsonObject.getJSONObject("AppointmentsTreatment");

                String statusString = appTreatment.getString("status");

                if(!statusString.equals("cancelled")) {

                    DateTime fromDate = dtf.parseDateTime(appTreatment.get("start_hour").toString());
                    DateTime toDate = dtf.parseDateTime(appTreatment.get("finish_hour").toString());

                    // An appointment blocks slots from its start (inclusive) to its finish
                    // (exclusive). For 10:00:00 to 11:00:00, the 10:00:00 and 10:30:00 slots are
                    // unavailable, but 11:00:00 stays available.
                    if (fromDate.isBefore(horario) || fromDate.isEqual(horario)) {
                        if (toDate.isAfter(horario)) {
                            disponible = false;
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Boolean horarioIgualoDespuesMin = (horario.isAfter(lunchMin) || horario.isEqual(lunchMin));
        Boolean horarioAntesMax = horario.isBefore(lunchMax);

        Boolean horarioIgualMin = horario.isEqual(lunchMin);
        Boolean horarioIgualMax = horario.isEqual(lunchMax);

        // Lunch uses the same half-open range as appointments. With lunch_hour 13:00, the slots
        // 13:00:00 and 13:30:00 are blocked and 14:00:00 is not.
        if ((horarioIgualoDespuesMin || horarioIgualMin) && horarioAntesMax)
            disponible = false;

        Boolean isEqualToEvening = horario.isEqual(evening);

        // Only an exact match blocks a slot: an evening_meal of 19:00 blocks 19:00:00 but not
        // 19:30:00.
        if (isEqualToEvening) {
            disponible = false;
        }

        if (disponible == false) {
            holder.disponibleTextView.setText("No disponible");
            // Callers read "no" or "si" from the tag to tell whether the slot can be picked.
            rowView.setTag("no");
        } else {
            holder.disponibleTextView.setText("Disponible");
            rowView.setTag("si");
        }

        return rowView;
    }
}
