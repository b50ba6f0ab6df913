/*
 * Stores pickup tasks in the `material_pickup_task` SQLite table through Room and turns its rows
 * back into MaterialPickupTaskEntity objects. The constructor builds two statement adapters once,
 * and the write methods reuse them: save inserts or replaces a whole row, and update rewrites
 * every column of the row whose requestId matches. The four readers share the same name-based
 * cursor mapping. find and activeExecution return one entity or null, while pendingExecution and
 * pendingReports return lists that may be empty. Every method first asserts that no suspending
 * transaction is open, and each reader closes its cursor and releases its pooled query in a
 * finally block.
 */
package vi.com.temon.model.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MaterialPickupTaskDao_Impl implements MaterialPickupTaskDao {
  // The database that both adapters are bound to and that every query runs on, so all reads and
  // writes go through one connection pool and one transaction model.
  private final RoomDatabase __db;

  // Compiled once and reused by save. Its bind method fills the 13 placeholders in the table's
  // column order.
  private final EntityInsertionAdapter<MaterialPickupTaskEntity> __insertionAdapterOfMaterialPickupTaskEntity;

  // Reused by update. It binds the 13 column values plus a 14th value for the WHERE key.
  private final EntityDeletionOrUpdateAdapter<MaterialPickupTaskEntity> __updateAdapterOfMaterialPickupTaskEntity;

  public MaterialPickupTaskDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMaterialPickupTaskEntity = new EntityInsertionAdapter<MaterialPickupTaskEntity>(__db) {
      @Override
      public String createQuery() {
        // With INSERT OR REPLACE, an existing row that clashes on the primary key or a unique
        // column is deleted and the new row takes its place, so calling save twice with the same
        // requestId leaves one row holding the second call's values. The placeholder order here
        // must match the bind indexes 1 to 13 below.
        return "INSERT OR REPLACE INTO `material_pickup_task` (`requestId`,`orderNo`,`imei`,`receivedAt`,`itemsJson`,`currentItemIndex`,`currentUnitIndex`,`currentUnitStarted`,`resultItemsJson`,`resultTime`,`resultRequestJson`,`status`,`lastError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MaterialPickupTaskEntity entity) {
        // Each nullable String is checked first, because Android's statement bindString does not
        // accept null. A null field is stored as SQL NULL instead.
        if (entity.getRequestId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, entity.getRequestId());
        }
        if (entity.getOrderNo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getOrderNo());
        }
        if (entity.getImei() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getImei());
        }
        // receivedAt is a primitive long and is always bound. A task that never set it is stored
        // as 0, and the readers' ORDER BY receivedAt places such a task first.
        stmt.bindLong(4, entity.getReceivedAt());
        if (entity.getItemsJson() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getItemsJson());
        }
        stmt.bindLong(6, entity.getCurrentItemIndex());
        stmt.bindLong(7, entity.getCurrentUnitIndex());
        // SQLite has no boolean type, so the flag is stored as the integer 1 or 0. The readers
        // turn it back with != 0.
        final int _tmp = entity.getCurrentUnitStarted() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (entity.getResultItemsJson() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getResultItemsJson());
        }
        // resultTime is a primitive long bound as is, so 0 is stored when no result time was set.
        stmt.bindLong(10, entity.getResultTime());
        if (entity.getResultRequestJson() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, entity.getResultRequestJson());
        }
        if (entity.getStatus() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, entity.getStatus());
        }
        if (entity.getLastError() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, entity.getLastError());
        }
      }
    };
    this.__updateAdapterOfMaterialPickupTaskEntity = new EntityDeletionOrUpdateAdapter<MaterialPickupTaskEntity>(__db) {
      @Override
      public String createQuery() {
        // With UPDATE OR ABORT, a constraint violation aborts this statement and undoes its
        // changes. The 14th placeholder is the WHERE key.
        return "UPDATE OR ABORT `material_pickup_task` SET `requestId` = ?,`orderNo` = ?,`imei` = ?,`receivedAt` = ?,`itemsJson` = ?,`currentItemIndex` = ?,`currentUnitIndex` = ?,`currentUnitStarted` = ?,`resultItemsJson` = ?,`resultTime` = ?,`resultRequestJson` = ?,`status` = ?,`lastError` = ? WHERE `requestId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MaterialPickupTaskEntity entity) {
        if (entity.getRequestId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, entity.getRequestId());
        }
        if (entity.getOrderNo() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getOrderNo());
        }
        if (entity.getImei() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getImei());
        }
        stmt.bindLong(4, entity.getReceivedAt());
        if (entity.getItemsJson() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getItemsJson());
        }
        stmt.bindLong(6, entity.getCurrentItemIndex());
        stmt.bindLong(7, entity.getCurrentUnitIndex());
        // The boolean to 1/0 step mirrors the insertion adapter, so both write paths store the
        // flag the same way.
        final int _tmp = entity.getCurrentUnitStarted() ? 1 : 0;
        stmt.bindLong(8, _tmp);
        if (entity.getResultItemsJson() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getResultItemsJson());
        }
        stmt.bindLong(10, entity.getResultTime());
        if (entity.getResultRequestJson() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, entity.getResultRequestJson());
        }
        if (entity.getStatus() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, entity.getStatus());
        }
        if (entity.getLastError() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, entity.getLastError());
        }
        // The key comes from the same requestId that column 1 is set to, so an update never moves
        // a row to another key. If requestId is null, `requestId = NULL` is never true in SQL, so
        // no row changes.
        if (entity.getRequestId() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, entity.getRequestId());
        }
      }
    };
  }

  @Override
  public void save(final MaterialPickupTaskEntity task) {
    // Room's guard throws if this thread is inside a coroutine-suspending transaction, because a
    // blocking call there could deadlock the connection.
    __db.assertNotSuspendingTransaction();
    // endTransaction in the finally block commits only when setTransactionSuccessful was reached.
    // If insert throws, the row is rolled back and the exception reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMaterialPickupTaskEntity.insert(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final MaterialPickupTaskEntity task) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, and that number is dropped here. Updating a
      // task whose requestId has no row completes silently with nothing written.
      __updateAdapterOfMaterialPickupTaskEntity.handle(task);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public MaterialPickupTaskEntity find(final String requestId) {
    // requestId is the update key, so at most one row is expected. LIMIT 1 lets SQLite stop after
    // the first match.
    final String _sql = "SELECT * FROM material_pickup_task WHERE requestId = ? LIMIT 1";
    // The query object comes from Room's shared pool and has one argument slot. It must be
    // released in the finally block, or the pool would not get it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null requestId is bound as NULL. Because `requestId = NULL` matches nothing, find(null)
    // always returns null.
    if (requestId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, requestId);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly on this thread, with no copy made and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the mapping does not depend on the order of columns in
      // SELECT *. If any column is missing from the table, the lookup throws
      // IllegalArgumentException before any row is read.
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
      final int _cursorIndexOfOrderNo = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNo");
      final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsJson");
      final int _cursorIndexOfCurrentItemIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentItemIndex");
      final int _cursorIndexOfCurrentUnitIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUnitIndex");
      final int _cursorIndexOfCurrentUnitStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUnitStarted");
      final int _cursorIndexOfResultItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resultItemsJson");
      final int _cursorIndexOfResultTime = CursorUtil.getColumnIndexOrThrow(_cursor, "resultTime");
      final int _cursorIndexOfResultRequestJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resultRequestJson");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
      final MaterialPickupTaskEntity _result;
      // moveToFirst is false when no row matched, and the method then returns null instead of
      // throwing.
      if (_cursor.moveToFirst()) {
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final String _tmpOrderNo;
        if (_cursor.isNull(_cursorIndexOfOrderNo)) {
          _tmpOrderNo = null;
        } else {
          _tmpOrderNo = _cursor.getString(_cursorIndexOfOrderNo);
        }
        final String _tmpImei;
        if (_cursor.isNull(_cursorIndexOfImei)) {
          _tmpImei = null;
        } else {
          _tmpImei = _cursor.getString(_cursorIndexOfImei);
        }
        // Primitive columns are read without a null check. Android's SQLite cursor reads a stored
        // NULL as 0 here, so such a row comes back with 0 rather than failing.
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final String _tmpItemsJson;
        if (_cursor.isNull(_cursorIndexOfItemsJson)) {
          _tmpItemsJson = null;
        } else {
          _tmpItemsJson = _cursor.getString(_cursorIndexOfItemsJson);
        }
        final int _tmpCurrentItemIndex;
        _tmpCurrentItemIndex = _cursor.getInt(_cursorIndexOfCurrentItemIndex);
        final int _tmpCurrentUnitIndex;
        _tmpCurrentUnitIndex = _cursor.getInt(_cursorIndexOfCurrentUnitIndex);
        final boolean _tmpCurrentUnitStarted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCurrentUnitStarted);
        // Any nonzero stored value counts as true. For example, 1 gives true and 0 gives false,
        // which matches what the adapters write.
        _tmpCurrentUnitStarted = _tmp != 0;
        final String _tmpResultItemsJson;
        if (_cursor.isNull(_cursorIndexOfResultItemsJson)) {
          _tmpResultItemsJson = null;
        } else {
          _tmpResultItemsJson = _cursor.getString(_cursorIndexOfResultItemsJson);
        }
        final long _tmpResultTime;
        _tmpResultTime = _cursor.getLong(_cursorIndexOfResultTime);
        final String _tmpResultRequestJson;
        if (_cursor.isNull(_cursorIndexOfResultRequestJson)) {
          _tmpResultRequestJson = null;
        } else {
          _tmpResultRequestJson = _cursor.getString(_cursorIndexOfResultRequestJson);
        }
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        // The arguments follow the entity constructor's parameter order, which is the same as the
        // table's column order. Reordering one without the other would silently swap same-typed
        // fields such as orderNo and imei.
        _result = new MaterialPickupTaskEntity(_tmpRequestId,_tmpOrderNo,_tmpImei,_tmpReceivedAt,_tmpItemsJson,_tmpCurrentItemIndex,_tmpCurrentUnitIndex,_tmpCurrentUnitStarted,_tmpResultItemsJson,_tmpResultTime,_tmpResultRequestJson,_tmpStatus,_tmpLastError);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor before releasing the statement means the pooled query is reused only
      // after its cursor is done.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MaterialPickupTaskEntity> pendingExecution() {
    // Selects tasks that are WAITING or EXECUTING, oldest receivedAt first. A row with itemsJson
    // exactly '[]' is skipped, and so is a row with NULL itemsJson, because `NULL != '[]'` is not
    // true in SQL. Text such as '[ ]' with a space still passes, since the comparison is exact.
    final String _sql = "SELECT * FROM material_pickup_task WHERE status IN ('WAITING', 'EXECUTING') AND itemsJson != '[]' ORDER BY receivedAt ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The same suspending-transaction guard as in the write methods. Here it protects a plain
    // read.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
      final int _cursorIndexOfOrderNo = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNo");
      final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsJson");
      final int _cursorIndexOfCurrentItemIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentItemIndex");
      final int _cursorIndexOfCurrentUnitIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUnitIndex");
      final int _cursorIndexOfCurrentUnitStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUnitStarted");
      final int _cursorIndexOfResultItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resultItemsJson");
      final int _cursorIndexOfResultTime = CursorUtil.getColumnIndexOrThrow(_cursor, "resultTime");
      final int _cursorIndexOfResultRequestJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resultRequestJson");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
      // The list is sized to the cursor's row count up front, so adding the rows never grows the
      // backing array.
      final List<MaterialPickupTaskEntity> _result = new ArrayList<MaterialPickupTaskEntity>(_cursor.getCount());
      // A fresh cursor starts before the first row, so moveToNext visits every row in query order.
      // With no matches the loop never runs and an empty list is returned, never null.
      while (_cursor.moveToNext()) {
        final MaterialPickupTaskEntity _item;
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final String _tmpOrderNo;
        if (_cursor.isNull(_cursorIndexOfOrderNo)) {
          _tmpOrderNo = null;
        } else {
          _tmpOrderNo = _cursor.getString(_cursorIndexOfOrderNo);
        }
        final String _tmpImei;
        if (_cursor.isNull(_cursorIndexOfImei)) {
          _tmpImei = null;
        } else {
          _tmpImei = _cursor.getString(_cursorIndexOfImei);
        }
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final String _tmpItemsJson;
        if (_cursor.isNull(_cursorIndexOfItemsJson)) {
          _tmpItemsJson = null;
        } else {
          _tmpItemsJson = _cursor.getString(_cursorIndexOfItemsJson);
        }
        final int _tmpCurrentItemIndex;
        _tmpCurrentItemIndex = _cursor.getInt(_cursorIndexOfCurrentItemIndex);
        final int _tmpCurrentUnitIndex;
        _tmpCurrentUnitIndex = _cursor.getInt(_cursorIndexOfCurrentUnitIndex);
        final boolean _tmpCurrentUnitStarted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCurrentUnitStarted);
        _tmpCurrentUnitStarted = _tmp != 0;
        final String _tmpResultItemsJson;
        if (_cursor.isNull(_cursorIndexOfResultItemsJson)) {
          _tmpResultItemsJson = null;
        } else {
          _tmpResultItemsJson = _cursor.getString(_cursorIndexOfResultItemsJson);
        }
        final long _tmpResultTime;
        _tmpResultTime = _cursor.getLong(_cursorIndexOfResultTime);
        final String _tmpResultRequestJson;
        if (_cursor.isNull(_cursorIndexOfResultRequestJson)) {
          _tmpResultRequestJson = null;
        } else {
          _tmpResultRequestJson = _cursor.getString(_cursorIndexOfResultRequestJson);
        }
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        // Each row becomes a new entity built the same way as in find, so every reader returns
        // entities with identical field handling.
        _item = new MaterialPickupTaskEntity(_tmpRequestId,_tmpOrderNo,_tmpImei,_tmpReceivedAt,_tmpItemsJson,_tmpCurrentItemIndex,_tmpCurrentUnitIndex,_tmpCurrentUnitStarted,_tmpResultItemsJson,_tmpResultTime,_tmpResultRequestJson,_tmpStatus,_tmpLastError);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MaterialPickupTaskEntity> pendingReports() {
    // Only RESULT_PENDING rows are selected. With no ORDER BY, SQLite does not guarantee any row
    // order, so callers must not rely on insertion or receipt order.
    final String _sql = "SELECT * FROM material_pickup_task WHERE status = 'RESULT_PENDING'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
      final int _cursorIndexOfOrderNo = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNo");
      final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsJson");
      final int _cursorIndexOfCurrentItemIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentItemIndex");
      final int _cursorIndexOfCurrentUnitIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUnitIndex");
      final int _cursorIndexOfCurrentUnitStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUnitStarted");
      final int _cursorIndexOfResultItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resultItemsJson");
      final int _cursorIndexOfResultTime = CursorUtil.getColumnIndexOrThrow(_cursor, "resultTime");
      final int _cursorIndexOfResultRequestJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resultRequestJson");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
      // The list is presized from getCount, and an empty result gives an empty list, as in
      // pendingExecution.
      final List<MaterialPickupTaskEntity> _result = new ArrayList<MaterialPickupTaskEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MaterialPickupTaskEntity _item;
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final String _tmpOrderNo;
        if (_cursor.isNull(_cursorIndexOfOrderNo)) {
          _tmpOrderNo = null;
        } else {
          _tmpOrderNo = _cursor.getString(_cursorIndexOfOrderNo);
        }
        final String _tmpImei;
        if (_cursor.isNull(_cursorIndexOfImei)) {
          _tmpImei = null;
        } else {
          _tmpImei = _cursor.getString(_cursorIndexOfImei);
        }
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final String _tmpItemsJson;
        if (_cursor.isNull(_cursorIndexOfItemsJson)) {
          _tmpItemsJson = null;
        } else {
          _tmpItemsJson = _cursor.getString(_cursorIndexOfItemsJson);
        }
        final int _tmpCurrentItemIndex;
        _tmpCurrentItemIndex = _cursor.getInt(_cursorIndexOfCurrentItemIndex);
        final int _tmpCurrentUnitIndex;
        _tmpCurrentUnitIndex = _cursor.getInt(_cursorIndexOfCurrentUnitIndex);
        final boolean _tmpCurrentUnitStarted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCurrentUnitStarted);
        // The stored integer becomes a boolean here, the same way as in the other readers.
        _tmpCurrentUnitStarted = _tmp != 0;
        final String _tmpResultItemsJson;
        if (_cursor.isNull(_cursorIndexOfResultItemsJson)) {
          _tmpResultItemsJson = null;
        } else {
          _tmpResultItemsJson = _cursor.getString(_cursorIndexOfResultItemsJson);
        }
        final long _tmpResultTime;
        _tmpResultTime = _cursor.getLong(_cursorIndexOfResultTime);
        final String _tmpResultRequestJson;
        if (_cursor.isNull(_cursorIndexOfResultRequestJson)) {
          _tmpResultRequestJson = null;
        } else {
          _tmpResultRequestJson = _cursor.getString(_cursorIndexOfResultRequestJson);
        }
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        // Rows are collected in the order the cursor returns them.
        _item = new MaterialPickupTaskEntity(_tmpRequestId,_tmpOrderNo,_tmpImei,_tmpReceivedAt,_tmpItemsJson,_tmpCurrentItemIndex,_tmpCurrentUnitIndex,_tmpCurrentUnitStarted,_tmpResultItemsJson,_tmpResultTime,_tmpResultRequestJson,_tmpStatus,_tmpLastError);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MaterialPickupTaskEntity activeExecution() {
    // If several rows are EXECUTING, only the one with the smallest receivedAt is returned. Rows
    // that tie on receivedAt are not ordered further, so which of them wins is up to SQLite.
    final String _sql = "SELECT * FROM material_pickup_task WHERE status = 'EXECUTING' ORDER BY receivedAt ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfRequestId = CursorUtil.getColumnIndexOrThrow(_cursor, "requestId");
      final int _cursorIndexOfOrderNo = CursorUtil.getColumnIndexOrThrow(_cursor, "orderNo");
      final int _cursorIndexOfImei = CursorUtil.getColumnIndexOrThrow(_cursor, "imei");
      final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
      final int _cursorIndexOfItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "itemsJson");
      final int _cursorIndexOfCurrentItemIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentItemIndex");
      final int _cursorIndexOfCurrentUnitIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUnitIndex");
      final int _cursorIndexOfCurrentUnitStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUnitStarted");
      final int _cursorIndexOfResultItemsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resultItemsJson");
      final int _cursorIndexOfResultTime = CursorUtil.getColumnIndexOrThrow(_cursor, "resultTime");
      final int _cursorIndexOfResultRequestJson = CursorUtil.getColumnIndexOrThrow(_cursor, "resultRequestJson");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
      final MaterialPickupTaskEntity _result;
      // When no task is EXECUTING, the result is null.
      if (_cursor.moveToFirst()) {
        final String _tmpRequestId;
        if (_cursor.isNull(_cursorIndexOfRequestId)) {
          _tmpRequestId = null;
        } else {
          _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        }
        final String _tmpOrderNo;
        if (_cursor.isNull(_cursorIndexOfOrderNo)) {
          _tmpOrderNo = null;
        } else {
          _tmpOrderNo = _cursor.getString(_cursorIndexOfOrderNo);
        }
        final String _tmpImei;
        if (_cursor.isNull(_cursorIndexOfImei)) {
          _tmpImei = null;
        } else {
          _tmpImei = _cursor.getString(_cursorIndexOfImei);
        }
        final long _tmpReceivedAt;
        _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
        final String _tmpItemsJson;
        if (_cursor.isNull(_cursorIndexOfItemsJson)) {
          _tmpItemsJson = null;
        } else {
          _tmpItemsJson = _cursor.getString(_cursorIndexOfItemsJson);
        }
        final int _tmpCurrentItemIndex;
        _tmpCurrentItemIndex = _cursor.getInt(_cursorIndexOfCurrentItemIndex);
        final int _tmpCurrentUnitIndex;
        _tmpCurrentUnitIndex = _cursor.getInt(_cursorIndexOfCurrentUnitIndex);
        final boolean _tmpCurrentUnitStarted;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCurrentUnitStarted);
        _tmpCurrentUnitStarted = _tmp != 0;
        final String _tmpResultItemsJson;
        if (_cursor.isNull(_cursorIndexOfResultItemsJson)) {
          _tmpResultItemsJson = null;
        } else {
          _tmpResultItemsJson = _cursor.getString(_cursorIndexOfResultItemsJson);
        }
        final long _tmpResultTime;
        _tmpResultTime = _cursor.getLong(_cursorIndexOfResultTime);
        final String _tmpResultRequestJson;
        if (_cursor.isNull(_cursorIndexOfResultRequestJson)) {
          _tmpResultRequestJson = null;
        } else {
          _tmpResultRequestJson = _cursor.getString(_cursorIndexOfResultRequestJson);
        }
        final String _tmpStatus;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        }
        final String _tmpLastError;
        if (_cursor.isNull(_cursorIndexOfLastError)) {
          _tmpLastError = null;
        } else {
          _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
        }
        // The mapping is the same as find's, so any new column must be added to all four readers
        // and both adapters.
        _result = new MaterialPickupTaskEntity(_tmpRequestId,_tmpOrderNo,_tmpImei,_tmpReceivedAt,_tmpItemsJson,_tmpCurrentItemIndex,_tmpCurrentUnitIndex,_tmpCurrentUnitStarted,_tmpResultItemsJson,_tmpResultTime,_tmpResultRequestJson,_tmpStatus,_tmpLastError);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled statement are freed even when the mapping throws, for example on
      // a missing column.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list, because every field is stored as a String, long, int or boolean that
  // the statements bind and read directly, with no type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
