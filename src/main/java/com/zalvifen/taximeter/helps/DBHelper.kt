/*
 * Keeps the state of one taxi trip in a SQLite table through a single cached helper, and the table
 * name also serves as the database file name given to SQLiteOpenHelper. saveStateTrip empties the
 * table before inserting, so at most one trip row exists, while updateStateTrip and readStateTrip
 * address that row by id. Dates are stored as epoch milliseconds in a TEXT column and parsed back
 * with toLong.
 */
package com.zalvifen.taximeter.helps

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.zalvifen.taximeter.models.Trip

import java.util.Date

class DBHelper(context: Context ) : SQLiteOpenHelper(context, tableName, null, dbVersion)
{

    companion object {
        const val tableName = "history_taximeter"
        const val dbVersion = 1
        private var dbHelper: DBHelper? = null

        /**
         * Returns the first helper ever created; the context passed on later calls is ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): DBHelper?
        {
            if(dbHelper != null) {
                return dbHelper
            }

            dbHelper = DBHelper(context)
            return dbHelper
        }
    }

    /**
     * Column order here must match the positional getters in readStateTrip: id 0, date 1, sum 2,
     * distance 3, lat 4, lon 5.
     */
    private val SQL_CREATE_TABLE =
        "CREATE TABLE $tableName(" +
                "id INTEGER PRIMARY KEY, " +
                "date TEXT, " +
                "sum INTEGER, " +
                "distance REAL, " +
                "lat REAL, " +
                "lon REAL);"

    private val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS $tableName"

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_TABLE)
    }

    /**
     * Any schema version change drops the table, so a stored trip is lost on upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)
    }

    fun saveStateTrip(trip: Trip) : Boolean {
        val values = ContentValues()
        values.put("id", trip.id)
        // A null date becomes the text "null", which readStateTrip fails to parse with toLong, so
        // reading that row yields null.
        values.put("date", trip.date?.time.toString())
        values.put("sum", trip.sum)
        values.put("distance", trip.distance)
        values.put("lat", trip.lat)
        values.put("lon", trip.lon)
        try {
            // Only one trip state is kept at a time
            deleteTripAll()
            writableDatabase.insert(tableName, null, values)
        } catch (e: Exception) {
            return false
        }

        return true
    }


    /**
     * Returns true whenever no exception occurs, even when no row has trip.id.
     */
    fun updateStateTrip(trip: Trip) : Boolean {
        val values = ContentValues()
        values.put("date", trip.date?.time.toString())
        values.put("sum", trip.sum)
        values.put("distance", trip.distance)
        values.put("lat", trip.lat)
        values.put("lon", trip.lon)
        try {
            writableDatabase.update(tableName,values,"id=${trip.id}", null)
        } catch (ex: java.lang.Exception) {
            return false
        }
        return true
    }

    fun readStateTrip(id: Int) : Trip?
    {
        val selectQuery = "SELECT * FROM $tableName WHERE id=$id"
        val db = writableDatabase
        val cursor = db.rawQuery(selectQuery, null)
        var trip:Trip? = null
        try {
            // With id as primary key at most one row matches; an absent id leaves trip null.
            if (cursor.moveToFirst()) {
                do {
                    val idTrip = cursor.getInt(0)
                    val date = Date(cursor.getString(1).toLong())
                    val sum = cursor.getInt(2)
                    val distance = cursor.getDouble(3)
                    val lat  = cursor.getDouble(4)
                    val lon = cursor.getDouble(5)
                    trip = Trip(idTrip, date, sum, distance, lat, lon)
                } while(cursor.moveToNext())
            }
        } catch (e: Exception)
        {
            e.printStackTrace()
        } finally {
            cursor.close()
        }

        return trip
    }

    /**
     * Returns false both when no row had that id and when the delete throws.
     */
    fun deleteTripById(id: Int) : Boolean {
        try {
            val delete = writableDatabase.delete(tableName,"id=$id", null)
            if(delete > 0) {
                return true
            }
        } catch (e: Exception) {
            Log.e("DBHelper", "deleteOfferById:" + e.message)
        }
        return false
    }

    /**
     * An empty table also yields false, which saveStateTrip ignores before inserting.
     */
    fun deleteTripAll() : Boolean {
        try {
            val delete = writableDatabase.delete(tableName,null, null)
            if(delete > 0) {
                return true
            }
        } catch (e: Exception) {
            Log.e("DBHelper", "deleteOfferById:" + e.message)
        }
        return false
    }
}
