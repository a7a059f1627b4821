/*
 * Walks one ListView through two steps for a branch: first the services offered there, then the
 * professionals giving the chosen service, and a tap on one of those opens CalendarActivity. The
 * field lista always holds the rows on screen, so the click position indexes whichever step is
 * showing. tipoId stays null during the first step; the first tap sets it and swaps lista and the
 * adapter, and since nothing clears it, every later tap opens the calendar.
 */
package py.com.mambo.dermobeauty;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Map;

import py.com.mambo.dermobeauty.system.CtxSingleton;

/**
 * For the branch in the extra "sucursal_id": lists the services given there; a tap lists that
 * service's professionals at the branch, and a tap on one opens CalendarActivity.
 */
public class ProfesionalMenu extends AppCompatActivity {

    Ctx ctx;
    ListView lv;
    String sucursalId;
    String tipoId;
    ArrayList<Map<String, String>> lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profesional_menu);
        ctx = CtxSingleton.getInstance().ctx;
        sucursalId = getIntent().getStringExtra("sucursal_id");

        // A service joins once per professional of its type at the branch, so distinct keeps it to
        // one row; ordering by tipo then nombre puts titles such as "Corporal - Masaje relajante"
        // before "Manos - Manicura".
        lista = ctx.queryArrayList("select distinct servicios.*, servicios.tipo || ' - ' || servicios.nombre as titulo from servicios" +
                " join profesionales on profesionales.tipo = servicios.id" +
                " where profesionales.sucursal_id = ? order by servicios.tipo, servicios.nombre", sucursalId);

        lv = findViewById(R.id.profesionalMenuList);
        lv.setAdapter(new ArrayListMapAdapter(this, lista, "titulo"));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (tipoId == null) {
                    tipoId = lista.get(position).get("id");
                    lista = ctx.queryArrayList("select * from profesionales where tipo = ? and sucursal_id = ? order by nombre",
                            tipoId, sucursalId);
                    lv.setAdapter(new ArrayListMapAdapter(ProfesionalMenu.this, lista, "nombre"));
                } else {
                    Intent intent = new Intent(ProfesionalMenu.this, CalendarActivity.class);
                    // The extra comes from the row's profesional_id column, not its id.
                    intent.putExtra("profesional_id", lista.get(position).get("profesional_id"));
                    intent.putExtra("tipo_id", tipoId);
                    startActivity(intent);
                }
            }
        });
    }

    public void goBack(View v) {
        ctx.goBack(v, this);
    }

    public void goMenu(View v) {
        ctx.goMenu(v, this);
    }
}
