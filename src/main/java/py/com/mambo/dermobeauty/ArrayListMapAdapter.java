/*
 * Shows a list of string maps as numbered text rows, each displaying the value stored under the
 * key chosen at construction. Every getView call builds a new black TextView with a bold position
 * counted from 1, so the third item with value "Facial" reads "3- Facial".
 */
package py.com.mambo.dermobeauty;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class ArrayListMapAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Map<String, String>> mData=new ArrayList<Map<String, String>>();
	private String mainKey; 

	public ArrayListMapAdapter(Context context, ArrayList<Map<String, String>> adapterList, String indice) {
		mData = adapterList;
		mainKey=indice;
		mContext = context;

	}



	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Map<String, String> listPair=mData.get(position);
		String nombre=listPair.get(mainKey);

		TextView tv= new TextView(mContext);
		// The value is parsed as HTML, so markup in it is rendered, and a missing key shows
		// "null".
		tv.setText(Html.fromHtml("<b>"+(position+1)+"- </b>"+nombre));
		tv.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
		tv.setTextColor(Color.parseColor("#000000"));
		tv.setPadding(40, 40, 5, 40);
		
		
		return tv;
	}

}
