// Stand-in for LitePal's FluentQuery (org.litepal): a query with conditions and order, run by find.
package org.litepal;

import org.litepal.crud.DataStore;

import java.util.List;

/**
 * Holds one where or one order, never both; LitePal's own FluentQuery chains where, order and
 * limit.
 */
public class FluentQuery {
    String[] conditions;
    String orderBy;

    FluentQuery() {
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataStore.query(modelClass, conditions, orderBy, null);
    }
}
