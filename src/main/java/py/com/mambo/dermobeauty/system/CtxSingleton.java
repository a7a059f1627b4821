/*
 * Shares one Ctx, built once from the application context, with every caller of getInstance.
 */
package py.com.mambo.dermobeauty.system;

import android.content.Context;

import py.com.mambo.dermobeauty.Ctx;

public class CtxSingleton {
    /**
     * Created when the class is first initialized, so App.get() must already work before the first
     * getInstance call.
     */
    private static final CtxSingleton ourInstance = new CtxSingleton();

    public static CtxSingleton getInstance() {
        return ourInstance;
    }

    public Ctx ctx;

    private CtxSingleton() {
        Context context = App.get().getApplicationContext();
        ctx = new Ctx(context);
    }
}
