package py.com.mambo.dermobeauty;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps two SQLite files that are copied from the app's assets: the main file DB_NAME and the
 * local file DB_NAME_LOCAL. Both sit in DB_PATH, and each has its own handle and its own query
 * methods.
 */
public class DBHandler extends SQLiteOpenHelper {
	 
    //The Android's default system path of your application database.
    public static String DB_PATH;
    public static String DB_NAME_LOCAL = "temp_db.sqlite";
    static String DB_NAME;


    private SQLiteDatabase myDataBase;

    private final Context myContext;

    public SQLiteDatabase myDataBaseLocal;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public DBHandler(Context context) {

        // The helper's own file has the same name as DB_NAME, so getWritableDatabase creates the
        // very file that copyDataBase later overwrites. With version 1 and empty
        // onCreate/onUpgrade, the helper never changes a schema itself.
        super(context, "db.sqlite", null, 1);
        DB_NAME = "db.sqlite";
        this.myContext = context;
        // The trailing slash is needed because file names are appended directly. For example,
        // dataDir "/data/user/0/app" gives "/data/user/0/app/databases/".
        DB_PATH = myContext.getApplicationInfo().dataDir + "/databases/";
    }

    String getDataDir(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() throws IOException{

        // Any failure to open the file counts as "missing" and leads to a fresh copy from assets.
        boolean dbExist = checkDataBase();

        if(dbExist){
            Log.d("db check", "existe "+DB_NAME);
        }else{

            SQLiteDatabase db = this.getWritableDatabase();
            Log.d("writableDatabase", db.getPath());
            // This rebuilds the folder from the path SQLite actually used, dropping the file name.
            // For example, "/a/databases/db.sqlite" splits into "", "a", "databases" and
            // "db.sqlite", which yields "/a/databases/".
            String [] split = db.getPath().split("/");
            String db_path = "";
            for(int i = 0; i < split.length - 1; i++)
            {
                db_path += split[i] + "/";
            }
            Log.d("db_path", db_path);
            DB_PATH = db_path;
            try {
                copyDataBase();
                Log.d("db", "db copiada de assets");

            } catch (IOException e) {
                // A failed copy leaves no file behind, so the next start copies again.
                myContext.deleteDatabase(DB_NAME);
                throw new Error("Error copying database");
            }
        }

    }

    public void createDataBaseLocal() throws IOException{

        boolean dbExist = checkDataBaseLocal();

        if(!dbExist){

            this.getWritableDatabase();
            try {
                copyDataBaseLocal();
                Log.d("db", "db copiada local");

            } catch (IOException e) {
                // As in createDataBase, a failed local copy leaves no file and is raised as an Error.
                myContext.deleteDatabase(DB_NAME_LOCAL);
                throw new Error("Error copying database local");
            }
        }

    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = DB_PATH + DB_NAME;
            Log.d("myPath", myPath);
            // This flag opens the file without creating the LOCALIZED collator. The same flag is
            // used everywhere these files are opened.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch(Exception e){
            Log.d("db no existe", DB_NAME);
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from where it can be accessed and handled.
     * This is done by transferring ByteStream.
     * */
    public void copyDataBase() throws IOException {
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        Log.d("input db", myInput.toString());
        String outFileName = DB_PATH + DB_NAME;
        Log.d("outFileName", outFileName);
        // FileOutputStream truncates an existing file, so the asset fully replaces what the helper
        // created.
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
        // close() also closes myDataBase and myDataBaseLocal, so handles opened before a copy must
        // be reopened.
        this.close();
    }
    
    /**
     * Must run before queryList, querySingleton or insertQuery, which use myDataBase without
     * opening it. Only executeQuery opens it on demand.
     */
    public void openDataBase() throws SQLException {
        //Open the database
        String myPath = DB_PATH + DB_NAME;
        Log.d("db open", myPath);
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    @Override
    public synchronized void close() {

        // Either handle is null until its open method has run.
        if (myDataBase != null) {
            myDataBase.close();
            Log.d("close", "main close");
        }
        if (myDataBaseLocal != null) {
            myDataBaseLocal.close();
            Log.d("close", "checkin close");
        }

        super.close();

    }

    /**
     * Transform a query obtained into a ArrayList format with Map structure 
     * @param str is the query passed in a String format
     * @return a ArrayList with query data
    */
    public ArrayList<Map<String, String>> queryList(String str, String... args){
        
        ArrayList<Map<String, String>> result =
        new ArrayList<Map<String, String>>();
        Cursor c = myDataBase.rawQuery(str, args);
        String[] columns = c.getColumnNames();
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        c.moveToFirst();
        while (c.isAfterLast() == false) {
        	Map<String, String> row = new HashMap<String, String>();
        	for (String column: columns) {
        		row.put(column, c.getString(c.getColumnIndex(column)));
        	}
        	result.add(row);
        	c.moveToNext();
        }
        c.close();
        return result;
    }

    /**
     * Transform a query obtained into a ArrayList format with Map structure
     * @param str is the query passed in a String format
     * @return a ArrayList with query data
     */
    public ArrayList<Map<String, String>> queryListLocal(String str){

        ArrayList<Map<String, String>> result =
                new ArrayList<Map<String, String>>();
        // Same as queryList, but against the local file; myDataBaseLocal must already be open.
        Cursor c = myDataBaseLocal.rawQuery(str, null);
        String[] columns = c.getColumnNames();
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            Map<String, String> row = new HashMap<String, String>();
            for (String column: columns) {
                row.put(column, c.getString(c.getColumnIndex(column)));
            }
            result.add(row);
            c.moveToNext();
        }
        c.close();
        return result;
    }
    
    /**
     * Similar to queryList, it's used to obtain only the first row of a query
     * @param str is the query passed in a String format
     * @return a Map with query result
    */
    public Map <String,String> querySingleton(String str){

        // Only the first row is read. If there are no rows, an empty map is returned.
        Map <String,String> row = new HashMap<String, String>();
        Cursor c = myDataBase.rawQuery(str, null);
        String[] columns = c.getColumnNames();
        c.moveToFirst();
        if (c.isAfterLast() == false) {
            for (String column: columns) {
                row.put(column, c.getString(c.getColumnIndex(column)));
            }
            c.moveToNext();
        }
        c.close();
        return row;
    }

    /**
     * Similar to queryList, it's used to obtain only the first row of a query
     * @param str is the query passed in a String format
     * @return a Map with query result
     */
    public Map <String,String> querySingletonLocal(String str){

        Map <String,String> row = new HashMap<String, String>();
        Cursor c = myDataBaseLocal.rawQuery(str, null);
        String[] columns = c.getColumnNames();
        c.moveToFirst();
        if (c.isAfterLast() == false) {
            for (String column: columns) {
                row.put(column, c.getString(c.getColumnIndex(column)));
            }
            c.moveToNext();
        }
        c.close();
        return row;
    }

    /**
     * Run a query with no return data
     * @param str is the query passed in a String format
    */
    public void executeQuery(String str) {
        // The main file is opened lazily on first use.
        if (!mainIsOpen()) {
            openDataBase();
        }
        myDataBase.execSQL(str);
    }

    /**
     * Run a query with no return data
     * @param str is the query passed in a String format
     */
    public void executeQueryLocal(String str) {
        if (!localIsOpen()) {
            openDataBaseLocal();
        }
        myDataBaseLocal.execSQL(str);
    }
    
    /** 
     * Insert method abstraction using ContentValues
     * @param table is the table to insert to
     * @param str is a ContentValues instance with collected data
     * @return a long id of inserted value
    */
    public long insertQuery(String table, ContentValues str) {
        // insertOrThrow throws SQLException on failure instead of returning -1.
        return myDataBase.insertOrThrow(table, null, str);
    }

    /**
     * Always overwrites the main file from assets, even if it already exists.
     */
    public void forceCreateDataBase() {

        this.getWritableDatabase();
        try {
            copyDataBase();
            Log.d("db", "db copiada forzosamente");

        } catch (IOException e) {
            myContext.deleteDatabase(DB_NAME);
            throw new Error("Error copying database");
        }
    }

    public boolean mainIsOpen() {
        if (myDataBase == null) {
            return false;
        }
        return myDataBase.isOpen();
    }

    public void copyDataBaseLocal() throws IOException {
        InputStream myInput = myContext.getAssets().open(DB_NAME_LOCAL);
        Log.d("input db", myInput.toString());
        String outFileName = DB_PATH + DB_NAME_LOCAL;
        Log.d("outFileName", outFileName);
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
        this.close();
    }

    private boolean checkDataBaseLocal() {
        SQLiteDatabase checkDB = null;
        try {
            String myPath = DB_PATH + DB_NAME_LOCAL;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch(SQLiteException e){
            //database does't exist yet.
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    public boolean localIsOpen() {
        if (myDataBaseLocal == null) {
            return false;
        }
        return myDataBaseLocal.isOpen();
    }

    public void openDataBaseLocal() throws SQLException {
        //Open the database
        String myPath = DB_PATH + DB_NAME_LOCAL;
        Log.d("db open", myPath);
        myDataBaseLocal = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    public void forceCreateDataBaseLocal() {

        this.getWritableDatabase();
        try {
            copyDataBaseLocal();
            Log.d("db", "db copiada forzosamente");

        } catch (IOException e) {
            myContext.deleteDatabase(DB_NAME_LOCAL);
            throw new Error("Error copying database local");
        }
    }
}
