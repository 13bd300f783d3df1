/*
 * Stores bookmarked channels in a SQLite table with an auto-increment ID, a Position and a
 * Channel. Callers must call open() before inserting, fetching or deleting, because those use the
 * mDb that open() sets, and call close() when done. Inserts and deletes bind values as parameters.
 * SQL errors are logged and swallowed, so callers get no failure signal.
 */
package vee.tv.listings.US.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseAdapter {

	Context mContext;
	SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;


	static final String DATABASE_NAME = "TVListings";
	static final String DATABASE_TABLE_NAME = "bookmarks";
	public static final String[] DATABASE_COLUMNS = { "ID", "Position",
			"Channel" };

	static final int DATABASE_VERSION = 1;
	static final String DATABASE_CREATE_TABLE = "CREATE  TABLE  IF NOT EXISTS '"
			+ DATABASE_TABLE_NAME
			+ "' ("
			+ "'"
			+ DATABASE_COLUMNS[0]
			+ "' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE  DEFAULT 1, "
			+ "'"
			+ DATABASE_COLUMNS[1]
			+ "' VARCHAR, "
			+ "'"
			+ DATABASE_COLUMNS[2]
			+ "' VARCHAR"
			+ ");";

	public DataBaseAdapter(Context context) {
		this.mContext = context;
	}

	public DataBaseAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		// The first call on a device creates the database file and runs onCreate, which builds the
		// table.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// After one close, isOpen is false, so a second call does nothing.
		if (mDb.isOpen()) {
			mDbHelper.close();
			mDb.close();
		}
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) throws SQLException {
			try {
				db.execSQL(DATABASE_CREATE_TABLE);
			} catch (SQLException e) {
				Log.wtf("DATABASE_CREATE_TABLE", e.getMessage());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	public void insertDetailsIntoDB(String Position, String Channel) {
		String tempSQL = "INSERT INTO '" + DATABASE_TABLE_NAME + "' ('"
				+ DATABASE_COLUMNS[1] + "', '" + DATABASE_COLUMNS[2]
				+ "') VALUES (? , ?);";
		try {
			// Channel is stored with one space appended, so "ABC" is saved as "ABC ".
			mDb.execSQL(tempSQL, new Object[] { Position, Channel + " " });
		} catch (SQLException e) {
			Log.wtf("SQL ERROR", "InsertDetailsIntoDB EXCEPTION :: " + e.getMessage());
		}
	}

	public Cursor fetchAllData() throws SQLException {
		// Returns every row sorted by Channel; the caller owns the cursor and must close it.
		Cursor mCursor = mDb.query(DATABASE_TABLE_NAME, DATABASE_COLUMNS,
				null, null, null, null, DATABASE_COLUMNS[2]);

		return mCursor;
	}

	public void deleteDetailsFromDB(String Position) {
		String tempSQL = "DELETE FROM "
				+ DATABASE_TABLE_NAME
				+ " WHERE "
				+ DATABASE_COLUMNS[1] + "=?;";
		try {
			// Removes every row whose Position matches, so duplicate bookmarks go together.
			mDb.execSQL(tempSQL, new Object[] { Position });
		} catch (SQLException e) {
			Log.wtf("SQL ERROR", "InsertDetailsIntoDB EXCEPTION :: " + e.getMessage());
		}
	}
}
