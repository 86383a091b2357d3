/*
 * Maps Announcement objects to the ANNOUNCEMENT table through greenDAO's AbstractDao, which calls
 * these hooks to write and read rows. Four places must agree on column order: the Properties
 * ordinals, createTable, bindValues (ordinal plus one, since SQLite bind indices start at 1) and
 * both readEntity methods (offset plus ordinal). createTable and dropTable are static, so they can
 * run on a database before any DAO exists.
 */
package com.eltedex.rtpi.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table ANNOUNCEMENT. Values are always bound to statements, never written into the SQL.
 */
public class AnnouncementDao extends AbstractDao<Announcement, Long> {

    public static final String TABLENAME = "ANNOUNCEMENT";

    /**
     * Properties of entity Announcement.<br/>
     * Ordinals follow the column order of createTable and bindValues.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LinkTitle = new Property(1, String.class, "linkTitle", false, "LINK_TITLE");
        public final static Property Text = new Property(2, String.class, "text", false, "TEXT");
        public final static Property Deleted = new Property(3, boolean.class, "deleted", false, "DELETED");
        public final static Property Read = new Property(4, boolean.class, "read", false, "READ");
    };

    public AnnouncementDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY, so SQLite makes it the rowid and picks one when NULL is
        // inserted; the two flags are NOT NULL and store 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "'ANNOUNCEMENT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LINK_TITLE' TEXT," + // 1: linkTitle
                "'TEXT' TEXT," + // 2: text
                "'DELETED' INTEGER NOT NULL ," + // 3: deleted
                "'READ' INTEGER NOT NULL );"); // 4: read
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ANNOUNCEMENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Announcement entity) {
        // The statement can be reused for many entities; clearing it first makes a null field bind
        // as SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, so the insert gets a new rowid, which updateKeyAfterInsert then
        // writes back.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String linkTitle = entity.getLinkTitle();
        if (linkTitle != null) {
            stmt.bindString(2, linkTitle);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(3, text);
        }
        // Booleans are always bound, as 1 or 0, so the NOT NULL columns get a value.
        stmt.bindLong(4, entity.isDeleted() ? 1L : 0L);
        stmt.bindLong(5, entity.isRead() ? 1L : 0L);
    }

    /** @inheritdoc */
    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns start in the cursor row, and the key is the first
        // of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected Announcement readEntity(Cursor cursor, int offset) {
        // getShort(...) != 0 turns the stored 1 or 0 back into a boolean; for example, READ = 1
        // gives read = true.
        Announcement entity = new Announcement( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // linkTitle
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // text
            cursor.getShort(offset + 3) != 0, // deleted
            cursor.getShort(offset + 4) != 0 // read
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    protected void readEntity(Cursor cursor, Announcement entity, int offset) {
        // Same reads as above, but written into an existing object instead of a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLinkTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setText(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDeleted(cursor.getShort(offset + 3) != 0);
        entity.setRead(cursor.getShort(offset + 4) != 0);
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Announcement entity, long rowId) {
        // The new rowid becomes the entity's id, so a later update of the same object targets that
        // row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Announcement entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
