/*
 * Stores and retrieves beacon records in a SQLite database reached through a DBOpenHelper, using
 * two tables, beacons and pinned, that hold the same columns; most lookups are keyed by
 * eddystoneURL. The data methods are synchronized on the manager and also take the static
 * DBOpenHelper.DB_LOCK, so database work through any DBManager is serialized, and nested calls
 * such as the pinned-table check re-enter both locks on the same thread. Writes build
 * ContentValues or bound statements from BeaconModel fields, while reads copy cursor columns into
 * new or passed models; the existence checks also merge stored attitude fields into the caller's
 * model. The constructor prepares the schema and then publishes itself as the static instance that
 * getInstance returns.
 */
package it.madein.beaconattitude.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import it.madein.beaconattitude.app.BeaconAttitudeApp;
import it.madein.beaconattitude.model.BeaconModel;
import it.madein.beaconattitude.utils.ResourceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// Class to manage Beacon database
public class DBManager {

	/** helper giving access to the database used by this application */
	private DBOpenHelper mdbhelper;

	/**
	 * Holds the most recently constructed manager; it stays null until a constructor has run, and
	 * each later construction replaces it.
	 */
	private static DBManager instance = null;

	/**
	 * Prefix for the row lookups below; each caller appends a table name and a where clause with a
	 * ? placeholder, so the key is bound rather than pasted into the SQL text.
	 */
	private final String SELECT_DB_STR = "select * from ";
	/**
	 * Prefix for the two single-table deletes, completed the same way with a table name and an
	 * eddystoneURL placeholder.
	 */
	private final String DELETE_DB_STR = "delete from ";

	private final String REPLACE_ROW_STR = " ";


	// Constructor
	public DBManager(Context context) {
		// The helper is built first because every method below reaches the database only through
		// it; the context goes straight to the helper and is not kept in this class.
		super();

		mdbhelper = new DBOpenHelper(context);

		// The upgrade runs under the shared DB_LOCK that every data method takes, so it cannot
		// overlap another manager's read or write. Because onUpgrade is called directly with 0 for
		// both versions, it runs on each construction rather than only when the helper detects a
		// version change.
		synchronized (DBOpenHelper.DB_LOCK) {
			// Create and upgrade database if needed
			mdbhelper.onUpgrade(mdbhelper.getWritableDatabase(), 0, 0);
		}

		// Set only after the schema step has finished in this thread.
		instance = this;
	}


	/**
	 * Returns the static reference set by the constructor, or null if no manager has been built
	 * yet; it never creates one.
	 */
	public static DBManager getInstance() {
                return instance;
        }


	// Add a new beacon in database
	public synchronized void addNewBeacon(BeaconModel beaconModel) {

			// Holding both the instance monitor and the static DB_LOCK serializes inserts across
			// every DBManager, so the max(Number) read and the insert that follows it cannot
			// interleave with another insert made through this class.
			synchronized (DBOpenHelper.DB_LOCK) {

					// Keys must match column names of the beacons schema; a key with no matching
					// column makes insert return -1 instead of throwing.
					ContentValues mContentValues = new ContentValues();
			
			 
					// Fields
					mContentValues.put("Name", 	beaconModel.name);
					mContentValues.put("Type",    beaconModel.type);
					mContentValues.put("macAddress",  	beaconModel.macAddress);
					mContentValues.put("txPower",  	beaconModel.txPower);
					mContentValues.put("RSSI",  	beaconModel.rssi);
			
					mContentValues.put("UUID", 	beaconModel.uuid);
					mContentValues.put("Major",  	beaconModel.major);
					mContentValues.put("Minor",  	beaconModel.minor);
			
					mContentValues.put("BeaconID", beaconModel.beaconID);
			
					mContentValues.put("eddystoneURL", 	beaconModel.eddystoneURL);
					mContentValues.put("eddystoneUID", 	beaconModel.eddystoneUID);
					mContentValues.put("eddystoneInstance", 	beaconModel.eddystoneInstance);
			
					// TLM Fields
					mContentValues.put("tlmVersion", 	    beaconModel.tlmVersion);
					mContentValues.put("tlmBatteryLevel", 	beaconModel.tlmBatteryLevel);
					mContentValues.put("tlmTemperature", 	beaconModel.tlmTemperature);
					mContentValues.put("tlmTransmissions", 	beaconModel.tlmTransmissions);
					mContentValues.put("tlmElapsedTime",    beaconModel.tlmElapsedTime);
			
					// Attitude fields
					mContentValues.put("attitudeText", 	beaconModel.attitudeText);	
					mContentValues.put("templateType", 	beaconModel.templateType);
					mContentValues.put("customUrl", 	beaconModel.customUrl);
					mContentValues.put("webTitle", 	beaconModel.webTitle);
					mContentValues.put("webDescription", 	beaconModel.webDescription);
					mContentValues.put("faviconUrl", 	beaconModel.favIconUrl);			
					// A new row always starts unpinned; the model's isPinned flag is not read
					// here, and only updateBeacon and setPinnedState write that column from the
					// caller.
					mContentValues.put("isPinned", 	0);
					mContentValues.put("distance", beaconModel.distance);

					// Stored as given; the readers parse lastTime back with Long.parseLong, so it
					// must remain a whole number.
					mContentValues.put("lastTime", beaconModel.lastTime);
			
					// SQL statement
					SQLiteDatabase mSQLiteDatabase = mdbhelper.getWritableDatabase();
			
					// When the helper returns no database nothing is inserted and the model's
					// number is left unchanged.
					if (mSQLiteDatabase != null) {

							// Beacon Number position
							long pos = DatabaseUtils.longForQuery(mSQLiteDatabase, "select ifnull(max(Number), 0) from beacons", null);
							// Number is the highest stored Number plus one, so it stays unique after
							// a beacon is deleted. The value is also written back into the model, so
							// the caller sees the number that was stored.
							beaconModel.number = (int) pos + 1;
							// Example: with an empty table the query yields 0 and the new row gets
							// Number 1; with stored Numbers 1, 2 and 5 it yields 5 and the new row
							// gets 6, so gaps left by deletions are never refilled.
							mContentValues.put("Number", beaconModel.number);
			
							// Insert
							mSQLiteDatabase.insert("beacons", null, mContentValues);
			
							// Close database
							mSQLiteDatabase.close();
					}

			}

			return;
			
	}

	
	/**
	 * Overwrites every column except Number in the beacons rows whose eddystoneURL equals the
	 * model's, so Number keeps the value given at insertion; when no row matches nothing is
	 * written and no row is created.
	 */
	public synchronized void updateBeacon(BeaconModel beaconModel) {

			synchronized (DBOpenHelper.DB_LOCK) {

					ContentValues mContentValues = new ContentValues();
					
						
							// Fields
							mContentValues.put("Name", 	beaconModel.name);
							mContentValues.put("Type",    beaconModel.type);	
							mContentValues.put("macAddress",  	beaconModel.macAddress);
							mContentValues.put("txPower",  	beaconModel.txPower);
							mContentValues.put("RSSI",  	beaconModel.rssi);
							mContentValues.put("BeaconID", beaconModel.beaconID);
					
							mContentValues.put("UUID", 	beaconModel.uuid);
							mContentValues.put("Major",  	beaconModel.major);
							mContentValues.put("Minor",  	beaconModel.minor);
					
							mContentValues.put("eddystoneURL", 	beaconModel.eddystoneURL);
							mContentValues.put("eddystoneUID", 	beaconModel.eddystoneUID);
							mContentValues.put("eddystoneInstance", 	beaconModel.eddystoneInstance);
					
							// TLM Fields
							mContentValues.put("tlmVersion", 	        beaconModel.tlmVersion);
							mContentValues.put("tlmBatteryLevel", 	    beaconModel.tlmBatteryLevel);
							mContentValues.put("tlmTemperature", 	    beaconModel.tlmTemperature);
							mContentValues.put("tlmTransmissions", 		beaconModel.tlmTransmissions);			
							mContentValues.put("tlmElapsedTime", 		beaconModel.tlmElapsedTime);
			
							// Attitude fields
							mContentValues.put("attitudeText", 	beaconModel.attitudeText);
							mContentValues.put("templateType", 	beaconModel.templateType);
							mContentValues.put("customUrl", 	beaconModel.customUrl);
							mContentValues.put("webTitle", 	beaconModel.webTitle);
							mContentValues.put("webDescription", 	beaconModel.webDescription);
							mContentValues.put("faviconUrl", 	beaconModel.favIconUrl);			
							// The boolean is stored as 1 or 0; the readers treat any value above 0
							// as pinned.
							if (beaconModel.isPinned)
									mContentValues.put("isPinned", 	1);
							else
									mContentValues.put("isPinned", 	0);
							
							mContentValues.put("distance", beaconModel.distance);

							mContentValues.put("lastTime", beaconModel.lastTime);
					
					// SQL statement
					SQLiteDatabase mSQLiteDatabase = mdbhelper.getWritableDatabase();
					
					// String.valueOf turns a null eddystoneURL into the text "null", which never
					// equals a SQL NULL, so rows inserted with a null URL cannot be matched by
					// this update.
					if (mSQLiteDatabase != null) {
					
							// Update
							mSQLiteDatabase.update("beacons", mContentValues,
									"eddystoneURL = ?",
									new String[] { String.valueOf(beaconModel.eddystoneURL) });
					
							// Close database
							mSQLiteDatabase.close();
					}

			}
					
		return;
	}

	// Delete a beacon from the database
	public synchronized void deleteBeacon(String eddystone) {

		// Removes every beacons row whose eddystoneURL equals the argument; the pinned table is
		// left as it is, so a pinned copy remains until deleteBeaconInPinnedTable removes it.
		synchronized (DBOpenHelper.DB_LOCK) {
				
				// SQL statement
				SQLiteDatabase mSQLiteDatabase = mdbhelper.getWritableDatabase();
				
				if (mSQLiteDatabase != null) {
						// Create Sql statement
						StringBuilder mStringBuilder = new StringBuilder();
						mStringBuilder.append(DELETE_DB_STR)
							.append("beacons")
							.append(" where ")
							.append("eddystoneURL")
							.append(" = ?");
				
						// The URL is bound to the placeholder rather than written into the SQL
						// text, so quotes in it are matched literally; a URL with no row makes
						// this a no-op.
						mSQLiteDatabase.execSQL(mStringBuilder.toString(),
								new Object[] { String.valueOf(eddystone) });
				
						// Close database
						mSQLiteDatabase.close();
				}

		}

		return;
	}
	
	// Delete all beacons from the database
	public synchronized void deleteAllBeacons() {

		// Clears the beacons table only, leaving pinned rows in place. Since Number is derived
		// from max(Number), the next addNewBeacon after this starts again at 1.
		synchronized (DBOpenHelper.DB_LOCK) {
				
				// SQL statement
				SQLiteDatabase mSQLiteDatabase = mdbhelper.getWritableDatabase();
				
				if (mSQLiteDatabase != null) {
					
						// Delete all records
						mSQLiteDatabase.delete("beacons", null, null);
				
						// Close database
						mSQLiteDatabase.close();
				}

		}

		return;
	}


	// Check if a beacon is already present
	public synchronized boolean isBeaconExist(BeaconModel beaconModel) {

		// Besides returning whether a beacons row exists for the model's URL, this copies the
		// stored attitude text, template, custom URL, web title, description and favicon into the
		// passed model, overwriting whatever it held for them; on a miss the model is untouched.
		synchronized (DBOpenHelper.DB_LOCK) {
				
				// Create Sql statement
				StringBuilder mStringBuilder = new StringBuilder();
				mStringBuilder.append(SELECT_DB_STR)
							.append("beacons")
							.append(" where ")
							.append("eddystoneURL")
							.append(" = ?");
				
				// SQL statement
				SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();
				
				if (mSQLiteDatabase != null) {
				
						// Cursor
						Cursor mCursor = mSQLiteDatabase.rawQuery(mStringBuilder.toString(),
								new String[] { String.valueOf(beaconModel.eddystoneURL) });
				
						// Only the first matching row is read; if several rows share the URL, the
						// rest are ignored.
						if (mCursor.getCount() > 0) {
								mCursor.moveToFirst();
				
								// Retrieve data from database
								beaconModel.attitudeText = mCursor.getString(mCursor.getColumnIndex("attitudeText"));
								beaconModel.templateType = mCursor.getInt(mCursor.getColumnIndex("templateType"));	
								beaconModel.customUrl = mCursor.getString(mCursor.getColumnIndex("customUrl"));
								beaconModel.webTitle = mCursor.getString(mCursor.getColumnIndex("webTitle"));
								beaconModel.webDescription = mCursor.getString(mCursor.getColumnIndex("webDescription"));
								beaconModel.favIconUrl = mCursor.getString(mCursor.getColumnIndex("faviconUrl"));
								
								// Pinned state is taken from the separate pinned table rather than
								// this row's isPinned column, and the flag is only ever set to
								// true here. The nested call re-enters the instance monitor and
								// DB_LOCK, which Java allows for the thread already holding them.
								if (isExistInPinnedTable(beaconModel.eddystoneURL))
										beaconModel.isPinned = true;								
				
								// Closed here because the return that follows bypasses the close
								// after the if block.
								mCursor.close();
				
								return true;						 
						}
				
						// Close cursor 
						mCursor.close();
				}

		}

		// Reached when no row matches or no database is available; the model is then left
		// unchanged.
		return false;
	}


	// Check if a beacon ID is already present
        public synchronized boolean isBeaconIDExist(BeaconModel beaconModel) {

		// Performs the same lookup and attitude merge as isBeaconExist, but matches on the
		// BeaconID column, using the model's beaconID as the bound value.
		synchronized (DBOpenHelper.DB_LOCK) {
		
				// Create Sql statement
			StringBuilder mStringBuilder = new StringBuilder();
			mStringBuilder.append(SELECT_DB_STR)
				    .append("beacons")
				    .append(" where ")
				    .append("BeaconID")
				    .append(" = ?");
		
				// SQL statement
		SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();
		
		if (mSQLiteDatabase != null) {
		
				// Cursor
				Cursor mCursor = mSQLiteDatabase.rawQuery(mStringBuilder.toString(),
						new String[] { String.valueOf(beaconModel.beaconID) });
		
				if (mCursor.getCount() > 0) {
						mCursor.moveToFirst();
		
						// Retrieve data from database
						beaconModel.attitudeText = mCursor.getString(mCursor.getColumnIndex("attitudeText"));
						beaconModel.templateType = mCursor.getInt(mCursor.getColumnIndex("templateType"));		
						beaconModel.customUrl = mCursor.getString(mCursor.getColumnIndex("customUrl"));		
						beaconModel.webTitle = mCursor.getString(mCursor.getColumnIndex("webTitle"));		
						beaconModel.webDescription = mCursor.getString(mCursor.getColumnIndex("webDescription"));		
						beaconModel.favIconUrl = mCursor.getString(mCursor.getColumnIndex("faviconUrl"));		
								
						
						// The pinned lookup still uses the model's eddystoneURL, not the BeaconID
						// matched above.
						if (isExistInPinnedTable(beaconModel.eddystoneURL))
								beaconModel.isPinned = true;	
						
						
						mCursor.close();
		
						return true;						 
				}
		
				// Close cursor 
				mCursor.close();
		}

		}

		return false;
	}

	
	// Check if a beacon data are completed
	public synchronized boolean isBeaconDataCompleted(BeaconModel beaconModel) {
		
		// Merges the stored attitude fields into the model exactly as isBeaconExist does, then
		// lets the model judge completeness from its own fields; a missing row yields false
		// without asking the model.
		synchronized (DBOpenHelper.DB_LOCK) {

				// Create Sql statement
				StringBuilder mStringBuilder = new StringBuilder();
				mStringBuilder.append(SELECT_DB_STR)
					.append("beacons")
					.append(" where ")
					.append("eddystoneURL")
					.append(" = ?");
		
				// SQL statement
				SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();
		
				if (mSQLiteDatabase != null) {
		
						// Cursor
						Cursor mCursor = mSQLiteDatabase.rawQuery(mStringBuilder.toString(),
								new String[] { String.valueOf(beaconModel.eddystoneURL) });
		
						if (mCursor.getCount() > 0) {
								mCursor.moveToFirst();
		
								// Retrieve data from database
								beaconModel.attitudeText = mCursor.getString(mCursor.getColumnIndex("attitudeText"));
								beaconModel.templateType = mCursor.getInt(mCursor.getColumnIndex("templateType"));		
								beaconModel.customUrl = mCursor.getString(mCursor.getColumnIndex("customUrl"));		
								beaconModel.webTitle = mCursor.getString(mCursor.getColumnIndex("webTitle"));		
								beaconModel.webDescription = mCursor.getString(mCursor.getColumnIndex("webDescription"));		
								beaconModel.favIconUrl = mCursor.getString(mCursor.getColumnIndex("faviconUrl"));		
										
								if (isExistInPinnedTable(beaconModel.eddystoneURL))
										beaconModel.isPinned = true;	
		
								// Evaluated after the merge, so the model judges the stored
								// attitude values rather than the ones it arrived with.
								boolean isDataCompleted = beaconModel.isBeaconDataCompleted();
		
								mCursor.close();
		
								// Return if beacon data are completed
								return isDataCompleted;
						}
		
						// Close cursor 
						mCursor.close();
				}

		}

		return false;
	}
	
	// Get beacon model from eddystone url
	public synchronized BeaconModel getBeaconModel(String eddystone) {
		
			// Builds a new model from every column of the first beacons row with the given URL and
			// returns null when there is none, so callers must check for null. The argument passes
			// through String.valueOf, so null searches for the text "null".
			synchronized (DBOpenHelper.DB_LOCK) {
					
					// SQL statement
					SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();

					if (mSQLiteDatabase != null) {

							// Create Sql statement
							StringBuilder mStringBuilder = new StringBuilder();
							mStringBuilder.append(SELECT_DB_STR)
								.append("beacons")
								.append(" where ")
								.append("eddystoneURL")
								.append(" = ?");
					
							// Cursor
							Cursor mCursor = mSQLiteDatabase.rawQuery(mStringBuilder.toString(),
									new String[] { String.valueOf(eddystone) });
							
							if (mCursor.getCount() > 0) {
									mCursor.moveToFirst();

									// Retrieve data from database
									BeaconModel beaconModel = new BeaconModel();
									beaconModel.number = mCursor.getInt(mCursor.getColumnIndex("Number"));
									beaconModel.name = mCursor.getString(mCursor.getColumnIndex("Name"));
									beaconModel.type = mCursor.getInt(mCursor.getColumnIndex("Type"));

									beaconModel.macAddress = mCursor.getString(mCursor.getColumnIndex("macAddress"));
									beaconModel.txPower = mCursor.getInt(mCursor.getColumnIndex("txPower"));
									beaconModel.rssi = mCursor.getInt(mCursor.getColumnIndex("RSSI"));
									
									beaconModel.uuid = mCursor.getString(mCursor.getColumnIndex("UUID"));
									beaconModel.major = mCursor.getInt(mCursor.getColumnIndex("Major"));
									beaconModel.minor = mCursor.getInt(mCursor.getColumnIndex("Minor"));
									
									beaconModel.eddystoneURL = mCursor.getString(mCursor.getColumnIndex("eddystoneURL"));
									beaconModel.eddystoneUID = mCursor.getString(mCursor.getColumnIndex("eddystoneUID"));
									beaconModel.eddystoneInstance = mCursor.getString(mCursor.getColumnIndex("eddystoneInstance"));
									
									beaconModel.tlmVersion = mCursor.getInt(mCursor.getColumnIndex("tlmVersion"));
									beaconModel.tlmBatteryLevel = mCursor.getInt(mCursor.getColumnIndex("tlmBatteryLevel"));
									beaconModel.tlmTemperature = mCursor.getFloat(mCursor.getColumnIndex("tlmTemperature"));
									// The TLM counters are read as text and parsed; a SQL NULL or
									// non-numeric text makes Long.parseLong throw
									// NumberFormatException out of this method.
									beaconModel.tlmTransmissions = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("tlmTransmissions")));
									beaconModel.tlmElapsedTime = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("tlmElapsedTime")));
									
									beaconModel.attitudeText = mCursor.getString(mCursor.getColumnIndex("attitudeText"));
									beaconModel.templateType = mCursor.getInt(mCursor.getColumnIndex("templateType"));		
									beaconModel.customUrl = mCursor.getString(mCursor.getColumnIndex("customUrl"));		
									beaconModel.webTitle = mCursor.getString(mCursor.getColumnIndex("webTitle"));		
									beaconModel.webDescription = mCursor.getString(mCursor.getColumnIndex("webDescription"));		
									beaconModel.favIconUrl = mCursor.getString(mCursor.getColumnIndex("faviconUrl"));		
									
									// Here isPinned comes from the row itself, unlike
									// isBeaconExist, which consults the pinned table; any positive
									// value counts as pinned, and 0 or a negative value as not
									// pinned.
									int isPinned = mCursor.getInt(mCursor.getColumnIndex("isPinned"));
									if (isPinned > 0)
										
											beaconModel.isPinned = true;	
									else
											beaconModel.isPinned = false;
									
									beaconModel.distance = mCursor.getDouble(mCursor.getColumnIndex("distance"));
									// lastTime follows the same parse rule as the TLM counters and
									// must be stored as a whole number.
									beaconModel.lastTime = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("lastTime")));

									// Close cursor 
									mCursor.close();

									return beaconModel;

							}
							
							mCursor.close();

					}

			}

			return null;
	}
	
	
	
	// Load database
	public synchronized List<BeaconModel> loadDatabase() {
		
		// Returns one new model per beacons row; the list is empty when the table is empty or the
		// database cannot be opened, and never null. The query has no ORDER BY, so the list order
		// is whatever SQLite returns.
		synchronized (DBOpenHelper.DB_LOCK) {

				// SQL statement
				SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();
				
				// List for beacons 
				List<BeaconModel> mList = new ArrayList<BeaconModel>();
				
				if (mSQLiteDatabase != null) {
						// Cursor
						Cursor mCursor = mSQLiteDatabase.rawQuery("select * from " + "beacons", null);
						if (mCursor.getCount() > 0) {
						// The do-while reads the current row before calling moveToNext, so the
						// first row is not skipped and the loop ends after the last row.
						if (mCursor.moveToFirst()) 
								do {
								// Retrieve data from database
								BeaconModel beaconModel = new BeaconModel();
								beaconModel.number = mCursor.getInt(mCursor.getColumnIndex("Number"));
								beaconModel.name = mCursor.getString(mCursor.getColumnIndex("Name"));
								beaconModel.type = mCursor.getInt(mCursor.getColumnIndex("Type"));

								beaconModel.macAddress = mCursor.getString(mCursor.getColumnIndex("macAddress"));
								beaconModel.txPower = mCursor.getInt(mCursor.getColumnIndex("txPower"));
								beaconModel.rssi = mCursor.getInt(mCursor.getColumnIndex("RSSI"));				
								
								beaconModel.uuid = mCursor.getString(mCursor.getColumnIndex("UUID"));
								beaconModel.major = mCursor.getInt(mCursor.getColumnIndex("Major"));
								beaconModel.minor = mCursor.getInt(mCursor.getColumnIndex("Minor"));
								
								beaconModel.eddystoneURL = mCursor.getString(mCursor.getColumnIndex("eddystoneURL"));
								beaconModel.eddystoneUID = mCursor.getString(mCursor.getColumnIndex("eddystoneUID"));
								beaconModel.eddystoneInstance = mCursor.getString(mCursor.getColumnIndex("eddystoneInstance"));
								
								beaconModel.tlmVersion = mCursor.getInt(mCursor.getColumnIndex("tlmVersion"));
								beaconModel.tlmBatteryLevel = mCursor.getInt(mCursor.getColumnIndex("tlmBatteryLevel"));
								beaconModel.tlmTemperature = mCursor.getFloat(mCursor.getColumnIndex("tlmTemperature"));
								beaconModel.tlmTransmissions = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("tlmTransmissions")));												
								beaconModel.tlmElapsedTime = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("tlmElapsedTime")));
												
								beaconModel.attitudeText = mCursor.getString(mCursor.getColumnIndex("attitudeText"));
								beaconModel.templateType = mCursor.getInt(mCursor.getColumnIndex("templateType"));		
								beaconModel.customUrl = mCursor.getString(mCursor.getColumnIndex("customUrl"));		
								beaconModel.webTitle = mCursor.getString(mCursor.getColumnIndex("webTitle"));		
								beaconModel.webDescription = mCursor.getString(mCursor.getColumnIndex("webDescription"));		
								beaconModel.favIconUrl = mCursor.getString(mCursor.getColumnIndex("faviconUrl"));		
										
								int isPinned = mCursor.getInt(mCursor.getColumnIndex("isPinned"));
								
								// Pinned state is read from the row's own column; the pinned table
								// is not consulted here.
								if (isPinned > 0)
													
										beaconModel.isPinned = true;	
								else
										beaconModel.isPinned = false;
										
								beaconModel.distance = mCursor.getDouble(mCursor.getColumnIndex("distance"));
								beaconModel.lastTime = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("lastTime")));
								
								// Each model is a fresh object, so callers can keep or change the
								// returned entries without affecting the database.
								mList.add(beaconModel);
				
								} while (mCursor.moveToNext());
				
						}

						// Close cursor
						mCursor.close();

				}

				return mList;

		}
				
	}
	
	// Get last time value from eddistone
	public synchronized long getLastTime(String eddystoneUrl) {
			
			// Reads only the lastTime of the first row for the URL; the 0 returned for a missing
			// row or a missing database cannot be told apart from a stored 0.
			synchronized (DBOpenHelper.DB_LOCK) {
					// SQL statement
					SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();

					if (mSQLiteDatabase != null) {

							// Create Sql statement
							StringBuilder mStringBuilder = new StringBuilder();
							mStringBuilder.append(SELECT_DB_STR)
								.append("beacons")
								.append(" where ")
								.append("eddystoneURL")
								.append(" = ?");

							// Cursor
							Cursor mCursor = mSQLiteDatabase.rawQuery(mStringBuilder.toString(),
									new String[] { String.valueOf(eddystoneUrl) });
							long lastTime;

							if (mCursor.getCount() > 0) {
									mCursor.moveToFirst();

									lastTime = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("lastTime")));

									// Close cursor 
									mCursor.close();							

									return lastTime;

							}

							mCursor.close();

					}

				// Also reached when the helper gives no database.
				return 0;
		}

	}
	
	// Update last time value in database
	public synchronized boolean updateLastTime(String eddystone) {
			
		// The timestamp is taken before DB_LOCK is acquired, so under contention the stored value
		// is the time of the call, not of the write. It is milliseconds since the epoch as decimal
		// text, which matches what the readers parse with Long.parseLong.
		String currentTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
		
			synchronized (DBOpenHelper.DB_LOCK) {
		

					// SQL statement
					SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();

					if (mSQLiteDatabase != null) {

							// SQLite Update
							StringBuilder mStringBuilder = new StringBuilder();
							// A compiled statement is used here, unlike the ContentValues updates,
							// so the count of changed rows can be read back.
							mStringBuilder.append("Update beacons SET ")
								.append("lastTime")
								.append(" = ?")
								.append(" WHERE ")
								.append("eddystoneURL")
								.append(" = ?");

							// Statement (count is the number of rows updated)
							SQLiteStatement statement = mSQLiteDatabase.compileStatement(mStringBuilder.toString());
							// Values are bound as text in placeholder order: the new time first,
							// then the URL to match.
							statement.bindAllArgsAsStrings(new String[] { currentTime, String.valueOf(eddystone) });
							// executeUpdateDelete returns the number of rows the UPDATE changed, 0
							// when no row has this URL.
							int count = statement.executeUpdateDelete();
							statement.close();

							// True when at least one row had the URL, so the result also serves as
							// an existence check.
							if (count > 0) {

									return true;
							}

					}

				return false;
		}

	}

	// Update attitude data, such as custom text and template type
	public synchronized boolean updateAttitudeData(BeaconModel beaconModel) {

			// Writes only attitudeText, templateType and customUrl for the rows with the model's
			// URL; the web title, description, favicon and all scan fields keep their stored
			// values.
			synchronized (DBOpenHelper.DB_LOCK) {
					// SQL statement
					SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();

					if (mSQLiteDatabase != null) {

							ContentValues mContentValues = new ContentValues();
							
							// Fields
							mContentValues.put("attitudeText", 	beaconModel.attitudeText);
							mContentValues.put("templateType", 	beaconModel.templateType);
							mContentValues.put("customUrl", 	beaconModel.customUrl);

							
							mSQLiteDatabase.update("beacons", mContentValues, "eddystoneURL = ?",
									new String[] { String.valueOf(beaconModel.eddystoneURL) });

					}
			}
			return false;
	}



	// Get beacon number from eddistone
	public synchronized int getBeaconNumber(String eddystoneUrl) {
			
			// Returns the Number stored in the first row for this URL, or -1 when no row matches
			// or the database cannot be opened; addNewBeacon numbers rows from 1, so -1 is not a
			// value it assigns.
			synchronized (DBOpenHelper.DB_LOCK) {
					// SQL statement
					SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();

					if (mSQLiteDatabase != null) {

							// Create Sql statement
							StringBuilder mStringBuilder = new StringBuilder();
							mStringBuilder.append(SELECT_DB_STR)
								.append("beacons")
								.append(" where ")
								.append("eddystoneURL")
								.append(" = ?");

							// Cursor
							Cursor mCursor = mSQLiteDatabase.rawQuery(mStringBuilder.toString(),
									new String[] { String.valueOf(eddystoneUrl) });
							int beaconNumber;

							if (mCursor.getCount() > 0) {
									mCursor.moveToFirst();

									beaconNumber = mCursor.getInt(mCursor.getColumnIndex("Number"));

									// Close cursor 
									mCursor.close();

									return beaconNumber;

							}

							mCursor.close();

					}

				// Also reached when the helper gives no database.
				return -1;
			}

	}
	
	// Check if beacon is pinned
	public synchronized boolean isPinnedBeacon(BeaconModel beaconModel) {

		// Reads the isPinned column of the beacons row, not the pinned table that isBeaconExist
		// consults; the result is true only for a positive stored value, and false for 0, for a
		// missing row or when the database cannot be opened.
		synchronized (DBOpenHelper.DB_LOCK) {

				// Create Sql statement
				StringBuilder mStringBuilder = new StringBuilder();
				mStringBuilder.append(SELECT_DB_STR)
							.append("beacons")
							.append(" where ")
							.append("eddystoneURL")
							.append(" = ?");
		
				// SQL statement
				SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();
		
				if (mSQLiteDatabase != null) {
		
						// Cursor
						Cursor mCursor = mSQLiteDatabase.rawQuery(mStringBuilder.toString(),
								new String[] { String.valueOf(beaconModel.eddystoneURL) });
		
						if (mCursor.getCount() > 0) {
								mCursor.moveToFirst();
		
								// Retrieve data from database			
								int isPinned = mCursor.getInt(mCursor.getColumnIndex("isPinned"));
		
								// Closed before the decision because the value has already been
								// copied out of the cursor.
								mCursor.close();
		
								if (isPinned > 0)
										return true;
		
								return false;						 
						}
		
						// Close cursor 
						mCursor.close();
				}

		}

		return false;
	}
	
	
	// Set pinned state in beacon database
	public synchronized boolean setPinnedState(BeaconModel beaconModel, boolean isPinned) {
		

			// Sets the isPinned column of the matching beacons rows to 1 or 0, then counts the
			// rows with that URL; the result says whether such a row exists, not whether its value
			// changed, so pinning an already pinned beacon still returns true.
			synchronized (DBOpenHelper.DB_LOCK) {
					// SQL statement
					SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();

					if (mSQLiteDatabase != null) {

							int isPinnedInt;
							
							if (isPinned)
									isPinnedInt = 1;
							else
									isPinnedInt = 0;

							// SQLite Update
							StringBuilder mStringBuilder = new StringBuilder();
							// The flag is placed into the SQL text as a digit; only 0 or 1 can
							// reach it from the branch above, while the URL is still bound through
							// the placeholder.
							mStringBuilder.append("Update beacons SET ")
								.append("isPinned")
								.append(" = ")
								.append(isPinnedInt)
								.append(" WHERE ")
								.append("eddystoneURL")
								.append(" = ?");

							mSQLiteDatabase.execSQL(mStringBuilder.toString(),
									new Object[] { String.valueOf(beaconModel.eddystoneURL) });

							// Cursor
							Cursor cursor = mSQLiteDatabase.rawQuery("select * from " + "beacons" + " where eddystoneURL = ?",
									new String[] { String.valueOf(beaconModel.eddystoneURL) });
							int count = cursor.getCount();
							cursor.close();

							if (count > 0) {

									return true;
							}

					}

			}
			
			return false;
	}
	
	
	// Check if a beacon is already present in pinned table
	public synchronized boolean isExistInPinnedTable(String eddystoneUrl) {
			
			// Tests only whether a pinned row exists for this URL and reads no column. When called
			// from inside other locked methods, it re-enters both monitors on the same thread.
			synchronized (DBOpenHelper.DB_LOCK) {
			
					// Create Sql statement
					StringBuilder mStringBuilder = new StringBuilder();
					mStringBuilder.append(SELECT_DB_STR)
								.append("pinned")
								.append(" where ")
								.append("eddystoneURL")
								.append(" = ?");
		
					// SQL statement
					SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();
		
					if (mSQLiteDatabase != null) {
						// Cursor
						Cursor mCursor = mSQLiteDatabase.rawQuery(mStringBuilder.toString(),
								new String[] { String.valueOf(eddystoneUrl) });
		
						if (mCursor.getCount() > 0) {
								mCursor.moveToFirst();
		
								mCursor.close();
		
								return true;						 
						}
		
						// Close cursor 
						mCursor.close();
					}

			}

			return false;
	}

	
	// Add a new beacon in database (pinned)
	public synchronized void addNewBeaconInPinnedTable(BeaconModel beaconModel) {
			
			// The duplicate check runs before DB_LOCK is taken, but the instance monitor is
			// already held, so no other call on this manager can insert between the check and the
			// insert. For a URL that is already pinned the method returns without change and
			// leaves the model's number untouched.
			if (isExistInPinnedTable(beaconModel.eddystoneURL))
			{
					return;
			}

			synchronized (DBOpenHelper.DB_LOCK) {

					ContentValues mContentValues = new ContentValues();
			
			 
					// Fields
					mContentValues.put("Name", 	beaconModel.name);
					mContentValues.put("Type",    beaconModel.type);
					mContentValues.put("macAddress",  	beaconModel.macAddress);
					mContentValues.put("txPower",  	beaconModel.txPower);
					mContentValues.put("RSSI",  	beaconModel.rssi);
			
					mContentValues.put("UUID", 	beaconModel.uuid);
					mContentValues.put("Major",  	beaconModel.major);
					mContentValues.put("Minor",  	beaconModel.minor);

					mContentValues.put("BeaconID", 	beaconModel.beaconID);
			
					mContentValues.put("eddystoneURL", 	beaconModel.eddystoneURL);
					mContentValues.put("eddystoneUID", 	beaconModel.eddystoneUID);
					mContentValues.put("eddystoneInstance", 	beaconModel.eddystoneInstance);
			
					// TLM Fields
					mContentValues.put("tlmVersion", 	    beaconModel.tlmVersion);
					mContentValues.put("tlmBatteryLevel", 	beaconModel.tlmBatteryLevel);					
					mContentValues.put("tlmTemperature", 	beaconModel.tlmTemperature);
					mContentValues.put("tlmTransmissions",    beaconModel.tlmTransmissions);
					mContentValues.put("tlmElapsedTime",     beaconModel.tlmElapsedTime);
			
					// Attitude fields
					mContentValues.put("attitudeText", 	beaconModel.attitudeText);	
					mContentValues.put("templateType", 	beaconModel.templateType);
					mContentValues.put("customUrl", 	beaconModel.customUrl);
					mContentValues.put("webTitle", 	beaconModel.webTitle);
					mContentValues.put("webDescription", 	beaconModel.webDescription);
					mContentValues.put("faviconUrl", 	beaconModel.favIconUrl);
					
					// Membership in this table, not this column, is what isExistInPinnedTable
					// checks; the column starts at 0 and is changed only by
					// updateBeaconInPinnedTable.
					mContentValues.put("isPinned", 	0);														

					mContentValues.put("distance", beaconModel.distance);

					mContentValues.put("lastTime", beaconModel.lastTime);
			
					// SQL statement
					SQLiteDatabase mSQLiteDatabase = mdbhelper.getWritableDatabase();
			
					if (mSQLiteDatabase != null) {

							// Beacon Number position
							long pos = DatabaseUtils.longForQuery(mSQLiteDatabase, "select ifnull(max(Number), 0) from pinned", null);
							// Pinned rows are numbered from the pinned table's own highest Number,
							// independently of beacons, so a number stays unique after an unpin.
							beaconModel.number = (int) pos + 1;
							// Example: an empty pinned table gives the first pinned row Number 1,
							// whatever Numbers the beacons table holds; the model's number is
							// overwritten with this pinned-table value.
							mContentValues.put("Number", beaconModel.number);
			
							// Insert
							mSQLiteDatabase.insert("pinned", null, mContentValues);
			
							// Close database
							mSQLiteDatabase.close();
					}

			}

			return;
			
	}
	
	// Update beacon data in pinned table
	public synchronized void updateBeaconInPinnedTable(BeaconModel beaconModel) {
			
		// Performs the same full overwrite as updateBeacon, against the pinned table and matched
		// by eddystoneURL, but carries no BeaconID value, so the stored BeaconID stays as
		// inserted; no row is added when none matches.
		synchronized (DBOpenHelper.DB_LOCK) {
				
				ContentValues mContentValues = new ContentValues();		 
	
				// Fields
				mContentValues.put("Name", 	beaconModel.name);
				mContentValues.put("Type",    beaconModel.type);	
				mContentValues.put("macAddress",  	beaconModel.macAddress);
				mContentValues.put("txPower",  	beaconModel.txPower);
				mContentValues.put("RSSI",  	beaconModel.rssi);

				mContentValues.put("UUID", 	beaconModel.uuid);
				mContentValues.put("Major",  	beaconModel.major);
				mContentValues.put("Minor",  	beaconModel.minor);
		
				mContentValues.put("eddystoneURL", 	beaconModel.eddystoneURL);
				mContentValues.put("eddystoneUID", 	beaconModel.eddystoneUID);
				mContentValues.put("eddystoneInstance", 	beaconModel.eddystoneInstance);
		
				// TLM Fields
				mContentValues.put("tlmVersion", 	        beaconModel.tlmVersion);
				mContentValues.put("tlmBatteryLevel", 	    beaconModel.tlmBatteryLevel);
				mContentValues.put("tlmTemperature", 	    beaconModel.tlmTemperature);
				mContentValues.put("tlmTransmissions", 		beaconModel.tlmTransmissions);			
				mContentValues.put("tlmElapsedTime", 		beaconModel.tlmElapsedTime);
	
				// Attitude fields
				mContentValues.put("attitudeText", 	beaconModel.attitudeText);
				mContentValues.put("templateType", 	beaconModel.templateType);
				mContentValues.put("customUrl", 	beaconModel.customUrl);
				mContentValues.put("webTitle", 	beaconModel.webTitle);
				mContentValues.put("webDescription", 	beaconModel.webDescription);
				mContentValues.put("faviconUrl", 	beaconModel.favIconUrl);			
				if (beaconModel.isPinned)
						mContentValues.put("isPinned", 	1);
				else
						mContentValues.put("isPinned", 	0);
				
				mContentValues.put("distance", beaconModel.distance);

				mContentValues.put("lastTime", beaconModel.lastTime);
				
				// SQL statement
				SQLiteDatabase mSQLiteDatabase = mdbhelper.getWritableDatabase();
				
				if (mSQLiteDatabase != null) {
				
						// Update
						mSQLiteDatabase.update("pinned", mContentValues,
								"eddystoneURL = ?",
								new String[] { String.valueOf(beaconModel.eddystoneURL) });
				
						// Close database
						mSQLiteDatabase.close();
				}

		}
				
		return;
	}
	
	
	
	// Delete a beacon from the pinned table
	public synchronized void deleteBeaconInPinnedTable(String eddystone) {

		// Removes the pinned rows for the URL; the beacons table and its isPinned column are not
		// touched, and only a separate setPinnedState call changes that column.
		synchronized (DBOpenHelper.DB_LOCK) {
				
				// SQL statement
				SQLiteDatabase mSQLiteDatabase = mdbhelper.getWritableDatabase();
				
				if (mSQLiteDatabase != null) {
						// Create Sql statement
						StringBuilder mStringBuilder = new StringBuilder();
						mStringBuilder.append(DELETE_DB_STR)
							.append("pinned")
							.append(" where ")
							.append("eddystoneURL")
							.append(" = ?");
				
						mSQLiteDatabase.execSQL(mStringBuilder.toString(),
								new Object[] { String.valueOf(eddystone) });
				
						// Close database
						mSQLiteDatabase.close();
				}

		}

		return;
	}
	
	
	// Load pinned database
	public synchronized List<BeaconModel> loadPinnedDatabase() {
		
		// Mirrors loadDatabase over the pinned table: one new model per row, an empty list rather
		// than null when there are none, and the same parse rules for the long columns stored as
		// text.
		synchronized (DBOpenHelper.DB_LOCK) {

				// SQL statement
				SQLiteDatabase mSQLiteDatabase = mdbhelper.getReadableDatabase();
				
				// List for beacons 
				List<BeaconModel> mList = new ArrayList<BeaconModel>();
				
				if (mSQLiteDatabase != null) {
						// Cursor
						Cursor mCursor = mSQLiteDatabase.rawQuery("select * from " + "pinned", null);
						if (mCursor.getCount() > 0) {
						if (mCursor.moveToFirst()) 
								do {
								// Retrieve data from database
								BeaconModel beaconModel = new BeaconModel();
								beaconModel.number = mCursor.getInt(mCursor.getColumnIndex("Number"));
								beaconModel.name = mCursor.getString(mCursor.getColumnIndex("Name"));
								beaconModel.type = mCursor.getInt(mCursor.getColumnIndex("Type"));

								beaconModel.macAddress = mCursor.getString(mCursor.getColumnIndex("macAddress"));
								beaconModel.txPower = mCursor.getInt(mCursor.getColumnIndex("txPower"));
								beaconModel.rssi = mCursor.getInt(mCursor.getColumnIndex("RSSI"));				
								
								beaconModel.uuid = mCursor.getString(mCursor.getColumnIndex("UUID"));
								beaconModel.major = mCursor.getInt(mCursor.getColumnIndex("Major"));
								beaconModel.minor = mCursor.getInt(mCursor.getColumnIndex("Minor"));
								
								beaconModel.eddystoneURL = mCursor.getString(mCursor.getColumnIndex("eddystoneURL"));
								beaconModel.eddystoneUID = mCursor.getString(mCursor.getColumnIndex("eddystoneUID"));
								beaconModel.eddystoneInstance = mCursor.getString(mCursor.getColumnIndex("eddystoneInstance"));
								
								beaconModel.tlmVersion = mCursor.getInt(mCursor.getColumnIndex("tlmVersion"));
								beaconModel.tlmBatteryLevel = mCursor.getInt(mCursor.getColumnIndex("tlmBatteryLevel"));
								beaconModel.tlmTemperature = mCursor.getFloat(mCursor.getColumnIndex("tlmTemperature"));
								beaconModel.tlmTransmissions = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("tlmTransmissions")));
								beaconModel.tlmElapsedTime = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("tlmElapsedTime")));

								beaconModel.attitudeText = mCursor.getString(mCursor.getColumnIndex("attitudeText"));
								beaconModel.templateType = mCursor.getInt(mCursor.getColumnIndex("templateType"));		
								beaconModel.customUrl = mCursor.getString(mCursor.getColumnIndex("customUrl"));		
								beaconModel.webTitle = mCursor.getString(mCursor.getColumnIndex("webTitle"));		
								beaconModel.webDescription = mCursor.getString(mCursor.getColumnIndex("webDescription"));		
								beaconModel.favIconUrl = mCursor.getString(mCursor.getColumnIndex("faviconUrl"));		
										
								// The flag comes from the pinned row's own column, which
								// addNewBeaconInPinnedTable writes as 0.
								int isPinned = mCursor.getInt(mCursor.getColumnIndex("isPinned"));
								
								if (isPinned > 0)					
										beaconModel.isPinned = true;	
								else
										beaconModel.isPinned = false;
								
								beaconModel.distance = mCursor.getDouble(mCursor.getColumnIndex("distance"));
								beaconModel.lastTime = Long.parseLong(mCursor.getString(mCursor.getColumnIndex("lastTime")));
								
								mList.add(beaconModel);
				
								} while (mCursor.moveToNext());
				
						}

						// Close cursor
						mCursor.close();

				}

				return mList;

		}
				
	}
	

	
	// Dump sqlite database
	private void exportDatabase() {

			// Copies the raw database file byte for byte to the path from ResourceUtil, but only
			// when the external storage root reports that it is writable and the source file
			// exists. Any exception is caught here, so a failed copy never reaches the caller as
			// an error.
			try {

					if (Environment.getExternalStorageDirectory().canWrite()) {
							// The source path is built from the app's package name and the fixed
							// file name beaconscan_database inside the app's databases directory.
							String currentDBPath = "/data/data/"
								+ BeaconAttitudeApp.getContext().getPackageName()
								+ "/databases/beaconscan_database";
							String backupDBPath = ResourceUtil.getDatabasePath();

							File currentDB = new File(currentDBPath);
							File backupDB = new File(backupDBPath);

							if (currentDB.exists()) {
									FileChannel src = new FileInputStream(currentDB).getChannel();
									// Opening the output stream creates the backup file, or
									// truncates an existing one, before any byte is copied.
									FileChannel dst = new FileOutputStream(backupDB).getChannel();

									// transferFrom reads from src at its current position, which
									// is 0 for a fresh stream, and writes into dst starting at
									// position 0, moving at most the source size measured at this
									// moment.
									dst.transferFrom(src, 0, src.size());
									// Closing each channel also closes the stream it was obtained
									// from.
									src.close();
									dst.close();
							}
					}
			} catch (Exception e) {

			}
	}

};
