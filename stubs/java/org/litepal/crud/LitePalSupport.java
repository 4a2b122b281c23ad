// Stand-in for LitePal's LitePalSupport (org.litepal.crud): base class of the entities DataStore keeps in SQLite.
package org.litepal.crud;

public class LitePalSupport {
    /** Row id; 0 until saved. Transient so Gson and Java serialization leave it out. */
    transient long baseObjId;

    public long getId() {
        return baseObjId;
    }

    /** Inserts when the object has no id yet, updates its row otherwise. */
    public boolean save() {
        try {
            DataStore.save(this);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes this object's fields into the row with the given id. */
    public int update(long id) {
        // Writes every field, defaults and nulls too; LitePal's update(id) skips fields left at
        // default values.
        return DataStore.update(this, id);
    }

    /** Deletes this object's row; the object then counts as unsaved. */
    public int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        int rows = DataStore.delete(getClass(), "id = ?", String.valueOf(baseObjId));
        DataStore.setId(this, 0);
        return rows;
    }
}
