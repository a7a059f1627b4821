/*
 * Turns a JSON array of appointments into list rows that show service, advisor, branch and date.
 * Each name is looked up in local tables through Ctx first, and the name inside the JSON is the
 * fallback. A row's button asks for confirmation and then starts getDataTask, which sends the
 * appointment id to the "cancel_appointment" action through ctx.getData off the main thread while
 * the shared progress bar is visible. On success the row is marked cancelled, and a second dialog
 * offers to rebook by flagging the row's service and branch as selected in the local database and
 * opening CalendarActivity with ids looked up by name.
 */
package py.com.mambo.dermobeauty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaListViewAdapter extends BaseAdapter {

	private Context mContext;
	private JSONArray mData;

	private LayoutInflater inflater = null;
	private Ctx ctx;
	/**
	 * One bar shared by every row; each cancel task shows it before its request and hides it
	 * afterwards.
	 */
	private ProgressBar progressBarAgenda;

	public AgendaListViewAdapter(Context context, JSONArray data, Ctx ctx, ProgressBar progressBarAgenda) {
		mData = data;
		mContext = context;
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.ctx=ctx;
		this.progressBarAgenda = progressBarAgenda;
	}

	public int getCount() {
		return mData.length();
	}

	/**
	 * Returns the raw array element, or null when the index is out of range and JSONArray throws.
	 */
	public Object getItem(int position) {
		try {
			return mData.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The position doubles as the id, so ids are not stable if the array changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Always inflates a new row and ignores convertView. A row whose parts cannot be read shows what
	 * was read; one whose date cannot be parsed cannot be cancelled.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject appointmentObject;
		String servicio="";
		String sucursal="";
		String asesora="";
		String fechaString="";
		String appointment_id="";

		try {
			servicio="";
			sucursal="";
			asesora="";
			appointment_id="";

			// If any of these five keys is missing or is not an object, the outer catch runs with
			// every text still empty, and the empty date then disables the button.
			appointmentObject = mData.getJSONObject(position);
			JSONObject appointmentTreatment = appointmentObject.getJSONObject("AppointmentsTreatment");
			JSONObject product = appointmentObject.getJSONObject("Product");
			JSONObject professional = appointmentObject.getJSONObject("Professional");
			JSONObject contact = appointmentObject.getJSONObject("Contact");
			JSONObject agency = appointmentObject.getJSONObject("Agency");


			// An exception in this block leaves the texts that were not read yet empty.
			try{
				appointment_id=appointmentTreatment.getString("id");
				// A product object with no keys leaves the service text empty.
				if (product.length()>0){
					servicio = ctx.queryMap("select * from servicios where id="+sqlValue(product.get("id"))).get("nombre");
					if(servicio==null || servicio.length()==0){
						servicio=product.getString("name");
					}
				}
				// A cancelled status overrides the service text, and the id "0" is what the check
				// below uses to disable the button.
				if (appointmentTreatment.get("status").toString().equals("cancelled")){
					servicio="Cancelado";
					appointment_id="0";//para que también se deshabilite el botón
				}
				asesora = ctx.queryMap("select nombre from profesionales where profesional_id="+sqlValue(professional.get("id"))).get("nombre");
				
				// The JSON contact name is used when the local table gives no name or an empty
				// one.
				if (asesora == null || asesora.length() == 0) {
					asesora = contact.getString("name");
				}

			}catch (Exception e) {

				e.printStackTrace();
			}

			// Outside the inner try, so a JSONException here leaves fechaString empty, which then
			// fails to parse and the row's button is disabled.
			sucursal = ctx.queryMap("select * from sucursales where agency_id="+sqlValue(appointmentTreatment.get("agency_id"))).get("title");
			if(sucursal==null || sucursal.length()==0){
				sucursal=agency.getString("name");
			}

			// Joins issue_date and start_hour with a space so the result fits the pattern below; a
			// start_hour such as "09:30" without seconds fails to parse, and that row's button is
			// disabled.
			fechaString=appointmentTreatment.get("issue_date").toString()+" "+appointmentTreatment.get("start_hour").toString();
			
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		Holder holder = new Holder();
		View rowView;
		rowView = inflater.inflate(R.layout.agenda_item, parent, false);
		holder.servicioTextView = rowView.findViewById(R.id.agendaServicio);
		holder.asesoraTextView = rowView.findViewById(R.id.agendaAsesora);
		holder.sucursalTextView = rowView.findViewById(R.id.agendaSucursal);
		holder.fechaTextView = rowView.findViewById(R.id.agendaFecha);
		holder.cancelButton=rowView.findViewById(R.id.agendaAccion);

		holder.servicioTextView.setText(servicio);
		holder.asesoraTextView.setText(asesora);
		holder.sucursalTextView.setText(sucursal);
		holder.fechaTextView.setText(fechaString);

		// The listener needs a final copy because appointment_id is reassigned above.
		final String finalAppointmentId=appointment_id;
		holder.cancelButton.setTag(appointment_id);
		
		DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

		DateTime fecha;


		try {

			 fecha=format.parseDateTime(fechaString);			
			
		} catch (Exception e) {

			// Returning here skips attaching the click listener, so an unparsable row never offers
			// cancellation.
			Log.d("fechaString",fechaString);
			holder.cancelButton.setEnabled(false);
			return rowView;
			
		}
		
		// Cancelled rows and appointments whose start is already past keep the listener, but their
		// disabled button does not fire it.
		if (appointment_id.equals("0") || fecha.isBeforeNow()){
			holder.cancelButton.setEnabled(false);
		}

		holder.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(mContext).create();
				dialog.setTitle("Cancelar");
				dialog.setMessage("Seguro que desea cancelar la cita?");
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL,"Si", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Log.d("appointment cancel id", finalAppointmentId);

						JSONObject sendJson=new JSONObject();
						try {
							sendJson.put("appointment_id",finalAppointmentId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The task receives this row's views so that it can update exactly this
						// row once the server answers.
						new getDataTask(sendJson, ctx, progressBarAgenda,holder.cancelButton,holder.servicioTextView,finalAppointmentId,holder.sucursalTextView,holder.asesoraTextView).execute("cancel_appointment");

						dialog.dismiss();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		return rowView;
	}

	/**
	 * Numbers are inlined as they are and everything else becomes a quoted literal with quotes
	 * doubled; 42 gives 42, a'b gives 'a''b', and null gives 'null'.
	 */
	private static String sqlValue(Object value) {
		if (value instanceof Number) {
			return value.toString();
		}
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Built fresh for every row and never stored as a tag, so it only groups the views while
	 * getView wires them.
	 */
	public class Holder
	{
		TextView servicioTextView;
		TextView asesoraTextView;
		TextView sucursalTextView;
		TextView fechaTextView;
		ImageButton cancelButton;
	}

	/**
	 * Runs a single action, whose name is passed as the first execute argument.
	 */
	private class getDataTask extends AsyncTask<String, Integer, String> {

		JSONObject sendJson;
		Ctx ctx;
		ProgressBar progressBarAgenda;
		ImageButton cancelButton;
		TextView servicioTextView;
		String finalAppointmentId;
		TextView sucursalTextView;
		TextView asesoraTextView;
		String url;

		public getDataTask(JSONObject sendJson,Ctx ctx, ProgressBar progressBarAgenda,ImageButton cancelButton,TextView servicioTextView,String finalAppointmentId,TextView sucursalTextView,TextView asesoraTextView) {
			super();
			this.sendJson = sendJson;
			this.ctx=ctx;
			this.progressBarAgenda=progressBarAgenda;
			this.cancelButton=cancelButton;
			this.servicioTextView=servicioTextView;
			this.finalAppointmentId=finalAppointmentId;
			this.sucursalTextView=sucursalTextView;
			this.asesoraTextView=asesoraTextView;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBarAgenda.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			// The action name is what ctx.getData receives as its url.
			url = params[0];
			result = ctx.getData(url, sendJson);

			Log.d("sendJson", sendJson.toString());

			// A null answer is replaced with text so that onPostExecute always gets a string for
			// isSuccess to judge.
			if (result == null) {
				result = "respuesta null";
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.d("progressUpdate", values[0] + "");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressBarAgenda.setVisibility(View.GONE);
			Log.d("result", result);
			// With no answer, or an error from the server, nothing was cancelled: the row stays.
			if (!ctx.isSuccess(result)) {
				Toast.makeText(mContext, "No se pudo cancelar la cita", Toast.LENGTH_SHORT).show();
				return;
			}
			// Disabled first so that the same appointment cannot be sent for cancellation twice.
			cancelButton.setEnabled(false);

			// These texts are read before the service text is overwritten, otherwise rebooking
			// would search for a service named "Cancelado".
			final String servicioName=servicioTextView.getText().toString();
			final String sucursalName=sucursalTextView.getText().toString();
			final String profesionalName=asesoraTextView.getText().toString();

			servicioTextView.setText("Cancelado");

			AlertDialog dialog = new AlertDialog.Builder(mContext).create();
			dialog.setTitle("Agendar");
			dialog.setMessage("Desea reagendar cita?");
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL,"Si", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// names are quoted SQL literals, so embedded quotes are doubled
					ctx.db.executeQuery("update servicios set seleccionado=1 where nombre='"+servicioName.replace("'", "''")+"'");
					ctx.db.executeQuery("update sucursales set seleccionado=1 where title='"+sucursalName.replace("'", "''")+"'");
					Map<String, String> asesorMap=ctx.queryMap("select * from profesionales where nombre='"+profesionalName.replace("'", "''")+"'");
					Map<String, String> servicioMap=ctx.queryMap("select id from servicios where nombre='"+servicioName.replace("'", "''")+"'");

					Intent intent = new Intent(mContext, CalendarActivity.class);
					// These ids come from the lookups by name above and are what CalendarActivity
					// receives for rebooking.
					intent.putExtra("profesional_id",asesorMap.get("profesional_id"));
					intent.putExtra("tipo_id",servicioMap.get("id"));
					mContext.startActivity(intent);

					dialog.dismiss();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();

		}
	}




}
