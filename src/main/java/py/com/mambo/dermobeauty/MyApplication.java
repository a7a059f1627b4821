/*
 * Application subclass with no members; it only extends the base class.
 */
package py.com.mambo.dermobeauty;

import android.app.Application;

public class MyApplication extends Application {
}
