/*
 * Adapts a String-to-String map to list positions. The constructor copies the map's keys into an
 * array so that each position stands for one key, and getItem looks up that key's value in the
 * map.
 */
package py.com.mambo.dermobeauty;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;

public class HashMapAdapter extends BaseAdapter {

    private HashMap<String, String> mData = new HashMap<String, String>();
    private String[] mKeys;
    private String mainKey;

    public HashMapAdapter(HashMap<String, String> map, String key )
    {
        mData = map;
        // Position order follows the map's own key-set iteration order, which for a HashMap is not
        // insertion order.
        mKeys = map.keySet().toArray(new String[0]);
        mainKey = key;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(mKeys[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        getItem(position).toString();
        return convertView;
    }

}
