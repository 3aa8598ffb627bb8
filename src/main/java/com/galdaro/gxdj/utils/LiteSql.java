/*
 * Static helpers that move Map-based rows in and out of the app's SQLite database, opened through
 * AppDatabase. insert and update each open their own writable connection, convert map values into
 * ContentValues by their runtime type, and close the connection before returning. saveOrUpdate
 * ties them together: it runs a SELECT with the caller's condition through getDatabase and query,
 * then calls update when a row matches or insert when none does. query alone leaves both the
 * cursor and the database open, so its caller must close them.
 */
package com.galdaro.gxdj.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public class LiteSql {


    /**
     * Returns an open writable handle that the caller owns and must close, as saveOrUpdate does in
     * its finally block.
     */
    public static SQLiteDatabase getDatabase(Context mContext){
        AppDatabase dbh = new AppDatabase(mContext);
        SQLiteDatabase db = dbh.getWritableDatabase();//获得可写入的数据
        return db;
    }

    //将map数据插入数据库
    public static boolean insert(Context context, Map fieldValue, String table){
        AppDatabase dbh = new AppDatabase(context);
        SQLiteDatabase db = dbh.getWritableDatabase();//获得可写入的数据
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            // Keys are cast to String, so a non-String key throws ClassCastException, which the
            // catch turns into a false result. Values of any type other than the six handled here,
            // including null, are left out of the row.
            for ( Object keyObj : fieldValue.keySet() ){
                String key = (String) keyObj;
                Object obj = fieldValue.get( keyObj );
                if (obj instanceof Integer) {
                    int value = ((Integer) obj).intValue();
                    values.put( key, value );
                }else if ( obj instanceof String ){
                    String value = (String) obj;
                    values.put( key, value );
                }else if ( obj instanceof Double ){
                    double value = ((Double) obj).doubleValue();
                    values.put( key, value );
                }else if ( obj instanceof Float ){
                    float value = ((Float) obj).floatValue();
                    values.put( key, value );
                }else if ( obj instanceof Long) {
                    long value = ((Long) obj).longValue();
                    values.put( key, value );
                }else if ( obj instanceof Boolean) {
                    boolean value = ((Boolean) obj).booleanValue();
                    values.put( key, value );
                }
            }
            // SQLiteDatabase.insert returns -1 on failure, so success here means a new row id was
            // produced.
            result = db.insert( table, null, values ) != -1;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (db != null) {
                // Closing here ends the connection opened at the top, so no handle outlives the
                // call.
                db.close();
            }
        }
        return result;
    }

    //修改数据库
    public static boolean update(Context context, String table, String where, Map filedValue){
        AppDatabase dbh = new AppDatabase(context);
        SQLiteDatabase db = dbh.getWritableDatabase();//获得可写入的数据
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            for ( Object keyObj : filedValue.keySet() ){
                String key = (String) keyObj;
                Object obj = filedValue.get( keyObj );
                if (obj instanceof Integer) {
                    int value = ((Integer) obj).intValue();
                    values.put( key, value );
                }else if ( obj instanceof String ){
                    String value = (String) obj;
                    values.put( key, value );
                }else if ( obj instanceof Double ){
                    double value = ((Double) obj).doubleValue();
                    values.put( key, value );
                }else if ( obj instanceof Float ){
                    float value = ((Float) obj).floatValue();
                    values.put( key, value );
                }else if ( obj instanceof Long) {
                    long value = ((Long) obj).longValue();
                    values.put( key, value );
                }else if (obj instanceof Boolean){
                    boolean value = ((Boolean) obj).booleanValue();
                    values.put( key, value );
                }
            }
            // The where string is used as the raw condition with no bind arguments, and the count
            // of changed rows is ignored: result becomes true whenever update throws nothing, even
            // if no row matched.
            db.update( table, values, where, null );
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }


    //查询
    public static Cursor query(Context context, String sql, SQLiteDatabase db){
        // Returns null when rawQuery throws, otherwise an open cursor that the caller must close;
        // db must still be open while the cursor is read.
        Cursor cursor = null;
        try {
            cursor = db.rawQuery( sql, null );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    //插入数据或者修改数据
    public static boolean saveOrUpdate(Context context, String table, String sql, Map fileidMap){
        SQLiteDatabase db = LiteSql.getDatabase( context );
        boolean result = false;
        try {
            // sql is only the condition after WHERE: table "user" with sql "id=3" gives SELECT *
            // FROM user WHERE id=3, and the same text becomes update's where clause.
            Cursor cursor = LiteSql.query( context,"SELECT * FROM "+table+" WHERE "+sql,db );
            // The body runs at most once: any matching row closes the cursor and returns update's
            // result, so the insert below is reached only when nothing matched. A null cursor from
            // query throws here and ends in the catch as false.
            while (cursor.moveToNext()) {
                cursor.close();
                result = LiteSql.update( context,table,sql,fileidMap );
                return result;
            }
            cursor.close();
            result = LiteSql.insert( context,fileidMap,table );
        } catch (Exception e) {
            result = false;
        }finally {
            // update and insert open and close their own connections, so this closes only the one
            // used for the SELECT.
            if (db != null){
                db.close();
            }
        }
        return result;
    }

}
