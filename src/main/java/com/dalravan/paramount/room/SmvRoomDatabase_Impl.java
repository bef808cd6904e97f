/*
 * Room database that creates, validates and drops the Media and Header tables, hands out one
 * shared DAO, and empties both tables on request. createOpenHelper wires a RoomOpenHelper delegate
 * whose callbacks run the table DDL, the schema checks and any registered user callbacks, while
 * createInvalidationTracker registers the same two tables for change tracking. The DAO is built
 * lazily under the instance lock and then reused.
 */
package com.dalravan.paramount.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SmvRoomDatabase_Impl extends SmvRoomDatabase {
  // Built on the first getMediaDao call and reused afterward; volatile so the unlocked read sees a
  // fully built object.
  private volatile VideoDao mediaDao;

  @Override
  public VideoDao getMediaDao() {
    if (mediaDao != null) {
      return mediaDao;
    }
    // Rechecks under the database lock so concurrent first callers share one DAO.
    synchronized(this) {
      if(mediaDao == null) {
        mediaDao = new MediaHeaderDaoImpl(this);
      }
      return mediaDao;
    }
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; the first hash is the identity written to room_master_table, which
    // RoomOpenHelper compares with the stored value when opening.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // link is the primary key and, with progress and downloadLink, must be non-null; these
        // rules must stay in step with onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Media` (`title` TEXT, `description` TEXT, `download` INTEGER, `type` TEXT, `extension` TEXT, `progress` INTEGER NOT NULL, `path` TEXT, `id` INTEGER, `downloadLink` TEXT NOT NULL, `link` TEXT NOT NULL, PRIMARY KEY(`link`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Header` (`thumbnail` TEXT, `description` TEXT, `title` TEXT NOT NULL, PRIMARY KEY(`title`))");
        // Bookkeeping table holding the identity hash; INSERT OR REPLACE keeps a single row when
        // rerun.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4079cca96863df46424dc7e10c9c193c')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Tables are dropped before callbacks hear of the destructive migration, so callbacks see
        // the emptied schema.
        _db.execSQL("DROP TABLE IF EXISTS `Media`");
        _db.execSQL("DROP TABLE IF EXISTS `Header`");
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before user callbacks run, so a callback
        // that queries or observes finds them ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before a migration alters tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with what TableInfo.read finds;
        // Media is checked first and the first mismatch returns a failure carrying both
        // descriptions.
        final HashMap<String, TableInfo.Column> _columnsMedia = new HashMap<String, TableInfo.Column>(10);
        // Column arguments are name, type, not-null flag and primary-key position, where 0 means
        // not part of the key.
        _columnsMedia.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsMedia.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsMedia.put("download", new TableInfo.Column("download", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        _columnsMedia.put("extension", new TableInfo.Column("extension", "TEXT", false, 0, null, 1));
        _columnsMedia.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, null, 1));
        _columnsMedia.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, 1));
        _columnsMedia.put("id", new TableInfo.Column("id", "INTEGER", false, 0, null, 1));
        _columnsMedia.put("downloadLink", new TableInfo.Column("downloadLink", "TEXT", true, 0, null, 1));
        // Position 1 makes link the sole primary-key column, matching PRIMARY KEY(`link`).
        _columnsMedia.put("link", new TableInfo.Column("link", "TEXT", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMedia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMedia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMedia = new TableInfo("Media", _columnsMedia, _foreignKeysMedia, _indicesMedia);
        final TableInfo _existingMedia = TableInfo.read(_db, "Media");
        // Equality covers columns, foreign keys and indices, so an extra index found on disk also
        // fails validation.
        if (! _infoMedia.equals(_existingMedia)) {
          return new RoomOpenHelper.ValidationResult(false, "Media(com.dalravan.paramount.model.Media).\n"
                  + " Expected:\n" + _infoMedia + "\n"
                  + " Found:\n" + _existingMedia);
        }
        final HashMap<String, TableInfo.Column> _columnsHeader = new HashMap<String, TableInfo.Column>(3);
        _columnsHeader.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0, null, 1));
        _columnsHeader.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsHeader.put("title", new TableInfo.Column("title", "TEXT", true, 1, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHeader = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHeader = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHeader = new TableInfo("Header", _columnsHeader, _foreignKeysHeader, _indicesHeader);
        final TableInfo _existingHeader = TableInfo.read(_db, "Header");
        if (! _infoHeader.equals(_existingHeader)) {
          return new RoomOpenHelper.ValidationResult(false, "Header(com.dalravan.paramount.model.Header).\n"
                  + " Expected:\n" + _infoHeader + "\n"
                  + " Found:\n" + _existingHeader);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "4079cca96863df46424dc7e10c9c193c", "458f7d96db49f8f6d67cfd18b4aac07c");
    // Wraps the delegate in a SQLite helper configuration under the configured file name, then
    // lets the configured factory create the helper.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only Media and Header are tracked, with no shadow tables or views, so observers hear only of
    // changes to these two tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Media","Header");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless main-thread queries were allowed when the database was
    // built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables empty or neither does.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Media`");
      _db.execSQL("DELETE FROM `Header`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even if a delete throws; the checkpoint then flushes the write-ahead
      // log into the main file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so when this call sits inside a caller's outer
      // transaction the space is not reclaimed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
