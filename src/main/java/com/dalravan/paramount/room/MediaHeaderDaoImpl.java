/*
 * Implements the VideoDao queries and writes over two SQLite tables, Media and Header, on top of a
 * Room database. Reads either run at once on the caller's thread and return plain objects, or
 * return LiveData that Room's invalidation tracker re-runs whenever the Media or Header table
 * changes. Inserts and updates each run in their own transaction, so a write made through this
 * class refreshes the LiveData queries on the same table. The RoomDatabase handed to the
 * constructor is shared by every adapter and statement, and all of them must come from that one
 * instance.
 */
package com.dalravan.paramount.room;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.dalravan.paramount.model.Header;
import com.dalravan.paramount.model.Media;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each method keeps its SQL text in a column order that must match the positional binds and the
 * Media or Header constructor arguments. Changing a column list means changing all three together.
 */
public final class MediaHeaderDaoImpl implements VideoDao {
  /**
   * The single database that owns every statement, cursor and transaction this class opens.
   */
  private final RoomDatabase database;

  /**
   * Writes whole Media rows. The ten columns are bound by position in bind below.
   */
  private final androidx.room.EntityInsertionAdapter<Media> mediaInsertionAdapter;

  /**
   * Writes whole Header rows. The three columns are bound by position in bind below.
   */
  private final androidx.room.EntityInsertionAdapter<Header> headerInsertionAdapter;

  /**
   * One compiled UPDATE reused across calls. Callers must acquire it, bind it, then release it.
   */
  private final SharedSQLiteStatement updateDownloadStatement;

  private final SharedSQLiteStatement updatePathStatement;

  private final SharedSQLiteStatement updateProgressStatement;

  private final SharedSQLiteStatement deleteMediaStatement;

  /**
   * The anonymous statements only supply SQL through createQuery, which Room calls when a
   * statement is first acquired. Building them here costs little until each one is used.
   */
  public MediaHeaderDaoImpl(RoomDatabase database) {
    this.database = database;
    this.mediaInsertionAdapter = new androidx.room.EntityInsertionAdapter<Media>(database) {
        @Override
        public String createQuery() {
            // INSERT OR REPLACE means a row that clashes with an existing row on a unique or
            // primary key constraint deletes and replaces that row instead of failing. Placeholder
            // n takes the nth column in this list.
            return "INSERT OR REPLACE INTO `Media` (`title`,`description`,`download`,`type`,`extension`,`progress`,`path`,`id`,`downloadLink`,`link`) VALUES (?,?,?,?,?,?,?,?,?,?)";
        }

        @Override
        public void bind(SupportSQLiteStatement stmt, Media value) {
            if (value.getTitle() == null) {
                stmt.bindNull(1);
            } else {
                stmt.bindString(1, value.getTitle());
            }
            if (value.getDescription() == null) {
                stmt.bindNull(2);
            } else {
                stmt.bindString(2, value.getDescription());
            }
            if (value.getDownload() == null) {
                stmt.bindNull(3);
            } else {
                stmt.bindLong(3, value.getDownload());
            }
            if (value.getType() == null) {
                stmt.bindNull(4);
            } else {
                stmt.bindString(4, value.getType());
            }
            if (value.getExtension() == null) {
                stmt.bindNull(5);
            } else {
                stmt.bindString(5, value.getExtension());
            }
            // Progress comes from a primitive getter, so it is bound without a null check and is
            // always stored as a number.
            stmt.bindLong(6, value.getProgress());
            if (value.getPath() == null) {
                stmt.bindNull(7);
            } else {
                stmt.bindString(7, value.getPath());
            }
            // The id is a boxed Integer here, so a Media with no id writes NULL into that column
            // rather than 0.
            if (value.getId() == null) {
                stmt.bindNull(8);
            } else {
                stmt.bindLong(8, value.getId());
            }
            if (value.getDownloadLink() == null) {
                stmt.bindNull(9);
            } else {
                stmt.bindString(9, value.getDownloadLink());
            }
            if (value.getLink() == null) {
                stmt.bindNull(10);
            } else {
                stmt.bindString(10, value.getLink());
            }
        }
    };
    this.headerInsertionAdapter = new androidx.room.EntityInsertionAdapter<Header>(database) {
        @Override
        public String createQuery() {
            // Three placeholders: thumbnail at 1, description at 2 and title at 3, in the order
            // bind fills them.
            return "INSERT OR REPLACE INTO `Header` (`thumbnail`,`description`,`title`) VALUES (?,?,?)";
        }

        @Override
        public void bind(SupportSQLiteStatement stmt, Header value) {
            if (value.getThumbnail() == null) {
                stmt.bindNull(1);
            } else {
                stmt.bindString(1, value.getThumbnail());
            }
            if (value.getDescription() == null) {
                stmt.bindNull(2);
            } else {
                stmt.bindString(2, value.getDescription());
            }
            if (value.getTitle() == null) {
                stmt.bindNull(3);
            } else {
                stmt.bindString(3, value.getTitle());
            }
        }
    };
    this.updateDownloadStatement = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
            // Matches rows by link, so every Media row that shares a link gets the same download
            // value.
            final String query = "UPDATE Media SET download = ? WHERE link = ?";
            return query;
        }
    };
    this.updatePathStatement = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
            // The path update is keyed by link, like the download and progress updates.
            final String query = "UPDATE Media SET path = ? WHERE link = ?";
            return query;
        }
    };
    // The type update statement is built but never kept.
    new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
            final String query = "UPDATE Media SET type = ? WHERE link = ?";
            return query;
        }
    };
    this.updateProgressStatement = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
            // Sets the stored progress for every row whose link equals the bound value.
            final String query = "UPDATE Media SET progress = ? WHERE link = ?";
            return query;
        }
    };
    this.deleteMediaStatement = new SharedSQLiteStatement(database) {
        @Override
        public String createQuery() {
            // Removes all Media rows whose link matches, not just the first one.
            final String query = "DELETE FROM Media WHERE link = ?";
            return query;
        }
    };
  }

  @Override
  public Header getHeader() {
    // The title is a literal inside the SQL, so the query has no arguments and is acquired with a
    // bind count of 0.
    final String _sql = "SELECT `Header`.`thumbnail` AS `thumbnail`, `Header`.`description` AS `description`, `Header`.`title` AS `title` FROM Header WHERE title = 'Paramount Stories'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room checks that this blocking call is not made from inside a suspending transaction before
    // the query runs on the calling thread.
    this.database.assertNotSuspendingTransaction();
    // The false and null arguments mean the cursor is not copied into memory and the query cannot
    // be cancelled.
    final Cursor cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the rows are read. A missing column
      // throws instead of reading the wrong field.
      final int _cursorIndexOfThumbnail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "thumbnail");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "description");
      final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "title");
      final Header _result;
      // Only the first row is used, so if several Header rows share the title, the others are
      // ignored. An empty result returns null, which callers must handle.
      if(cursor.moveToFirst()) {
        final String _tmpThumbnail;
        _tmpThumbnail = cursor.getString(_cursorIndexOfThumbnail);
        final String _tmpDescription;
        _tmpDescription = cursor.getString(_cursorIndexOfDescription);
        final String _tmpTitle;
        _tmpTitle = cursor.getString(_cursorIndexOfTitle);
        _result = new Header(_tmpThumbnail,_tmpDescription,_tmpTitle);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The finally block runs on success and on exceptions alike. It closes the cursor and
      // returns the pooled query object, which must not be touched after release.
      cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Media>> getAllMedia() {
    // Reads every Media row with no filter or ordering, so the list follows whatever order SQLite
    // returns.
    final String _sql = "SELECT `Media`.`title` AS `title`, `Media`.`description` AS `description`, `Media`.`download` AS `download`, `Media`.`type` AS `type`, `Media`.`extension` AS `extension`, `Media`.`progress` AS `progress`, `Media`.`path` AS `path`, `Media`.`id` AS `id`, `Media`.`downloadLink` AS `downloadLink`, `Media`.`link` AS `link` FROM Media";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Media table name tells the invalidation tracker which writes should re-run the Callable.
    // The false flag runs the read outside a transaction. Observers get a new list each time the
    // table changes.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"Media"}, false, new Callable<List<Media>>() {
      @Override
      public List<Media> call() throws Exception {
        // This runs on each refresh of the LiveData and reuses the same acquired statement, which
        // is why the statement is not released here.
        final Cursor cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "title");
          final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "description");
          final int _cursorIndexOfDownload = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "download");
          final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "type");
          final int _cursorIndexOfExtension = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "extension");
          final int _cursorIndexOfProgress = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "progress");
          final int _cursorIndexOfPath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "path");
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
          final int _cursorIndexOfDownloadLink = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "downloadLink");
          final int _cursorIndexOfLink = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "link");
          // The list is sized up front from the row count so that adding rows does not grow it.
          final List<Media> _result = new ArrayList<Media>(cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row. An empty table
          // gives an empty list, not null.
          while(cursor.moveToNext()) {
            final Media _item;
            final String _tmpTitle;
            _tmpTitle = cursor.getString(_cursorIndexOfTitle);
            final String _tmpDescription;
            _tmpDescription = cursor.getString(_cursorIndexOfDescription);
            final Integer _tmpDownload;
            // The null check keeps a missing download distinct from 0. Reading with getInt alone
            // could not tell the two apart.
            if (cursor.isNull(_cursorIndexOfDownload)) {
              _tmpDownload = null;
            } else {
              _tmpDownload = cursor.getInt(_cursorIndexOfDownload);
            }
            final String _tmpType;
            _tmpType = cursor.getString(_cursorIndexOfType);
            final String _tmpExtension;
            _tmpExtension = cursor.getString(_cursorIndexOfExtension);
            final int _tmpProgress;
            _tmpProgress = cursor.getInt(_cursorIndexOfProgress);
            final String _tmpPath;
            _tmpPath = cursor.getString(_cursorIndexOfPath);
            final Integer _tmpId;
            // The id gets the same null check, so a row stored with a NULL id comes back as a null
            // Integer.
            if (cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = cursor.getInt(_cursorIndexOfId);
            }
            final String _tmpDownloadLink;
            _tmpDownloadLink = cursor.getString(_cursorIndexOfDownloadLink);
            final String _tmpLink;
            _tmpLink = cursor.getString(_cursorIndexOfLink);
            // Constructor arguments follow the same column order as the SELECT and the insert
            // adapter.
            _item = new Media(_tmpTitle,_tmpDescription,_tmpDownload,_tmpType,_tmpExtension,_tmpProgress,_tmpPath,_tmpId,_tmpDownloadLink,_tmpLink);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The statement must outlive the call because
          // later refreshes reuse it.
          cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Header getSingleHeader() {
    // This is the same lookup as getHeader, but for a different fixed title. It also
    // returns null when there is no match.
    final String _sql = "SELECT `Header`.`thumbnail` AS `thumbnail`, `Header`.`description` AS `description`, `Header`.`title` AS `title` FROM Header WHERE title = '1 Film, 1 After'";
    // Like getHeader, this query has no bound arguments, and its title is fixed in the SQL text.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfThumbnail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "thumbnail");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "description");
      final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "title");
      final Header _result;
      // Only the first matching row becomes the result.
      if(cursor.moveToFirst()) {
        final String _tmpThumbnail;
        _tmpThumbnail = cursor.getString(_cursorIndexOfThumbnail);
        final String _tmpDescription;
        _tmpDescription = cursor.getString(_cursorIndexOfDescription);
        final String _tmpTitle;
        _tmpTitle = cursor.getString(_cursorIndexOfTitle);
        _result = new Header(_tmpThumbnail,_tmpDescription,_tmpTitle);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      cursor.close();
      // The query object is released after the cursor closes, matching the order in getHeader.
      _statement.release();
    }
  }

  @Override
  public List<Media> getAudioMedia() {
    // The filter is an exact, case-sensitive match on the literal audio, so rows with any other
    // type value, or a NULL type, are left out.
    final String _sql = "SELECT `Media`.`title` AS `title`, `Media`.`description` AS `description`, `Media`.`download` AS `download`, `Media`.`type` AS `type`, `Media`.`extension` AS `extension`, `Media`.`progress` AS `progress`, `Media`.`path` AS `path`, `Media`.`id` AS `id`, `Media`.`downloadLink` AS `downloadLink`, `Media`.`link` AS `link` FROM Media WHERE type = 'audio'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // This is a blocking read. It runs on the caller's thread and returns a plain list that does
    // not update itself.
    this.database.assertNotSuspendingTransaction();
    final Cursor cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "title");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "description");
      final int _cursorIndexOfDownload = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "download");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "type");
      final int _cursorIndexOfExtension = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "extension");
      final int _cursorIndexOfProgress = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "progress");
      final int _cursorIndexOfPath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "path");
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
      final int _cursorIndexOfDownloadLink = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "downloadLink");
      final int _cursorIndexOfLink = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "link");
      // The list is presized from the row count, and a query with no matches returns an empty
      // list.
      final List<Media> _result = new ArrayList<Media>(cursor.getCount());
      while(cursor.moveToNext()) {
        final Media _item;
        final String _tmpTitle;
        _tmpTitle = cursor.getString(_cursorIndexOfTitle);
        final String _tmpDescription;
        _tmpDescription = cursor.getString(_cursorIndexOfDescription);
        final Integer _tmpDownload;
        // Download and id keep the same null handling as getAllMedia, so a NULL column gives a
        // null Integer rather than 0.
        if (cursor.isNull(_cursorIndexOfDownload)) {
          _tmpDownload = null;
        } else {
          _tmpDownload = cursor.getInt(_cursorIndexOfDownload);
        }
        final String _tmpType;
        _tmpType = cursor.getString(_cursorIndexOfType);
        final String _tmpExtension;
        _tmpExtension = cursor.getString(_cursorIndexOfExtension);
        final int _tmpProgress;
        _tmpProgress = cursor.getInt(_cursorIndexOfProgress);
        final String _tmpPath;
        _tmpPath = cursor.getString(_cursorIndexOfPath);
        final Integer _tmpId;
        if (cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpDownloadLink;
        _tmpDownloadLink = cursor.getString(_cursorIndexOfDownloadLink);
        final String _tmpLink;
        _tmpLink = cursor.getString(_cursorIndexOfLink);
        _item = new Media(_tmpTitle,_tmpDescription,_tmpDownload,_tmpType,_tmpExtension,_tmpProgress,_tmpPath,_tmpId,_tmpDownloadLink,_tmpLink);
        _result.add(_item);
      }
      return _result;
    } finally {
      cursor.close();
      // The statement is released here because, unlike the LiveData queries, this one runs only
      // once.
      _statement.release();
    }
  }

  @Override
  public List<Media> getVideoMedia() {
    // The same read as getAudioMedia, but it keeps only rows whose type is exactly the literal
    // video.
    final String _sql = "SELECT `Media`.`title` AS `title`, `Media`.`description` AS `description`, `Media`.`download` AS `download`, `Media`.`type` AS `type`, `Media`.`extension` AS `extension`, `Media`.`progress` AS `progress`, `Media`.`path` AS `path`, `Media`.`id` AS `id`, `Media`.`downloadLink` AS `downloadLink`, `Media`.`link` AS `link` FROM Media WHERE type = 'video'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "title");
      final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "description");
      final int _cursorIndexOfDownload = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "download");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "type");
      final int _cursorIndexOfExtension = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "extension");
      final int _cursorIndexOfProgress = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "progress");
      final int _cursorIndexOfPath = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "path");
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
      final int _cursorIndexOfDownloadLink = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "downloadLink");
      final int _cursorIndexOfLink = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "link");
      // The list is presized from the row count. No matches gives an empty list.
      final List<Media> _result = new ArrayList<Media>(cursor.getCount());
      while(cursor.moveToNext()) {
        final Media _item;
        final String _tmpTitle;
        _tmpTitle = cursor.getString(_cursorIndexOfTitle);
        final String _tmpDescription;
        _tmpDescription = cursor.getString(_cursorIndexOfDescription);
        final Integer _tmpDownload;
        if (cursor.isNull(_cursorIndexOfDownload)) {
          _tmpDownload = null;
        } else {
          _tmpDownload = cursor.getInt(_cursorIndexOfDownload);
        }
        final String _tmpType;
        _tmpType = cursor.getString(_cursorIndexOfType);
        final String _tmpExtension;
        _tmpExtension = cursor.getString(_cursorIndexOfExtension);
        final int _tmpProgress;
        _tmpProgress = cursor.getInt(_cursorIndexOfProgress);
        final String _tmpPath;
        _tmpPath = cursor.getString(_cursorIndexOfPath);
        final Integer _tmpId;
        if (cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = cursor.getInt(_cursorIndexOfId);
        }
        final String _tmpDownloadLink;
        _tmpDownloadLink = cursor.getString(_cursorIndexOfDownloadLink);
        final String _tmpLink;
        _tmpLink = cursor.getString(_cursorIndexOfLink);
        _item = new Media(_tmpTitle,_tmpDescription,_tmpDownload,_tmpType,_tmpExtension,_tmpProgress,_tmpPath,_tmpId,_tmpDownloadLink,_tmpLink);
        _result.add(_item);
      }
      return _result;
    } finally {
      cursor.close();
      // The cursor is closed, then the query object goes back to the pool, even if mapping a row
      // threw.
      _statement.release();
    }
  }

  @Override
  public void insertMedia(List<Media> media) {
    // One transaction wraps the whole list, so either all rows are written or none are.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // The adapter binds and runs the insert once per element, in list order. Two elements that
      // clash leave the later one stored because of OR REPLACE.
      this.mediaInsertionAdapter.insert(media);
      // If insert throws, this line is skipped, and endTransaction then rolls back every row
      // already inserted in this call.
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public int getProgress(String link) {
    // Reads only the progress column, so the result comes from column 0 of the cursor.
    final String _sql = "SELECT progress FROM Media WHERE link = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null link binds SQL NULL. Since link = NULL is never true in SQL, the query then finds no
    // row and the method returns 0.
    if (link == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, link);
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _result;
      // When several rows share the link, only the first one returned is read. When none match, 0
      // is returned, so a stored 0 and a missing row look the same to the caller.
      if(cursor.moveToFirst()) {
        _result = cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      cursor.close();
      _statement.release();
    }
  }

  /**
   * The single header is written in its own transaction. This write triggers getAllHeaders
   * observers.
   */
  @Override
  public void insertHeader(Header header) {
    // The guard runs before the transaction begins, so a misplaced call fails without opening one.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // OR REPLACE in the header SQL lets a repeated insert overwrite a clashing row instead of
      // throwing.
      this.headerInsertionAdapter.insert(header);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  /**
   * The int is stored as given. No range is checked, so any value, including negative ones, is
   * written to the download column.
   */
  @Override
  public void updateDownloadState(String link, int toBeDownloaded) {
    this.database.assertNotSuspendingTransaction();
    // Acquiring hands back the shared compiled statement when it is free, or a new one when it is
    // already in use.
    SupportSQLiteStatement _stmt = this.updateDownloadStatement.acquire();
    _stmt.bindLong(1, toBeDownloaded);
    if (link == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, link);
    }
    // Binding happens before the transaction begins. Only the execute step runs inside it.
    this.database.beginTransaction();
    try {
      // The count of rows changed is ignored, so an update that matches no link, including a null
      // one, is silent.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      // The statement goes back after the transaction ends, and it is released even when the
      // update throws.
      this.updateDownloadStatement.release(_stmt);
    }
  }

  @Override
  public int getDownloadState(String link) {
    // Reads the download column for the first row whose link matches.
    final String _sql = "SELECT download FROM Media WHERE link = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (link == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, link);
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor cursor = androidx.room.util.DBUtil.query(this.database, _statement, false, null);
    try {
      final int _result;
      // A matching row returns its stored value. No match returns 0, the same as a stored 0.
      if(cursor.moveToFirst()) {
        _result = cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updatePath(String path, String link) {
    this.database.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = this.updatePathStatement.acquire();
    // A null path binds NULL, which clears the stored path on every matching row.
    if (path == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, path);
    }
    // A null link matches nothing, so nothing is updated.
    if (link == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, link);
    }
    this.database.beginTransaction();
    try {
      // Runs inside its own transaction, so a table change here triggers a refresh for observers
      // of the Media table.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updatePathStatement.release(_stmt);
    }
  }

  @Override
  public void updateProgress(int progress, String link) {
    this.database.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = this.updateProgressStatement.acquire();
    // Progress is bound as a long from the int argument, and no bounds are checked.
    _stmt.bindLong(1, progress);
    if (link == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, link);
    }
    this.database.beginTransaction();
    try {
      // The update is committed only if this line returns, because setTransactionSuccessful comes
      // after it.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.updateProgressStatement.release(_stmt);
    }
  }

  @Override
  public void deleteByLink(String link) {
    this.database.assertNotSuspendingTransaction();
    // The delete statement is shared in the same way as the update statements, so it must be
    // released in the finally block below.
    SupportSQLiteStatement _stmt = this.deleteMediaStatement.acquire();
    if (link == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, link);
    }
    this.database.beginTransaction();
    try {
      // Every row with a matching link is removed. A link with no match, or a null link, deletes
      // nothing and gives no error.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteMediaStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Header>> getAllHeaders() {
    // Reads every Header row with no filter.
    final String _sql = "SELECT `Header`.`thumbnail` AS `thumbnail`, `Header`.`description` AS `description`, `Header`.`title` AS `title` FROM Header";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches only the Header table, so writes made by insertHeader re-run this query while it has
    // observers.
    return this.database.getInvalidationTracker().createLiveData(new String[]{"Header"}, false, new Callable<List<Header>>() {
      @Override
      public List<Header> call() throws Exception {
        final Cursor cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfThumbnail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "thumbnail");
          final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "description");
          final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "title");
          final List<Header> _result = new ArrayList<Header>(cursor.getCount());
          // An empty Header table yields an empty list, not null.
          while(cursor.moveToNext()) {
            final Header _item;
            final String _tmpThumbnail;
            _tmpThumbnail = cursor.getString(_cursorIndexOfThumbnail);
            final String _tmpDescription;
            _tmpDescription = cursor.getString(_cursorIndexOfDescription);
            final String _tmpTitle;
            _tmpTitle = cursor.getString(_cursorIndexOfTitle);
            _item = new Header(_tmpThumbnail,_tmpDescription,_tmpTitle);
            _result.add(_item);
          }
          return _result;
        } finally {
          cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Works like getAllMedia: the pooled statement goes back only when this Callable is
        // finalized, because each refresh reuses it.
        _statement.release();
      }
    });
  }
}
