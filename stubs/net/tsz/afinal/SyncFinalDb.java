/*
 * Stand-in for the afinal library's SyncFinalDb (no registry serves afinal): a small object store
 * over Android's SQLite with just the calls the app makes. Each class gets a table, made when first
 * needed; each non-static field without @Transient is a column (String, long, int, boolean,
 * float), and the @Id field is the primary key. Values are bound as parameters, and the methods
 * are synchronized, so the app's saving threads can call it at the same time.
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyncFinalDb {
    private static final String TAG = "SyncFinalDb";

    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final SQLiteDatabase db;
    private final boolean isDebug;
    private final Set<Class<?>> tables = new HashSet<>();

    private SyncFinalDb(SQLiteDatabase db, boolean isDebug) {
        this.db = db;
        this.isDebug = isDebug;
    }

    public static SyncFinalDb create(Context context, String dbName, boolean isDebug, int dbVersion,
                                     final DbUpdateListener dbUpdateListener) {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, dbName, null, dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (dbUpdateListener != null) {
                    dbUpdateListener.onUpgrade(db, oldVersion, newVersion);
                }
            }
        };
        return new SyncFinalDb(helper.getWritableDatabase(), isDebug);
    }

    /**
     * Updates the row with this id, or inserts the object when there is none.
     */
    public synchronized void updateOrInsert(Object id, Class<?> clazz, Object entity) {
        String table = table(clazz);
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(clazz)) {
                Object value = field.get(entity);
                if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    values.put(field.getName(), value.toString());
                } else {
                    values.put(field.getName(), (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String[] args = {String.valueOf(id)};
        if (db.update(table, values, idColumn(clazz) + " = ?", args) == 0) {
            db.insert(table, null, values);
        }
        log("updateOrInsert " + table + " " + id);
    }

    public synchronized void deleteById(Class<?> clazz, Object id) {
        db.delete(table(clazz), idColumn(clazz) + " = ?", new String[]{String.valueOf(id)});
        log("deleteById " + clazz.getSimpleName() + " " + id);
    }

    /**
     * An empty where deletes every row.
     */
    public synchronized void deleteByWhere(Class<?> clazz, String strWhere) {
        db.delete(table(clazz), strWhere == null || strWhere.isEmpty() ? null : strWhere, null);
        log("deleteByWhere " + clazz.getSimpleName() + " " + strWhere);
    }

    /**
     * A new object for each row, its stored fields filled.
     */
    public synchronized <T> List<T> findAll(Class<T> clazz) {
        List<T> result = new ArrayList<>();
        Cursor cursor = db.query(table(clazz), null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                T entity = clazz.getDeclaredConstructor().newInstance();
                for (Field field : columns(clazz)) {
                    int index = cursor.getColumnIndexOrThrow(field.getName());
                    Class<?> type = field.getType();
                    if (type == String.class) {
                        field.set(entity, cursor.getString(index));
                    } else if (type == long.class) {
                        field.setLong(entity, cursor.getLong(index));
                    } else if (type == int.class) {
                        field.setInt(entity, cursor.getInt(index));
                    } else if (type == boolean.class) {
                        field.setBoolean(entity, cursor.getInt(index) != 0);
                    } else if (type == float.class) {
                        field.setFloat(entity, cursor.getFloat(index));
                    }
                }
                result.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The table's name, made when this class is first used.
     */
    private String table(Class<?> clazz) {
        String table = clazz.getName().replace('.', '_');
        if (tables.add(clazz)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
            for (Field field : columns(clazz)) {
                Class<?> type = field.getType();
                sql.append(field.getName())
                        .append(type == String.class ? " TEXT" : type == float.class ? " REAL" : " INTEGER")
                        .append(field.isAnnotationPresent(Id.class) ? " PRIMARY KEY, " : ", ");
            }
            sql.setLength(sql.length() - 2);
            db.execSQL(sql.append(")").toString());
            log(sql.toString());
        }
        return table;
    }

    private static List<Field> columns(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                    && !field.isAnnotationPresent(Transient.class)) {
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    private static String idColumn(Class<?> clazz) {
        for (Field field : columns(clazz)) {
            if (field.isAnnotationPresent(Id.class)) {
                return field.getName();
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no @Id field");
    }

    private void log(String message) {
        if (isDebug) {
            Log.d(TAG, message);
        }
    }
}
