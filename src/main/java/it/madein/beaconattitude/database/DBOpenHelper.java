/*
 * Keeps one process-wide helper, plus shared readable and writable database handles, in static
 * fields. Callers must run createDB with a context first; before that, writeDB and readDB return
 * null. The first open of a handle creates the tables through onCreate, or runs onUpgrade when
 * DATABASE_VERSION is higher than the stored version. deleteAllData empties a table and closes the
 * shared handle, then clears both cached fields so the next accessor call opens them again. None
 * of the static accessors take a lock.
 */
package it.madein.beaconattitude.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This class is a subclass of SQLiteOpenHelper abstract class. which have
 * responsibilities to create database and create tables if not exist. and when
 * database version changes it drops the beacons table and recreates the tables.
 * 
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    /**
     * Set by the first createDB call. The public constructor can still create further helpers
     * outside this field.
     */
    private static DBOpenHelper mdbopenhelper = null;

    /**
     * Cached after the first writeDB call and reset to null by deleteAllData.
     */
    private static SQLiteDatabase mwritabledb = null;

    /**
     * Cached after the first readDB call and reset together with the writable handle.
     */
    private static SQLiteDatabase mreadabledb = null;

    /**
     * A public monitor that callers can synchronize on. The methods in this class do not lock on
     * it.
     */
    public static Object DB_LOCK = new Object();

    /**
     * @see SQLiteOpenHelper#SQLiteOpenHelper(Context, String,
     *      SQLiteDatabase.CursorFactory, int)
     */
    public DBOpenHelper(Context context) {
        // A null cursor factory gives the default cursors. The version passed here is compared
        // with the one stored in the database file when the file is first opened.
        super(context, DBConstant.DATABASE_NAME, null, DBConstant.DATABASE_VERSION);
    }

    /**
     * Returns the shared writable database
     */
    public static SQLiteDatabase writeDB() {
        // The handle is opened only once and only after createDB. Without a helper, null is
        // returned instead of an exception being thrown.
        if (mwritabledb == null && mdbopenhelper != null) {
            // The first open is where SQLiteOpenHelper runs onCreate or onUpgrade, so schema work
            // happens here.
            mwritabledb = mdbopenhelper.getWritableDatabase();
        }
        return mwritabledb;
    }

    public static DBOpenHelper createDB(Context context) {
        // Only the first call uses its context. Later calls ignore their argument and return the
        // same helper.
        if (mdbopenhelper == null) {
            mdbopenhelper = new DBOpenHelper(context);
        }
        return mdbopenhelper;
    }

    public static SQLiteDatabase readDB() {
        // SQLiteOpenHelper normally returns the same database object for reads as for writes, so
        // closing one closes the other.
        if (mreadabledb == null && mdbopenhelper != null) {
            mreadabledb = mdbopenhelper.getReadableDatabase();
        }
        return mreadabledb;
    }

    /**
     * @see SQLiteOpenHelper#onCreate(SQLiteDatabase)
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {

        // create table

        String createBeaconTableQRY = DBConstant.CREATE_DB_SQL_PREFIX
                + DBConstant.TABLE_BEACON
                + " (id integer primary key autoincrement,"
                + " "
                + DBConstant.NUMBER
                + " integer,"
                + " "
                + DBConstant.NAME
                + " text,"
                + " "
                + DBConstant.TYPE
                + " integer,"
                + " "
                + DBConstant.MAC_ADDRESS
                + " text,"
                + " "
                + DBConstant.TX_POWER
                + " integer,"
                + " "
                + DBConstant.RSSI
                + " integer,"
                + " "
                + DBConstant.UUID
                + " text,"
                + " "
                + DBConstant.MAJOR
                + " integer,"
                + " "
                + DBConstant.BEACON_ID
                + " text,"
                + " "
                + DBConstant.MINOR
                + " integer,"
                + " "
                + DBConstant.EDDYSTONE_URL
                + " text,"
                + " "

                + DBConstant.EDDYSTONE_UID
                + " text,"
                + " "
                + DBConstant.EDDYSTONE_INSTANCE
                + " text,"


                + " "
                + DBConstant.TLM_VERSION
                + " integer,"

                + " "
                + DBConstant.TLM_BATTERY_LEVEL
                + " integer,"

                + " "
                + DBConstant.TLM_TEMPERATURE
                + " real,"

                + " "
                + DBConstant.TLM_TRANSMISSIONS
                + " text,"

                + " "
                + DBConstant.TLM_ELAPSED_TIME
                + " text,"


                + " "
                + DBConstant.ATTITUDE_TEXT
                + " text,"

                + " "
                + DBConstant.TEMPLATE_TYPE
                + " integer,"

                + " "
                + DBConstant.CUSTOM_URL
                + " text,"

                + " "
                + DBConstant.WEB_TITLE
                + " text,"
                + " "
                + DBConstant.WEB_DESCRIPTION
                + " text,"
                + " "
                + DBConstant.FAVICON_URL
                + " text,"
                + " "
                + DBConstant.IS_PINNED
                + " integer,"
                + " "
                + DBConstant.DISTANCE
                + " real,"
                + " "
                + DBConstant.LASTTIME
                + " text"
                + ")";




        // Because of IF NOT EXISTS, this statement does nothing when onUpgrade calls onCreate
        // again and the pinned table already exists.
        String createPinnedTableQRY = DBConstant.CREATE_DB_SQL_PREFIX
                + DBConstant.TABLE_PINNED
                + " (id integer primary key autoincrement,"
                + " "
                + DBConstant.NUMBER
                + " integer,"
                + " "
                + DBConstant.NAME
                + " text,"
                + " "
                + DBConstant.TYPE
                + " integer,"
                + " "
                + DBConstant.MAC_ADDRESS
                + " text,"
                + " "
                + DBConstant.TX_POWER
                + " integer,"
                + " "
                + DBConstant.RSSI
                + " integer,"
                + " "
                + DBConstant.UUID
                + " text,"
                + " "
                + DBConstant.BEACON_ID
                + " text,"
                + " "
                + DBConstant.MAJOR
                + " integer,"
                + " "
                + DBConstant.MINOR
                + " integer,"
                + " "
                + DBConstant.EDDYSTONE_URL
                + " text,"
                + " "

                + DBConstant.EDDYSTONE_UID
                + " text,"
                + " "
                + DBConstant.EDDYSTONE_INSTANCE
                + " text,"


                + " "
                + DBConstant.TLM_VERSION
                + " integer,"

                + " "
                + DBConstant.TLM_BATTERY_LEVEL
                + " integer,"

                + " "
                + DBConstant.TLM_TEMPERATURE
                + " real,"

                + " "
                + DBConstant.TLM_TRANSMISSIONS
                + " text,"

                + " "
                + DBConstant.TLM_ELAPSED_TIME
                + " text,"


                + " "
                + DBConstant.ATTITUDE_TEXT
                + " text,"

                + " "
                + DBConstant.TEMPLATE_TYPE
                + " integer,"

                + " "
                + DBConstant.CUSTOM_URL
                + " text,"

                + " "
                + DBConstant.WEB_TITLE
                + " text,"
                + " "
                + DBConstant.WEB_DESCRIPTION
                + " text,"
                + " "
                + DBConstant.FAVICON_URL
                + " text,"
                + " "
                + DBConstant.IS_PINNED
                + " integer,"
                + " "
                + DBConstant.DISTANCE
                + " real,"
                + " "
                + DBConstant.LASTTIME
                + " text"
                + ")";



        // Both statements run inside the transaction that SQLiteOpenHelper opens around onCreate.
        // If either one fails, the transaction is rolled back and the open fails.
        db.execSQL(createBeaconTableQRY);
        db.execSQL(createPinnedTableQRY);
    }

    /**
     * @see SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A warning is logged on every version change, naming the old and new version numbers.
        Log.w("---[DEBUG]----", "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Only the beacons table is dropped, and every beacon row is lost with it.
        db.execSQL(DBConstant.DELETE_DB_SQL_PREFIX + DBConstant.TABLE_BEACON);

        // Recreates beacons with the current columns and leaves pinned untouched.
        onCreate(db);

    }

    /**
     * This method delete all data from particular table
     * 
     * @param tableName
     *            table in which delete all data
     * @return no of rows deleted
     */
    public synchronized int deleteAllData(String tableName) {
        // tableName is put into the statement as given. The null where clause deletes every row,
        // and the method returns how many rows were removed. The shared databases are closed with
        // it, so writeDB and readDB open them again.
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        int deleteRows = sqliteDatabase.delete(tableName, null, null);
        // This is the same database object that writeDB and readDB cached, because the helper
        // reuses its open database.
        sqliteDatabase.close();
        // If the fields were not reset, writeDB and readDB would keep returning the closed handle,
        // and queries on it throw IllegalStateException.
        mwritabledb = mreadabledb = null;
        // For example, a table holding 3 rows gives 3, and an empty table gives 0.
        return deleteRows;
    }
}
