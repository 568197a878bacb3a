/*
 * Names for the SQLite database and its version, for the two tables, and for every column that
 * DBOpenHelper uses in its CREATE statements. It also holds the SQL prefixes for creating and
 * dropping tables. Both tables use the same column names.
 */
package it.madein.beaconattitude.database;

/**
 * This class contains constants which are used for table attribute
 *
 */
public class DBConstant {
    /** Database name */
    public static final String DATABASE_NAME = "beaconscan_database";

    /** Database version */
    public static final int DATABASE_VERSION = 1;

    /**
     * Only this table is dropped when the version changes. Because of IF NOT EXISTS, the pinned
     * table keeps its existing layout and rows.
     */
    public static final String TABLE_BEACON = "beacons";

    /**
     * This table has the same columns as beacons, but BeaconID is declared before Major.
     */
    public static final String TABLE_PINNED = "pinned";

    /**
     * Matches the literal "id integer primary key autoincrement" column in both CREATE statements.
     */
    public static final String TBL_COLUMN_ID = "id";

    public static final String NUMBER = "Number";

    public static final String NAME = "Name";

    public static final String TYPE = "Type";

    public static final String MAC_ADDRESS = "macAddress";

    public static final String TX_POWER = "txPower";

    public static final String RSSI = "RSSI";

    public static final String WEB_TITLE = "webTitle";

    public static final String WEB_DESCRIPTION = "webDescription";

    public static final String FAVICON_URL = "faviconUrl";

    public static final String UUID = "UUID";

    public static final String MAJOR = "Major";

    public static final String BEACON_ID = "BeaconID";

    public static final String MINOR = "Minor";

    public static final String EDDYSTONE_URL = "eddystoneURL";

    public static final String TEMPLATE_TYPE = "templateType";

    public static final String CUSTOM_URL = "customUrl";

    public static final String EDDYSTONE_UID = "eddystoneUID";

    public static final String EDDYSTONE_INSTANCE = "eddystoneInstance";

    public static final String TLM_VERSION = "tlmVersion";

    public static final String TLM_BATTERY_LEVEL = "tlmBatteryLevel";

    public static final String TLM_TEMPERATURE = "tlmTemperature";

    /**
     * This value and the elapsed time are stored in text columns, while the temperature uses a
     * real column.
     */
    public static final String TLM_TRANSMISSIONS = "tlmTransmissions";

    public static final String TLM_ELAPSED_TIME = "tlmElapsedTime";

    public static final String ATTITUDE_TEXT = "attitudeText";







    public static final String LASTTIME = "lastTime";

    public static final String DISTANCE = "distance";

    /**
     * Stored in an integer column, since SQLite has no boolean type.
     */
    public static final String IS_PINNED = "isPinned";



    public static String SPLIT_STRING = "#";

    /** SQL create query prefix */
    public static final String CREATE_DB_SQL_PREFIX = "CREATE TABLE IF NOT EXISTS ";

    /** SQL delete query prefix */
    public static final String DELETE_DB_SQL_PREFIX = "DROP TABLE IF EXISTS ";
}
