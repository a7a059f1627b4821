package py.com.mambo.dermobeauty.system;

import py.com.mambo.dermobeauty.MyApplication;

/**
 * The Application that the manifest names. get() returns the running instance, kept in onCreate,
 * from which CtxSingleton builds the shared Ctx.
 */
public class App extends MyApplication {

    private static App instance;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
