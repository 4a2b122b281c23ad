// Stand-in for LitePal's storage engine (org.litepal): one SQLite table per entity class, its columns the entity's fields.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class DataStore {
    private static final List<Class<?>> SIMPLE = Arrays.asList(String.class, int.class, Integer.class,
            long.class, Long.class, boolean.class, Boolean.class, float.class, Float.class,
            double.class, Double.class, short.class, Short.class);
    private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<>();
    private static final Set<Class<?>> READY = new HashSet<>();
    private static Context context;
    private static SQLiteDatabase db;

    private DataStore() {
    }

    public static synchronized void init(Context c) {
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        if (db != null && db.isOpen()) {
            db.close();
        }
        db = null;
        READY.clear();
    }

    private static synchronized SQLiteDatabase db() {
        if (db == null) {
            if (context == null) {
                throw new IllegalStateException("LitePal.initialize(context) has not been called");
            }
            // The file name is always litepal.db, whereas LitePal takes the database name and
            // version from assets/litepal.xml.
            db = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        return db;
    }

    /** The table of the class, created on first use and given a column for each field it lacks. */
    private static synchronized String table(Class<?> c) {
        String name = c.getSimpleName();
        if (READY.contains(c)) {
            return name;
        }
        SQLiteDatabase d = db();
        // Tables are created on first use and only ever gain columns, whereas LitePal builds them
        // from the mapping list in litepal.xml and upgrades them when that version rises, which
        // can also drop the columns of removed fields.
        d.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> have = new HashSet<>();
        try (Cursor cur = d.rawQuery("PRAGMA table_info(" + name + ")", null)) {
            while (cur.moveToNext()) {
                have.add(cur.getString(cur.getColumnIndex("name")).toLowerCase(Locale.ROOT));
            }
        }
        for (Field f : columns(c)) {
            if (!have.contains(f.getName().toLowerCase(Locale.ROOT))) {
                d.execSQL("ALTER TABLE " + name + " ADD COLUMN " + f.getName() + " " + sqlType(f.getType()));
            }
        }
        READY.add(c);
        return name;
    }

    /** Declared non-static, non-transient fields of simple types, from LitePalSupport down; "id" is the key. */
    private static synchronized List<Field> columns(Class<?> c) {
        List<Field> list = COLUMNS.get(c);
        if (list == null) {
            list = new ArrayList<>();
            if (c.getSuperclass() != null && c.getSuperclass() != LitePalSupport.class && c.getSuperclass() != Object.class) {
                list.addAll(columns(c.getSuperclass()));
            }
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || !SIMPLE.contains(f.getType()) || f.getName().equalsIgnoreCase("id")) {
                    continue;
                }
                f.setAccessible(true);
                list.add(f);
            }
            COLUMNS.put(c, list);
        }
        return list;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        }
        return t == float.class || t == Float.class || t == double.class || t == Double.class ? "REAL" : "INTEGER";
    }

    /** An entity's own numeric "id" field, kept equal to the row id; null when it has none. */
    private static Field idField(Class<?> c) {
        for (; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                if (f.getName().equalsIgnoreCase("id") && !Modifier.isStatic(f.getModifiers())
                        && (t == long.class || t == Long.class || t == int.class || t == Integer.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    static void setId(LitePalSupport o, long id) {
        o.baseObjId = id;
        Field f = idField(o.getClass());
        if (f != null) {
            try {
                f.set(o, f.getType() == int.class || f.getType() == Integer.class ? (Object) (int) id : (Object) id);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static ContentValues values(Object o) {
        ContentValues v = new ContentValues();
        try {
            for (Field f : columns(o.getClass())) {
                Object x = f.get(o);
                String n = f.getName();
                if (x == null) {
                    v.putNull(n);
                } else if (x instanceof String) {
                    v.put(n, (String) x);
                } else if (x instanceof Boolean) {
                    v.put(n, (Boolean) x ? 1 : 0);
                } else if (x instanceof Float || x instanceof Double) {
                    v.put(n, ((Number) x).doubleValue());
                } else {
                    v.put(n, ((Number) x).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return v;
    }

    private static <T> T read(Class<T> c, Cursor cur) throws ReflectiveOperationException {
        T o = newInstance(c);
        for (Field f : columns(c)) {
            int i = cur.getColumnIndex(f.getName());
            if (i < 0 || cur.isNull(i)) {
                continue;
            }
            Class<?> t = f.getType();
            if (t == String.class) {
                f.set(o, cur.getString(i));
            } else if (t == int.class || t == Integer.class) {
                f.set(o, cur.getInt(i));
            } else if (t == long.class || t == Long.class) {
                f.set(o, cur.getLong(i));
            } else if (t == short.class || t == Short.class) {
                f.set(o, cur.getShort(i));
            } else if (t == boolean.class || t == Boolean.class) {
                f.set(o, cur.getInt(i) != 0);
            } else if (t == float.class || t == Float.class) {
                f.set(o, cur.getFloat(i));
            } else {
                f.set(o, cur.getDouble(i));
            }
        }
        if (o instanceof LitePalSupport) {
            setId((LitePalSupport) o, cur.getLong(cur.getColumnIndex("id")));
        }
        return o;
    }

    /** The no-argument constructor, else the first one called with default values. */
    private static <T> T newInstance(Class<T> c) throws ReflectiveOperationException {
        Constructor<?>[] all = c.getDeclaredConstructors();
        Constructor<?> use = all[0];
        for (Constructor<?> k : all) {
            if (k.getParameterCount() == 0) {
                use = k;
            }
        }
        Class<?>[] types = use.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (t == boolean.class) {
                args[i] = false;
            } else if (t == char.class) {
                args[i] = (char) 0;
            } else if (t.isPrimitive()) {
                args[i] = t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : t == short.class ? (Object) (short) 0
                        : t == byte.class ? (Object) (byte) 0 : t == float.class ? (Object) 0f : (Object) 0d;
            }
        }
        use.setAccessible(true);
        return c.cast(use.newInstance(args));
    }

    private static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /** Rows matching conditions (clause, args...) as objects; null conditions/order/limit mean none. */
    public static <T> List<T> query(Class<T> c, String[] conditions, String orderBy, String limit) {
        ArrayList<T> list = new ArrayList<>();
        try (Cursor cur = db().query(table(c), null, clause(conditions), args(conditions), null, null, orderBy, limit)) {
            while (cur.moveToNext()) {
                list.add(read(c, cur));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    public static int delete(Class<?> c, String... conditions) {
        return db().delete(table(c), clause(conditions), args(conditions));
    }

    public static int updateAll(Class<?> c, ContentValues values, String... conditions) {
        return db().update(table(c), values, clause(conditions), args(conditions));
    }

    static int update(LitePalSupport o, long id) {
        return db().update(table(o.getClass()), values(o), "id = ?", new String[]{String.valueOf(id)});
    }

    static void save(LitePalSupport o) {
        if (o.baseObjId > 0) {
            update(o, o.baseObjId);
        } else {
            setId(o, db().insertOrThrow(table(o.getClass()), "id", values(o)));
        }
    }

    /** Saves all in one transaction; false (and nothing saved) when one fails. */
    public static boolean saveAll(Collection<? extends LitePalSupport> list) {
        SQLiteDatabase d = db();
        List<LitePalSupport> inserted = new ArrayList<>();
        d.beginTransaction();
        try {
            for (LitePalSupport o : list) {
                if (o.baseObjId <= 0) {
                    inserted.add(o);
                }
                save(o);
            }
            d.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            for (LitePalSupport o : inserted) {
                setId(o, 0);
            }
            return false;
        } finally {
            d.endTransaction();
        }
    }
}
