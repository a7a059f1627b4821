/*
 * Shows the rows of the sucursales table as a list. On creation it takes the shared Ctx from
 * CtxSingleton, runs the query through it and binds the resulting list of column-to-value maps to
 * the ListView with CustomListAdapter. The two button handlers pass navigation on to that same Ctx
 * together with this activity.
 */
package py.com.mambo.dermobeauty;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Map;

import py.com.mambo.dermobeauty.system.CtxSingleton;

public class EncontranosActivity extends AppCompatActivity {

    Ctx ctx;
    ListView lv;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encontranos);
        ctx = CtxSingleton.getInstance().ctx;

        ArrayList<Map<String, String>> sucursalesArray = ctx.queryArrayList("select * from sucursales");

        context = this;

        lv = findViewById(R.id.sucursalesList);

        CustomListAdapter sucursalesAdapter = new CustomListAdapter(this, sucursalesArray, false);
        lv.setAdapter(sucursalesAdapter);
    }

    public void goBack(View v) {
        ctx.goBack(v, this);
    }

    public void goMenu(View v) {
        ctx.goMenu(v, this);
    }
}
