/*
 * List adapter that inflates list_item for each map in result, showing its "title" and "text" and
 * a map button that opens the "link" entry with an ACTION_VIEW intent. When built with
 * selectOption true, tapping a row opens ProfesionalMenu with the row's "id" as the "sucursal_id"
 * extra.
 */
package py.com.mambo.dermobeauty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class CustomListAdapter extends BaseAdapter {
    Context context;
    ArrayList<Map<String,String>> result;
    private LayoutInflater inflater=null;
    /**
     * Whether a row tap opens ProfesionalMenu; when false, row taps do nothing.
     */
    private boolean mSelectOption;

    public CustomListAdapter(Activity mainActivity, ArrayList<Map<String, String>> result, boolean selectOption) {
        this.result = result;
        context = mainActivity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectOption = selectOption;
    }

    @Override
    public int getCount() {
        return result.size();
    }

    /**
     * The position serves as both item and id, since rows are read from result by index.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView titleTextView;
        TextView textTextView;
        ImageButton mapButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated every time and convertView is ignored, so the Holder only groups
        // this call's views. A null "text" entry throws in unescape.
        Holder holder=new Holder();
        View rowView;
        rowView = inflater.inflate(R.layout.list_item, parent, false);
        holder.titleTextView = rowView.findViewById(R.id.sucursalTitle);
        holder.textTextView = rowView.findViewById(R.id.sucursalText);
        holder.mapButton = rowView.findViewById(R.id.mapButton);
        final Map<String,String> sucursalMap = result.get(position);
        holder.titleTextView.setText(sucursalMap.get("title"));
        holder.textTextView.setText(unescape(sucursalMap.get("text")));
        holder.mapButton.setImageResource(R.drawable.ver_mapa_button_normal);
        holder.mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageButton imageButton = (ImageButton) view;
                // The pressed image is set on this row's button only and stays until the row is
                // rebuilt.
                imageButton.setImageResource(R.drawable.ver_mapa_button_clicked);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sucursalMap.get("link")));
                context.startActivity(browserIntent);
            }
        });
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mSelectOption) {
                    Intent intent = new Intent(context, ProfesionalMenu.class);
                    intent.putExtra("sucursal_id", sucursalMap.get("id"));
                    context.startActivity(intent);
                }
            }
        });
        return rowView;
    }

    /**
     * Same conversion as Ctx.unescape: each literal backslash-n pair becomes a line break.
     */
    private String unescape(String str){
        return str.replaceAll("\\\\n", "\\\n");
    }
}
