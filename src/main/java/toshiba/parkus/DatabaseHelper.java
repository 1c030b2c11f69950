/*
 * Wraps one SQLite database holding location fixes, sensor readings, parking availability reports,
 * feedback, per-user settings and search history. Two static fields, db_username and
 * currentTripId, are shared by every instance: the two-argument constructor inserts a user row and
 * fills in its default settings, after which the one-argument constructor loads both fields from
 * the stored rows. Insert methods stamp rows with db_username and currentTripId, the getUnexported
 * methods return cursors the caller must close, and deleteExportedEntry removes rows by uniqueId.
 * Most values, numbers and flags included, are kept as text and parsed back by the readers.
 */
package toshiba.parkus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Constants for db name and version
     */
    private static final String TAG = "ParkUs";
    /**
     * Raising this number makes onUpgrade drop and recreate every table on the next open, so all
     * stored rows, user settings included, are lost.
     */
    private static final int DATABASE_VERSION = 34;
    private static final String DATABASE_NAME = "ParkUs";

    /**
     * Table names
     */
    private static final String LocationTable = "LocationData";
    private static final String SensorDataTable = "SensorDataTable";
    private static final String ParkingAvailabilityTable = "ParkingAvailability";
    private static final String UserDataTable = "UserDataTable";
    private static final String FeedbackTable = "FeedbackTable";
    private static final String SearchHistoryTable = "SearchHistoryTable";

    private static final String id = "id";
    private static final String p_id = "p_id";
    private static final String userId = "userId";
    private static final String uniqueId = "uniqueId";
    private static final String parkingAvailability = "parkingAvailability";
    private static final String userDestination = "userDestination";
    private static final String accuracy = "accuracy";
    private static final String altitude = "altitude";
    private static final String bearing = "bearing";
    private static final String latitude = "latitude";
    private static final String longitude = "longitude";
    private static final String speed = "speed";
    private static final String time = "time";
    private static final String isExported = "isExported";
    private static final String tripId = "tripId";
    private static final String sensor = "sensor";
    private static final String val_x = "val_x";
    private static final String val_y = "val_y";
    private static final String val_z = "val_z";
    /**
     * Static, so every instance sees the same values; the one-argument constructor overwrites
     * both, the two-argument constructor sets only db_username, and increaseTripId updates
     * currentTripId.
     */
    static String currentTripId, db_username;

    /**
     *
     * @param context
     * This constructor is used by other classes to interact with db
     */
    DatabaseHelper(Context context) {
        // Reads the last user row, then that user's trip id; with an empty UserDataTable the
        // cursor reads throw, so a user must have been stored by the two-argument constructor
        // beforehand.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        db_username = getUsername();
        currentTripId = getTripId(db_username);
    }

    /**
     *
     * @param context Application context
     * @param username user to store
     *
     * Stores a new user and its default settings
    */
    DatabaseHelper(Context context, String username) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The insert comes first and db_username is set before the updates, because each update
        // matches rows WHERE userId = db_username; in another order they would change no row.
        // Calling this constructor again for an existing name adds a second row, and the updates
        // then touch both.
        addUserDataInfo(username);
        db_username = username;
        updateCollectionRadius(Config.collectionRadius);
        updateParkingRadius(Config.defaultParkingRadius);
        updateHeatmap(Config.shouldUpdateHeatmapByDefault);
    }

    /**
     *
     * @param db automatically passed db
     * This method creates tables
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except the autoincrement keys is varchar, so latitude, time and flags come
        // back from cursors as strings.
        String createLocationDataTable = "CREATE TABLE " + LocationTable + " ( id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                userId + " varchar(255) NOT NULL, " +
                uniqueId + " varchar(255) NOT NULL, " +
                accuracy + " varchar(255), " +
                altitude + " varchar(255), " +
                bearing + " varchar(255), " +
                latitude + " varchar(255), " +
                longitude + " varchar(255), " +
                speed + " varchar(255), " +
                time + " varchar(255), " +
                isExported + " varchar(255), " +
                tripId + " varchar(255) )";

        String createParkingAvailabilityTable = "CREATE TABLE " + ParkingAvailabilityTable + " ( " + p_id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                uniqueId + " varchar(255) NOT NULL, " +
                latitude + " varchar(255), " +
                longitude + " varchar(255), " +
                time + " varchar(255), " +
                tripId + " varchar(255), " +
                isExported + " varchar(255), " +
                "destinationLatitude varchar(255), " +
                "destinationLongitude varchar(255), " +
                parkingAvailability + " varchar(255) )";

        String createSensorDataTable = "CREATE TABLE " + SensorDataTable + " ( " + id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                uniqueId + " varchar(255) NOT NULL, " +
                accuracy + " varchar(255), " +
                time + " varchar(255) NOT NULL, " +
                sensor + " varchar(255) NOT NULL, " +
                val_x + " varchar(255), " +
                val_y + " varchar(255), " +
                val_z + " varchar(255), " +
                isExported + " varchar(255), " +
                tripId + " varchar(255) )";

        String createFeedbackTable = "CREATE TABLE " + FeedbackTable + " ( " + id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                uniqueId + " varchar(255) NOT NULL, " +
                tripId + " varchar(255), " +
                time + " varchar(255), " +
                isExported + " varchar(255), " +
                "feedback varchar(255) )";

        String createUserDataTable = "CREATE TABLE " + UserDataTable + " ( " + id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                userId + " varchar(255) NOT NULL, " +
                "enRoute varchar(255), " +
                userDestination + " varchar(255), " +
                "collectionRadius varchar(255), " +
                "parkingRadius varchar(255), " +
                "updateHeatMap varchar(255), " +
                tripId + " varchar(255) )";

        // Android's CursorAdapter classes need a column named _id, and getSearchHistory selects
        // it.
        String createSearchHistoryTable = "CREATE TABLE " + SearchHistoryTable + " ( " + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "timestamp" + " varchar(255)," +
                "destination" + " varchar(255) )";

        db.execSQL(createLocationDataTable);
        db.execSQL(createParkingAvailabilityTable);
        db.execSQL(createSensorDataTable);
        db.execSQL(createFeedbackTable);
        db.execSQL(createUserDataTable);
        db.execSQL(createSearchHistoryTable);

    }

    /**
     *
     * @param db passed db
     * @param oldVersion version of the stored database
     * @param newVersion DATABASE_VERSION
     *
     * On version upgrade, tables are deleted completely, created again and data is lost
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not consulted, so a jump from 30 to 34 behaves exactly
        // like one from 33 to 34.
        String dropLocationDataTable = "DROP TABLE IF EXISTS " + LocationTable;
        String dropParkingAvailabilityTable = "DROP TABLE IF EXISTS " + ParkingAvailabilityTable;
        String dropSensorDataTable = "DROP TABLE IF EXISTS " + SensorDataTable;
        String dropUserDataTable = "DROP TABLE IF EXISTS " + UserDataTable;
        String dropFeedbackTable = "DROP TABLE IF EXISTS " + FeedbackTable;
        String dropSearchHistoryTable = "DROP TABLE IF EXISTS " + SearchHistoryTable;

        db.execSQL(dropLocationDataTable);
        db.execSQL(dropParkingAvailabilityTable);
        db.execSQL(dropSensorDataTable);
        db.execSQL(dropUserDataTable);
        db.execSQL(dropFeedbackTable);
        db.execSQL(dropSearchHistoryTable);
        onCreate(db);
    }

    /**
     *
     * @return stored parking radius
     */
    String getParkingRadius() {
        // Reads parkingRadius from the last row the cursor returns, not from db_username's row;
        // with no user row, moveToLast finds nothing and getString throws.
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT parkingRadius FROM " + UserDataTable;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToLast();
        String radius = cursor.getString(0);
        cursor.close();
        return radius;
    }

    void updateHeatmap(boolean shouldUpdateHeatMap) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "UPDATE " + UserDataTable + " SET updateHeatMap = ? WHERE userId = ?";
        // The flag is stored as the text "true" or "false", which shouldUpdateHeatmap parses back.
        db.execSQL(query, new Object[]{String.valueOf(shouldUpdateHeatMap), db_username});
    }

    void updateParkingRadius(String parkingRadius) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "UPDATE " + UserDataTable + " SET parkingRadius = ? WHERE userId = ?";
        db.execSQL(query, new Object[]{parkingRadius, db_username});
    }

    /**
     *
     * @return current collection radius
     */
    int getCollectionRadius() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT collectionRadius FROM " + UserDataTable;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToLast();
        // Integer.parseInt turns the stored text back into meters, e.g. the default "2000" becomes
        // 2000; a null or non-numeric value throws NumberFormatException.
        int radius = Integer.parseInt(cursor.getString(0));
        cursor.close();
        return radius;
    }

    /**
     *
     * @param collectionRadius new collection radius
     */
    private void updateCollectionRadius(String collectionRadius) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "UPDATE " + UserDataTable + " SET collectionRadius = ? WHERE userId = ?";
        // Stored as the text passed, which getCollectionRadius must be able to parse as an int.
        db.execSQL(query, new Object[]{collectionRadius, db_username});
    }

    /**
     *
     * @param username user to store
     * Stores a new user entry with the first trip id.
     */
    private void addUserDataInfo(String username) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(userId, username);
        // Every new user starts at trip "1" and not en route; increaseTripId counts up from this
        // text value.
        values.put(tripId, "1");
        values.put("enRoute", "false");
        db.insert(UserDataTable, null, values);
        db.close();
    }

    /**
     *
     * @return whether the last stored user is en route
     */
    boolean getEnRoute() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT enRoute FROM " + UserDataTable;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToLast();
        // Boolean.parseBoolean yields true only for "true", ignoring case, so a null or any other
        // value reads as false.
        boolean enroute = Boolean.parseBoolean(cursor.getString(0));
        cursor.close();
        return enroute;
    }

    /**
     *
     * @return the last stored user id
     */
    private String getUsername() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT userId FROM " + UserDataTable;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToLast();
        String username = cursor.getString(0);
        cursor.close();
        return username;
    }

    /**
     *
     * @param username user whose destination is read
     * @return stored destination of the user
     */
    String getUserDestination(String username) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT userDestination FROM " + UserDataTable + " WHERE userId=?";
        Cursor cursor = db.rawQuery(query, new String[]{username});
        // Unlike the getters without a WHERE clause, this reads the first row matching the name;
        // it returns null until updateUserDestination stores a value, and getString throws if the
        // name has no row.
        cursor.moveToFirst();
        String destination = cursor.getString(0);
        cursor.close();
        return destination;
    }

    String getTripId(String username) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT tripId FROM " + UserDataTable + " WHERE userId=?";
        Cursor cursor = db.rawQuery(query, new String[]{username});
        // Returns the trip id as text; if a user has duplicate rows, only the first matching row
        // counts.
        cursor.moveToFirst();
        String tripid = cursor.getString(0);
        cursor.close();
        return tripid;
    }

    private void increaseTripId(String username) {
        // Reads the trip of db_username but writes to the row of the passed name; the only caller
        // passes db_username, so both hit the same row. A stored "3" becomes "4", both in the
        // table and in the shared currentTripId.
        int newTripId = Integer.valueOf(getTripId(db_username)) + 1;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "UPDATE " + UserDataTable + " SET tripId = ? WHERE userId = ?";
        db.execSQL(query, new Object[]{String.valueOf(newTripId), username});

        currentTripId = String.valueOf(newTripId); // set current to new
    }

    /**
     * Stored exactly as given; getEnRoute reads it with Boolean.parseBoolean, so pass "true" or
     * "false".
     */
    void updateEnRoute(String isEnRoute) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "UPDATE " + UserDataTable + " SET enRoute = ? WHERE userId = ?";
        db.execSQL(query, new Object[]{isEnRoute, db_username});
    }

    void updateUserDestination(String destination) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "UPDATE " + UserDataTable + " SET userDestination = ? WHERE userId = ?";
        db.execSQL(query, new Object[]{destination, db_username});
    }

    /**
     *
     * @param wasUseful indicate if user liked or disliked parking suggestions
     * @param trip_id trip the feedback belongs to
     *
     * Used for responding to user feedback via dialog
     */
    void addUserFeedback(boolean wasUseful, String trip_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // uniqueId is db_username plus the current millisecond, so two rows added in the same
        // millisecond share it and deleteExportedEntry removes both.
        values.put(uniqueId, db_username + "_" + System.currentTimeMillis());
        values.put(tripId, trip_id);
        values.put(time, System.currentTimeMillis());
        values.put(isExported, false);
        values.put("feedback", String.valueOf(wasUseful));

        // Each log line counts all feedback rows, exported or not, through a cursor it then closes.
        Cursor before = getUnexportedFeedbackData();
        Log.d(TAG, "(feedback) before unexported count: " + before.getCount());
        before.close();
        db.insert(FeedbackTable, null, values);
        Cursor after = getUnexportedFeedbackData();
        Log.d(TAG, "(feedback) after unexported count: " + after.getCount());
        after.close();
        db.close();
    }

    void addParkingAvailabilityInfo(boolean parkingSpacesNear, Location parkingLocation, String trip_id, String destinationLatitude, String destinationLongitude) {
        // The trip id is incremented before the row is written, yet the row keeps the trip_id
        // passed in. The report is filed under the caller's trip, while sensor rows written
        // afterwards carry the incremented currentTripId: with "2" passed and stored, the report
        // gets "2" and later readings "3".
        increaseTripId(db_username);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(uniqueId, db_username + "_" + System.currentTimeMillis());
        values.put(latitude, parkingLocation.getLatitude());
        values.put(longitude, parkingLocation.getLongitude());
        values.put(time, String.valueOf(System.currentTimeMillis()));
        values.put(tripId, trip_id);
        values.put("destinationLatitude", destinationLatitude);
        values.put("destinationLongitude", destinationLongitude);
        values.put(isExported, "false");
        // Availability is stored as "true" or "false"; the destination coordinates stay as the
        // strings passed.
        values.put(parkingAvailability, String.valueOf(parkingSpacesNear));
        db.insert(ParkingAvailabilityTable, null, values);
        db.close();
    }

    /**
     *
     * @param sensorProvided type
     * @param accuracyProvided accuracy
     * @param timestamp timestamp
     * @param values values
     */
    void addSensorData(String sensorProvided, int accuracyProvided, long timestamp, float[] values) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cValues = new ContentValues();
        cValues.put(uniqueId, db_username + "_" + System.currentTimeMillis());
        cValues.put(accuracy, String.valueOf(accuracyProvided));
        // time is the wall-clock millisecond of the insert.
        cValues.put(time, System.currentTimeMillis());
        cValues.put(sensor, sensorProvided);
        cValues.put(isExported, "false");
        // currentTripId is the shared static value, so each row follows the latest increaseTripId.
        cValues.put(tripId, currentTripId);

        // Every sensor except "Light" and "Step" must supply at least three values, else values[2]
        // throws ArrayIndexOutOfBoundsException; those two store only values[0] and put "N/A" in y
        // and z.
        if (!sensorProvided.equals("Light") && !sensorProvided.equals("Step")) {
            cValues.put(val_x, values[0]);
            cValues.put(val_y, values[1]);
            cValues.put(val_z, values[2]);
        } else {
            cValues.put(val_x, values[0]);
            cValues.put(val_y, "N/A");
            cValues.put(val_z, "N/A");
        }
        db.insert(SensorDataTable, null, cValues);
        db.close();
    }

    /**
     *
     * @param ld location entry to store
     */
    void addLocationData(LocationData ld) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(userId, ld.getUserId());
        // The uniqueId is built from the entry's user and time, so two fixes with the same user
        // and time share it in deleteExportedEntry.
        values.put(uniqueId, ld.getUserId() + "_" + ld.getTime());
        values.put(accuracy, ld.getAccuracy());
        values.put(altitude, ld.getAltitude());
        values.put(bearing, ld.getBearing());
        values.put(latitude, ld.getLatitude());
        values.put(longitude, ld.getLongitude());
        values.put(speed, ld.getSpeed());
        values.put(time, ld.getTime());
        values.put(isExported, ld.getIsExported());
        values.put(tripId, ld.getTripId());
        db.insert(LocationTable, null, values);
        db.close();
    }

    void addSearchHistory(String savedTimestamp, String textData) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Check if the entry is there
        Cursor c = db.query(true, SearchHistoryTable, new String[] {"timestamp", "destination"},
                "destination = ?", new String[]{String.valueOf(textData)}, null, null, null, null);
        values.put("timestamp", savedTimestamp);
        values.put("destination", textData);
        if (c.getCount() > 0) {
            String where = "destination = ?";
            db.update(SearchHistoryTable, values, where, new String[]{String.valueOf(textData)});
        } else {
            db.insert(SearchHistoryTable, null, values);
        }
        c.close();
    }

    Cursor getSearchHistory() {
        SQLiteDatabase db = this.getReadableDatabase();
        String cols[] = {"_id", "timestamp", "destination"};
        // Returns distinct rows newest first, capped at 10 by the last argument; the caller owns
        // the cursor and must close it.
        return db.query(true, SearchHistoryTable, cols, null, null, null, null, "timestamp" + " DESC", "10");
    }

    LocationData getLocationData(String inputUniqueId) {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + LocationTable + " WHERE uniqueId=?";
        Cursor c = db.rawQuery(query, new String[]{inputUniqueId});
        c.moveToFirst();
        // userId comes from the shared db_username, not from the row's userId column; for an
        // unknown uniqueId moveToFirst finds no row and the getString calls throw.
        LocationData result = new LocationData.LocationDataBuilder()
                .userId(db_username)
                .uniqueId(c.getString(c.getColumnIndex(uniqueId)))
                .accuracy(c.getString(c.getColumnIndex(accuracy)))
                .altitude(c.getString(c.getColumnIndex(altitude)))
                .bearing(c.getString(c.getColumnIndex(bearing)))
                .latitude(c.getString(c.getColumnIndex(latitude)))
                .longitude(c.getString(c.getColumnIndex(longitude)))
                .speed(c.getString(c.getColumnIndex(speed)))
                .time(c.getString(c.getColumnIndex(time)))
                .isExported(c.getString(c.getColumnIndex(isExported)))
                .tripId(c.getString(c.getColumnIndex(tripId)))
                .build();
        c.close();
        return result;

    }

    Location getLastRecordedLocation() {

        SQLiteDatabase db = this.getReadableDatabase();
        // An empty table returns this Location with latitude and longitude left at 0.0.
        Location result = new Location("");
        String query = "SELECT * FROM " + LocationTable;
        Cursor c = db.rawQuery(query, null);
        if (c.getCount() != 0) {
            try {
                // Without ORDER BY the row order is up to SQLite; moveToLast takes whichever row
                // comes last, and Double.valueOf throws if that row's latitude or longitude is
                // null.
                c.moveToLast();
                String lastLatitude = c.getString(c.getColumnIndex(latitude));
                String lastLongitude = c.getString(c.getColumnIndex(longitude));
                result.setLatitude(Double.valueOf(lastLatitude));
                result.setLongitude(Double.valueOf(lastLongitude));
            } finally {
                c.close();
            }
        }
        return result;
    }

    Cursor getUnexportedLocationData() {
        SQLiteDatabase db = this.getReadableDatabase();
        // A row counts only if its stored isExported text is exactly 'false', as addSensorData and
        // addParkingAvailabilityInfo write it; the caller must close the cursor.
        String query = "SELECT * FROM " + LocationTable + " WHERE " + isExported + "=" + "'" + "false" + "'";
        return db.rawQuery(query, null);
    }

    Cursor getUnexportedFeedbackData() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Returns all feedback entries, exported or not
        String query = "SELECT * FROM " + FeedbackTable;
        return db.rawQuery(query, null);
    }

    void deleteExportedEntry(String inputUniqueId, String table) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The table name is concatenated into the SQL, so it must be a table with a uniqueId
        // column: LocationData, ParkingAvailability, SensorDataTable or FeedbackTable.
        String query = "DELETE FROM " + table + " WHERE " + uniqueId + " = ?";
        db.execSQL(query, new Object[]{inputUniqueId});
    }

    Cursor getUnexportedParkingAvailabilityData() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + ParkingAvailabilityTable + " WHERE " + isExported + "=" + "'" + "false" + "'";
        return db.rawQuery(query, null);
    }

    Cursor getUnexportedSensorData() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + SensorDataTable + " WHERE " + isExported + "=" + "'" + "false" + "'";
        Cursor c = db.rawQuery(query, null);
        // getCount runs the query to count the rows before the cursor is handed to the caller, who
        // must close it.
        Log.d(TAG, "SENSOR DATA -> " + c.getCount());
        return c;
    }

    void deleteTables() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Rows are deleted but the tables stay; UserDataTable is left alone, so the user, trip id
        // and settings survive.
        db.delete(LocationTable, null, null);
        db.delete(SensorDataTable, null, null);
        db.delete(ParkingAvailabilityTable, null, null);
        db.delete(FeedbackTable, null, null);
        db.delete(SearchHistoryTable, null, null);
    }

    boolean shouldUpdateHeatmap() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT updateHeatMap FROM " + UserDataTable;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToLast();
        // Parsed as in getEnRoute: only the text "true" in the last row enables updates.
        boolean shouldUpdate = Boolean.parseBoolean(cursor.getString(0));
        cursor.close();
        return shouldUpdate;
    }

    String getHistoryEntry(int position) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT destination FROM " + SearchHistoryTable + " ORDER BY timestamp DESC";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        // Positions count from 1: moveToFirst sits on the newest entry and move(position - 1)
        // steps forward, so position 1 reads the newest and position 3 moves two rows to the third
        // newest; a position past the end leaves no row and getString throws.
        cursor.move(position - 1);
        String destination = cursor.getString(0);
        cursor.close();
        return destination;
    }
}
