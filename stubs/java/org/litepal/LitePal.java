// Stand-in for LitePal (org.litepal.LitePal): static queries over the tables DataStore keeps in litepal.db.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;

import org.litepal.crud.DataStore;
import org.litepal.crud.LitePalSupport;

import java.util.Collection;
import java.util.List;

public class LitePal {

    /** Keeps the application context; the database is litepal.db in the app's databases dir. */
    public static void initialize(Context context) {
        // The name is fixed to litepal.db here; LitePal takes the database name and version from
        // assets/litepal.xml.
        DataStore.init(context);
    }

    /** conditions: a where clause with ? placeholders, then its arguments. */
    public static FluentQuery where(String... conditions) {
        FluentQuery query = new FluentQuery();
        query.conditions = conditions;
        return query;
    }

    public static FluentQuery order(String column) {
        FluentQuery query = new FluentQuery();
        query.orderBy = column;
        return query;
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return DataStore.query(modelClass, null, null, null);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        List<T> list = DataStore.query(modelClass, null, "id", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return DataStore.delete(modelClass, conditions);
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return DataStore.updateAll(modelClass, values, conditions);
    }

    public static <T extends LitePalSupport> boolean saveAll(Collection<T> collection) {
        return DataStore.saveAll(collection);
    }
}
