/*
 * Grid adapter that turns each map in contentList into a square ImageButton showing the drawable
 * named by its "image" entry. Buttons are sized from the parent's height and the item count, a
 * little smaller for items whose "tipo" is "principal", and a tap only logs the item's map.
 */
package py.com.mambo.dermobeauty;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Map;

public class CustomGridAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Map<String,String>> contentList;

    // Gets the context so it can be used later
    public CustomGridAdapter(Context c,ArrayList<Map<String,String>> contentList) {
        mContext = c;
        this.contentList = contentList;
    }

    // Total number of things contained within the adapter
    public int getCount() {
        return contentList.size();
    }

    // Required by the adapter; always returns null.
    public Object getItem(int position) {
        return null;
    }

    // Required by the adapter; always returns 0.
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Builds a new button on every call instead of reusing convertView. The side is parent height
     * divided by item count, in integer division, then doubled: a 900 px parent with 6 items gives
     * 300 px, or round(150 × 1.8) = 270 px for a "principal" item. An item without "tipo" throws.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Map<String,String> servicioMap;
        servicioMap = contentList.get(position);

        ImageButton imageView;
        imageView = new ImageButton(mContext);
        int width = parent.getHeight()/contentList.size()*2;

        if(servicioMap.get("tipo").equals("principal")){
            width = Math.round(parent.getHeight()/contentList.size()*1.8f);
        }

        imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setPadding(3, 3, 3, 3);
        String image = servicioMap.get("image");
        imageView.setImageResource(getImageId(mContext, image));
        imageView.setBackgroundResource(0);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("serviciompa", servicioMap.toString());
            }
        });
        return imageView;
    }

    /**
     * Looks up a drawable by name at runtime; an unknown name returns 0.
     */
    public static int getImageId(Context context, String imageName) {
        return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
    }
}
