/*
 * Keeps payment records in one local SQLite table so they can be uploaded later: insert writes a
 * Data bean as a row, query reads every row back into beans, and delete removes a row by its
 * generated id. The table is dropped and rebuilt both on first creation and on any version change,
 * so stored rows do not survive a schema change. select and query share one unfiltered scan, and
 * each write method opens the writable database through SQLiteOpenHelper, which creates the file
 * on first use.
 */
package cn.brisatix.upay.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brisatix.upay.bean.Data;
import cn.brisatix.upay.bean.MsgInfo;
import cn.brisatix.upay.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class FenvetixDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Log tag taken from the runtime class name, used by insert and delete.
     */
    private final String logTag = getClass().getSimpleName();

    //TABLE_NAME
    private final static String TABLE_NAME = "fenvetix";

    //FIELDS
    public static final String ID = "_id";
    /**
     * Column names are public so callers can read the cursor returned by select; every column
     * except the id is created as text.
     */
    public static final String BRISATIX_STORE_ID = "brisatix_store_id";
    public static final String BRISATIX_APP_ID = "brisatix_app_id";
    public static final String BRISATIX_APP_KEY = "brisatix_app_key";
    public static final String BRISATIX_ORDER_SN = "brisatix_order_sn";
    public static final String ORDER_PAY_DETAIL = "order_pay_detail";
    public static final String TYPE = "type";
    public static final String OPERATOR = "operator";
    public static final String REMARK = "remark";

    public FenvetixDatabaseHelper(Context context) {
        // Database file name and schema version 1; raising the version makes onUpgrade discard the
        // table and all its rows.
        super(context, "shouqianba.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Dropping first lets onUpgrade reuse this method to rebuild the table from scratch.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        //创建表
        String createTableSql = "CREATE TABLE "
                + TABLE_NAME
                + " ("
                + ID
                + " INTEGER primary key autoincrement, "
                + BRISATIX_STORE_ID + " text, "
                + BRISATIX_APP_ID + " text,"
                + BRISATIX_APP_KEY + " text,"
                + BRISATIX_ORDER_SN + " text,"
                + ORDER_PAY_DETAIL + " text,"
                + TYPE + " text,"
                + OPERATOR + " text,"
                + REMARK + " text"
                + ");";

        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * Returns a cursor over every row and column with no filter or ordering; the caller must close
     * it, as query does.
     */
    public Cursor select(){
        SQLiteDatabase db = this.getReadableDatabase();

        return db.query(TABLE_NAME, null, null, null, null, null, null);
    }

    /**
     * Maps each bean field to its column and returns the new row id, or -1 when SQLite rejects the
     * insert; the type is stored as its enum constant name so query can turn it back with valueOf.
     */
    public long insert(Data data){

        AppLogger.e(logTag, "-------insert----");

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(BRISATIX_STORE_ID, data.getBrisatix_store_id());
        contentValues.put(BRISATIX_APP_ID, data.getBrisatix_app_id());
        contentValues.put(BRISATIX_APP_KEY, data.getBrisatix_app_key());
        contentValues.put(BRISATIX_ORDER_SN, data.getBrisatix_order_sn());
        contentValues.put(ORDER_PAY_DETAIL, data.getOrder_pay_detail());
        contentValues.put(TYPE, data.getType().name());
        contentValues.put(OPERATOR, data.getOperator());
        contentValues.put(REMARK, data.getRemark());

        long res = db.insert(TABLE_NAME, null, contentValues);

        AppLogger.e(logTag, "-------insert:success---");

        return res;
    }

    /**
     * The id is bound as a string argument; an id that no longer exists deletes nothing.
     */
    public void delete(int id){
        AppLogger.e(logTag, "-------delete----");

        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_NAME, ID + " = ?",
                new String[] { Integer.toString(id)});

        AppLogger.e(logTag, "-------delete-success---");
    }

    public void update(int id, Data data){

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();

        db.update(TABLE_NAME, cv, ID + " = ?", new String[]{Integer.toString(id)});

    }

    /**
     * Reads every row into a new Data bean in cursor order and closes the cursor before returning;
     * an empty table yields an empty list.
     */
    public List<Data> query(){
        List<Data> datas = new ArrayList<>();
        Cursor cursor = select();
        while (cursor.moveToNext()){
            Data data = new Data();

            // Each column is looked up by name, so the column order in onCreate does not matter
            // here.
            data.setId(cursor.getInt(cursor.getColumnIndex(ID)));
            data.setBrisatix_store_id(cursor.getString(cursor.getColumnIndex(BRISATIX_STORE_ID)));
            data.setBrisatix_app_id(cursor.getString(cursor.getColumnIndex(BRISATIX_APP_ID)));
            data.setBrisatix_app_key(cursor.getString(cursor.getColumnIndex(BRISATIX_APP_KEY)));
            data.setBrisatix_order_sn(cursor.getString(cursor.getColumnIndex(BRISATIX_ORDER_SN)));
            data.setOrder_pay_detail(cursor.getString(cursor.getColumnIndex(ORDER_PAY_DETAIL)));
            String type = cursor.getString(cursor.getColumnIndex(TYPE));
            // A null or empty type leaves the bean's type unset; otherwise the text must be an
            // exact MposCheckoutType constant name, as insert writes it, or valueOf throws.
            if(type!=null && !"".equals(type)) {
                data.setType(MsgInfo.MposCheckoutType.valueOf(type));
            }
            data.setOperator(cursor.getString(cursor.getColumnIndex(OPERATOR)));
            data.setRemark(cursor.getString(cursor.getColumnIndex(REMARK)));

            datas.add(data);
        }
        cursor.close();
        return datas;
    }

}
