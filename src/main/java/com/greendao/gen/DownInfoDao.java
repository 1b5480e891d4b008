/*
 * Maps DownInfo objects to rows of the DOWN_INFO table and back for greenDAO's AbstractDao. The
 * column order is fixed by the Properties ordinals, and every method repeats it: createTable
 * declares columns 0..7 in that order, bindValues binds column n at statement index n + 1, and
 * both readEntity forms read column n at cursor offset + n. Inserts go through bindValues; after
 * the database assigns a row id, updateKeyAfterInsert writes it into the entity. Adding or
 * reordering a column means changing all of these together.
 */
package com.greendao.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.quamevio.dair.dao.DownInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DOWN_INFO", in the form greenDAO 3.2.2's generator gives for the DownInfo entity
 * (the build runs no generator).
 */
public class DownInfoDao extends AbstractDao<DownInfo, Long> {

    public static final String TABLENAME = "DOWN_INFO";

    /**
     * Properties of entity DownInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives the ordinal, Java type, field name, primary-key flag and column
         * name. Queries built from them use the column name, so _id here must match createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Album_name = new Property(1, String.class, "album_name", false, "ALBUM_NAME");
        public final static Property Music_name = new Property(2, String.class, "music_name", false, "MUSIC_NAME");
        public final static Property Music_url = new Property(3, String.class, "music_url", false, "MUSIC_URL");
        public final static Property Music_thumb = new Property(4, String.class, "music_thumb", false, "MUSIC_THUMB");
        public final static Property Singer = new Property(5, String.class, "singer", false, "SINGER");
        public final static Property Fsize = new Property(6, String.class, "fsize", false, "FSIZE");
        public final static Property Duration = new Property(7, String.class, "duration", false, "DURATION");
    }


    public DownInfoDao(DaoConfig config) {
        super(config);
    }

    public DownInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is left alone; with false, a second create
        // fails.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY, which SQLite treats as the row id, so a row inserted with a
        // NULL id gets the next free id. All other columns are nullable TEXT.
        db.execSQL("CREATE TABLE " + constraint + "\"DOWN_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ALBUM_NAME\" TEXT," + // 1: album_name
                "\"MUSIC_NAME\" TEXT," + // 2: music_name
                "\"MUSIC_URL\" TEXT," + // 3: music_url
                "\"MUSIC_THUMB\" TEXT," + // 4: music_thumb
                "\"SINGER\" TEXT," + // 5: singer
                "\"FSIZE\" TEXT," + // 6: fsize
                "\"DURATION\" TEXT);"); // 7: duration
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Example: ifExists true gives DROP TABLE IF EXISTS "DOWN_INFO", which succeeds when the
        // table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWN_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownInfo entity) {
        // Clearing first matters because statements are reused. A null field is simply not bound,
        // so it must fall back to NULL rather than keep the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Index 1 is the _id column. Bind indexes start at 1, so each field sits one above its
            // Property ordinal; for example, duration (ordinal 7) binds at 8.
            stmt.bindLong(1, id);
        }

        String album_name = entity.getAlbum_name();
        if (album_name != null) {
            stmt.bindString(2, album_name);
        }

        String music_name = entity.getMusic_name();
        if (music_name != null) {
            stmt.bindString(3, music_name);
        }

        String music_url = entity.getMusic_url();
        if (music_url != null) {
            stmt.bindString(4, music_url);
        }

        String music_thumb = entity.getMusic_thumb();
        if (music_thumb != null) {
            stmt.bindString(5, music_thumb);
        }

        String singer = entity.getSinger();
        if (singer != null) {
            stmt.bindString(6, singer);
        }

        String fsize = entity.getFsize();
        if (fsize != null) {
            stmt.bindString(7, fsize);
        }

        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(8, duration);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DownInfo entity) {
        // This is the same binding as the DatabaseStatement form, for callers that pass a raw
        // Android statement. Both forms must be changed together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String album_name = entity.getAlbum_name();
        if (album_name != null) {
            stmt.bindString(2, album_name);
        }

        String music_name = entity.getMusic_name();
        if (music_name != null) {
            stmt.bindString(3, music_name);
        }

        String music_url = entity.getMusic_url();
        if (music_url != null) {
            stmt.bindString(4, music_url);
        }

        String music_thumb = entity.getMusic_thumb();
        if (music_thumb != null) {
            stmt.bindString(5, music_thumb);
        }

        String singer = entity.getSinger();
        if (singer != null) {
            stmt.bindString(6, singer);
        }

        String fsize = entity.getFsize();
        if (fsize != null) {
            stmt.bindString(7, fsize);
        }

        String duration = entity.getDuration();
        if (duration != null) {
            stmt.bindString(8, duration);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, so the same code can read
        // them from inside a wider row. A NULL _id reads as null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DownInfo readEntity(Cursor cursor, int offset) {
        // isNull is checked first so that SQL NULL stays null in the entity, instead of whatever
        // getLong or getString would return for it.
        DownInfo entity = new DownInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // album_name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // music_name
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // music_url
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // music_thumb
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // singer
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // fsize
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // duration
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DownInfo entity, int offset) {
        // Fills an existing instance in the same column order as the constructor form, so the two
        // readEntity methods must stay in step.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAlbum_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMusic_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMusic_url(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMusic_thumb(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSinger(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFsize(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDuration(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(DownInfo entity, long rowId) {
        // rowId is the id SQLite gave the new row. Storing it lets later update and delete calls
        // find the row by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DownInfo entity) {
        // A null entity yields a null key instead of failing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DownInfo entity) {
        // A DownInfo built by the seven-argument or MusicListBean constructor has no id until it
        // is inserted, so this is false before insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells the base class the entity can take values after construction, so
        // keys produced by inserts are written back into it.
        return true;
    }

}
