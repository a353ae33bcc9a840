/*
 * Keeps a small SQLite table of email addresses entered before, to offer as suggestions. The
 * constructor opens a writable database through the nested helper. insertEmail adds an address
 * unless it is already present and caps the table size, getEmails returns every stored address,
 * and close releases the helper. A version change drops and recreates the table, discarding stored
 * addresses.
 */
package product.clicklabs.bistrocustomerapp.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database {

    private static final String DATABASE_NAME = "bistro_customer_database";
    private static final int DATABASE_VERSION = 2;

    private static final String TABLE_EMAILS = "table_email_suggestions";
    private static final String EMAIL = "email";


    private final Context context;
    private DbHelper dbHelper;
    SQLiteDatabase database;

    public Database(Context context) {
        this.context = context;
        dbHelper = new DbHelper(this.context);
        // Opening the writable database in the constructor makes onCreate or onUpgrade run here,
        // before any query.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
        System.gc();
    }

    /**
     * Returns 1 without writing when the address is already stored; otherwise returns the row id
     * from insert, or -1 if the insert fails.
     */
    public long insertEmail(String inputEmail) {

        Cursor c = database.query(TABLE_EMAILS, new String[]{EMAIL}, EMAIL + "=?",
                new String[]{inputEmail}, null, null, null);
        if(c.getCount() > 0) {
            c.close();
            return 1l;
        } else {
            Cursor allEmails = database.query(TABLE_EMAILS, new String[]{EMAIL},
                    null, null, null, null, null);

            int length = allEmails.getCount();
            int columnIndex = allEmails.getColumnIndex(EMAIL);
            // keep at most 20 suggestions by dropping the oldest one
            if(length >= 20){
                // With 20 or more rows, the first row that this unordered query returns is deleted
                // before the insert, so the count stays at 20.
                allEmails.moveToFirst();
                String email = allEmails.getString(columnIndex);
                deleteEmail(email);
            }

            allEmails.close();
            c.close();
            ContentValues initialValues = new ContentValues();
            initialValues.put(EMAIL, inputEmail);

            return database.insert(TABLE_EMAILS, null, initialValues);
        }

    }

    /**
     * Joins the rows with newlines and splits them back; split drops the trailing empty piece.
     * Returns null, not an empty array, when the table has no rows.
     */
    public String[] getEmails() {

        Cursor c = database.query(TABLE_EMAILS, new String[]{EMAIL},
                null, null, null, null, null);

        String result = "";

        if(c.getCount()>0) {
            int columnIndex = c.getColumnIndex(EMAIL);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                result = result + c.getString(columnIndex) + "\n";
            }
            c.close();
            return result.split("\n");
        } else{
            c.close();
        }

        return null;
    }

    public void deleteEmail(String email) {
        database.delete(TABLE_EMAILS, EMAIL + "=?",
                new String[]{email});

    }


    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String CREATE_EMAILS_TABLE = " CREATE TABLE " + TABLE_EMAILS + " (" + EMAIL +
                    " TEXT NOT NULL);";
            db.execSQL(CREATE_EMAILS_TABLE);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_EMAILS);
            onCreate(db);
        }
    }
}
