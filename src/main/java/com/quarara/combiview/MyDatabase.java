package com.quarara.combiview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of the logged-in account: one row (id, mail, password) in the table impostazioni.
 */
public class MyDatabase extends SQLiteOpenHelper
{
    private static final String DB_NAME = "combiview.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "impostazioni";

    private SQLiteDatabase db;

    public MyDatabase(Context ctx)
    {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, mail TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void open()
    {
        db = getWritableDatabase();
    }

    /**
     * Column 0 = id, 1 = mail, 2 = password. No row means no account.
     */
    public Cursor getImpostazioni()
    {
        return db.query(TABLE, new String[]{"_id", "mail", "password"}, null, null, null, null, null);
    }

    /**
     * Keeps one account: the new one replaces any stored before.
     */
    public void addAccount(String mail, String pw)
    {
        ContentValues cv = new ContentValues();
        cv.put("mail", mail);
        cv.put("password", pw);
        db.beginTransaction();
        db.delete(TABLE, null, null);
        db.insert(TABLE, null, cv);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void delAccount()
    {
        db.delete(TABLE, null, null);
    }
}
