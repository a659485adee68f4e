/*
 * Wraps one shared Android SQLiteDatabase handle behind a singleton and offers open and close,
 * transaction control, row helpers built on ContentValues, and SQL execution methods that report
 * their outcome as JSON strings. All state is static: the handle, the remembered path and an
 * inTransaction flag that begin, commit, endTransaction and rollback keep in step with the
 * handle's own transaction. The expected order is open(), then optionally beginTransaction(), then
 * statements, then commit(), rollback(), or markTransactionSuccessful() followed by
 * endTransaction(). The execute methods catch exceptions and record them under result and
 * exception_msg instead of throwing.
 */
package com.galvetia.bizmob.core.util.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.galvetia.bizmob.core.config.AppConfig;
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider;
import com.galvetia.bizmob.core.util.log.AppLogger;

import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Sqlite Interface 대한  클래스<br>
 * 
 * bizMOB의  {@link SqliteInterface}은 sqlite database와의 연동을 지원한다.
 * 
 * <p style="text-align:left">
 */
public class SqliteInterface {
	static private String logTag = "SqliteInterface";
	
	/**
	 * Created eagerly when the class loads, so getInstance() normally returns this object without
	 * creating another.
	 */
	static private SqliteInterface instance = new SqliteInterface();
	
	static private String defaultName = "bizMOB";
	
	/**
	 * Set by beginTransaction() and cleared by endTransaction(), commit() and rollback(); open()
	 * refuses to switch databases while it is true.
	 */
	static private boolean inTransaction = false;
	
	/**
	 * Static, so every SqliteInterface object and every caller of getDatabase() share this one
	 * handle; it is null before open() and after close().
	 */
	static private SQLiteDatabase sqliteDb;
	
	static private String basePath = BMCLocalFileProvider.rootPath;
	/**
	 * Holds the name last passed to open(); rollback() reads it to reopen the same file after
	 * discarding the transaction.
	 */
	static private String dbPath = defaultName;
	
	/**
	 * A single worker thread, so tasks submitted through getExecutor() run one at a time in the
	 * order they were submitted.
	 */
	private static Executor executor = Executors.newSingleThreadExecutor();
	
	public final String notOpenMessage = "데이터베이스 오픈이 필요합니다.";
	
	/**
	 * @return SqliteInterface
	 */
	public static SqliteInterface getInstance() {
		// Only reached if instance has been set to null, because the field is initialised when the
		// class loads.
		if(instance == null){
			instance = new SqliteInterface();
		}
		
		return instance;
	}

	/**
	 * Sqlite 처리를 위한 Executor를 반환한다.
	 * 
	 * @return java.util.concurrent.Executor
	 */
	public Executor getExecutor() {
		if(executor!=null){
			return executor;
		}
		
		return null;
	}
	/**
	 * Sqlite Database를  Open한다.
	 * 
	 * @param name database file name 
	 * @return 성공 시 <b>true</b>, 실패 시 <b>false</b>를 반환한다.
	 */
	public boolean open(String name) {
		// Closing the handle mid-transaction would lose the transaction, so opening is refused
		// until it is ended.
		if(inTransaction) return false;
		
		if(sqliteDb != null){
			sqliteDb.close();
			AppLogger.info(logTag,"already open!!  - close and reopen");
		}
		
		dbPath = name;
		
		// A name containing "sdcard" is treated as a full path and used as is; any other name is
		// appended to basePath, so "app.db" opens basePath + "app.db".
		if(dbPath.contains("sdcard")){
			sqliteDb =  SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE | 
					SQLiteDatabase.CREATE_IF_NECESSARY);
			AppLogger.info(logTag,"openDatabase (" + dbPath+ ") : " + sqliteDb.toString());
		}else {
			sqliteDb =  SQLiteDatabase.openDatabase(basePath + dbPath, null, SQLiteDatabase.OPEN_READWRITE | 
					SQLiteDatabase.CREATE_IF_NECESSARY);
			AppLogger.info(logTag,"openDatabase (" + basePath + dbPath + ") : " + sqliteDb.toString());
		}
		
		if(sqliteDb != null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Sqlite Database를  닫는다.
	 *
	 */
	public boolean close() {
		if(sqliteDb == null){
			AppLogger.info(logTag,"already closed!!");
			return true;
		}
		
		// The handle is cleared after closing so later calls see null and report that no database
		// is open instead of using a closed handle.
		sqliteDb.close();
		
		sqliteDb = null;
		
		AppLogger.info(logTag,"closeDatabase!!");
		
		return true;
	}
	
	/**
	 * Sqlite Database에 Begin Transaction 을 시작한다
	 * 
	 * @return 성공 시 <b>true</b>, 실패 시 <b>false</b>를 반환
	 */
	public boolean beginTransaction() {
		if(sqliteDb == null){
			AppLogger.info(logTag,"beginTransaction sqliteDb==null");
			return false;
		}
		
		try{
			// A second begin ends the current transaction without marking it successful, so its
			// changes are discarded before a fresh transaction starts.
			if(inTransaction){
				AppLogger.info(logTag,"already started!!");
				sqliteDb.endTransaction();
			}
			
			inTransaction = true;
			sqliteDb.beginTransaction();
			
			AppLogger.info(logTag,"beginTransaction!!");
			
			return true;
		} catch(Exception e){
			e.printStackTrace();
			return false;
		} 
	}
	
	/**
	 * Sqlite Database에 Transaction에  Sql을 모두 반영할 경우 호출
	 * 
	 * @return 성공 시 <b>true</b>, 실패 시 <b>false</b>를 반환
	 */
	public boolean markTransactionSuccessful() { 
		if(sqliteDb == null){
			AppLogger.info(logTag,"endTransaction sqliteDb==null");
			return false;
		}
		
		try {
			if(!inTransaction){
				AppLogger.info(logTag,"btransaction is null!!");
				return false;
			}
			
			// Only marks the transaction; nothing is committed until endTransaction() runs, and
			// the flag stays true until then.
			sqliteDb.setTransactionSuccessful();	

			AppLogger.info(logTag,"setTransactionSuccessful!!");
			
			return true;
		} catch(Exception e){
			e.printStackTrace();
			return false;
		} 
	}
	
	/**
	 * Sqlite Database에서  endTransaction 처리
	 * 
	 * @return 성공 시 <b>true</b>, 실패 시 <b>false</b>를 반환
	 */
	public boolean endTransaction() {
		
		if(sqliteDb == null){
			AppLogger.info(logTag,"endTransaction sqliteDb==null");
			return false;
		}
		
		// Without this check the handle would be asked to end a transaction this class never
		// began.
		if(!inTransaction) return false;
		
		AppLogger.info(logTag,"endTransaction");
		
		// Commits if markTransactionSuccessful() was called since beginTransaction(); otherwise
		// the changes are rolled back.
		sqliteDb.endTransaction();
		inTransaction = false;
		return true;
	}
	
	/**
	 * Sqlite Table Insert로 insert 대상 record를 전달 
	 * 
	 * @param table table명
	 * @param records insert  대상 data 
	 * @return 성공 시 <b>true</b>, 실패 시 <b>false</b>를 반환
	 */
	public boolean insertRows(String table, JSONArray records) { 
		try{
			for (int i = 0; i < records.length(); i++) {
				ContentValues row = new ContentValues();
				JSONObject jo = records.getJSONObject(i);
				Iterator iter = jo.keys();
				while (iter.hasNext()) {
				    String key = (String) iter.next();
				    // Each JSON value is mapped by its runtime type: String as text, Integer and
				    // Long both as long, Double as double, Boolean as boolean, JSONObject.NULL as
				    // SQL NULL; any other type, such as a nested object or array, leaves that
				    // column out of the row.
				    if(jo.get(key) instanceof String){
				    	row.put(key,jo.getString(key));
				    }else if(jo.get(key) instanceof Integer || jo.get(key) instanceof Long){ 
				    	row.put(key, jo.getLong(key));
				    }else if(jo.get(key) instanceof Double){
				    	row.put(key, jo.getDouble(key));
				    }else if(jo.get(key) instanceof Boolean){
				    	row.put(key, jo.getBoolean(key));
				    }else if(jo.isNull(key)){
				    	row.putNull(key);
				    }
				}
				// Stops at the first failed insert; rows inserted before it stay unless the caller
				// rolls back a surrounding transaction.
				if(sqliteDb.insert(table, null, row) == -1) return false;
			}
			
		} catch(Exception e){
			e.printStackTrace();
			return false;
		} 
		
		return true;
	}
	
	/**
	 * Sqlite Table에  Update 처리한다.
	 * 
	 * @param table 대상 table명
	 * @param wheres update 대상 데이터  조건 정보
	 * @param whereArgs update 대상 데이터  조건값 정보
	 * @param records update 대상 data
	 * @return 성공시  <b>true</b>, 실패시  <b>false</b>를 반환한다.
	 */
	public boolean updateRows(String table, String wheres, JSONArray whereArgs, JSONArray records) {
		try{
			// Every where argument becomes a string, since SQLiteDatabase.update takes String[];
			// an element of any other type, such as JSONObject.NULL, stays null in the array.
			String[] wArgs = new String[whereArgs.length()];
			for(int i = 0 ; i< whereArgs.length() ; i++){
				if(whereArgs.get(i) instanceof String){
					wArgs[i] = whereArgs.getString(i);
				}else if(whereArgs.get(i) instanceof Number){
					wArgs[i] = String.valueOf(whereArgs.get(i));
				}else if(whereArgs.get(i) instanceof Boolean){
					wArgs[i] = String.valueOf(whereArgs.getBoolean(i));
				}
			}
			for(int i = 0; i < records.length(); i++) {
				ContentValues row = new ContentValues();
				JSONObject jo = records.getJSONObject(i);
				
				Iterator iter = jo.keys();
				while (iter.hasNext()) {
				    String key = (String) iter.next();
				    if(jo.get(key) instanceof String){
				    	row.put(key,jo.getString(key));
				    }else if(jo.get(key) instanceof Integer || jo.get(key) instanceof Long){ 
				    	row.put(key, jo.getLong(key));
				    }else if(jo.get(key) instanceof Double){
				    	row.put(key, jo.getDouble(key));
				    }else if(jo.get(key) instanceof Boolean){
				    	row.put(key, jo.getBoolean(key));
				    }else if(jo.isNull(key)){
				    	row.putNull(key);
				    }
				}
				// Each record is applied with the same where clause, so with two records every
				// matching row is updated twice and the second record's values win for shared
				// keys. The affected-row count is ignored, so zero matches still returns true.
				sqliteDb.update(table, row, wheres, wArgs); 
			}
		} catch(Exception e){
			e.printStackTrace();
			return false;
		} 
		
		return true;
	}

	
	/**
	 * Sqlite Table에  Delete 처리한다.
	 * 
	 * @param table 대상 table명
	 * @param wheres  delete 대상 데이터  조건 정보
	 * @param whereArgs delete 대상 데이터  조건값 정보
	 * @return 성공시  <b>true</b>, 실패시  <b>false</b>를 반환한다.
	 */
	public boolean deleteRows(String table, String wheres, JSONArray whereArgs) {
		try {
			// Converts where arguments the same way as updateRows, e.g. [3, "a", true] becomes
			// {"3", "a", "true"}.
			String[] wArgs = new String[whereArgs.length()];
			for(int i = 0 ; i< whereArgs.length() ; i++){
				if(whereArgs.get(i) instanceof String){
					wArgs[i] = whereArgs.getString(i);
				}else if(whereArgs.get(i) instanceof Number){
					wArgs[i] = String.valueOf(whereArgs.get(i));
				}else if(whereArgs.get(i) instanceof Boolean){
					wArgs[i] = String.valueOf(whereArgs.getBoolean(i));
				}
			}
			
			// The number of deleted rows is not checked, so a delete that matches nothing still
			// returns true.
			sqliteDb.delete(table, wheres, wArgs);
			
		} catch(Exception e){
			e.printStackTrace();
			return false;
		} 

		return true;
	}
	
	/**
	 * Sqlite Table에  Commit 처리한다.
	 * 
	 * @return 처리 결과에 따라 성공시  <b>true</b>, 실패시  <b>false</b>를 반환한다.
	 */
	public boolean commit() {
		
		if(sqliteDb == null){
			AppLogger.info(logTag,"commit sqliteDb == null");
			return false;
		}
		
		if(inTransaction == false ){
			AppLogger.info(logTag,"commit  btransaction == false");
			return false;
		}
		try {
			// setTransactionSuccessful is paired with endTransaction in the finally block, so the
			// transaction is always ended and the flag always cleared, even when marking it
			// successful throws.
			sqliteDb.setTransactionSuccessful();
			
			AppLogger.info(logTag,"commit");
		} catch(Exception e){
			e.printStackTrace();
			return false;
		} finally {
			sqliteDb.endTransaction();
			inTransaction = false;
		}

		return true;
	}
	
	/**
	 * Sqlite Table에 rollback 처리한다.
	 * 
	 * @return 처리 결과에 따라 성공시 <b>true</b>, 실패시  <b>false</b>를 반환한다.
	 */
	public boolean rollback() {
		AppLogger.info(logTag,"rollback Enter");
		
		if(sqliteDb == null){
			AppLogger.info(logTag,"rollback sqliteDb == null");
			return false;
		}
		
		try{
			if(inTransaction == false ){
				AppLogger.info(logTag,"rollback  btransaction == false");
			}
			
			// The flag is cleared before ending so that, even if a later step throws, the class no
			// longer considers itself inside a transaction.
			inTransaction = false;
			// Ending without setTransactionSuccessful discards the pending changes; the handle is
			// then closed and reopened from dbPath, giving a fresh connection.
			sqliteDb.endTransaction();
			sqliteDb.close();
			
			// reopen with the same path rule as open()
			if(dbPath.contains("sdcard")){
				sqliteDb =  SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE | 
						SQLiteDatabase.CREATE_IF_NECESSARY);
			}else {
				sqliteDb =  SQLiteDatabase.openDatabase(basePath + dbPath, null, SQLiteDatabase.OPEN_READWRITE | 
						SQLiteDatabase.CREATE_IF_NECESSARY);
			}
			
			// Any exception from ending, closing or reopening is caught below and yields false;
			// the flag has already been cleared by then.
			AppLogger.info(logTag,"rollback");
		} catch(Exception e){
			e.printStackTrace();
			return false;
		} 


		return true;
	}
	
	/**
	 * Sqlite Table을  selet 처리한다.
	 *
	 * @param sql 실행할 SQL 
	 * @return 처리 결과에 따라  selet 실행된 SQL 결과
	 */
	public String executeSelect(String sql) {
		
		AppLogger.info(logTag,"executeSelect:" + sql);
		
		// The response has the shape
		// {"result":true,"exception_msg":"","result_set":{"rows":[...]}}; rows is filled in place
		// because the same JSONArray object is already inside result_set.
		JSONObject ret = new JSONObject();
		JSONObject resultSet = new JSONObject();

		JSONArray allRows = new JSONArray(); 

		try {
			resultSet.put("rows", allRows);
			ret.put("result", true);
			ret.put("exception_msg", "");
			ret.put("result_set", resultSet);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if(sqliteDb == null) {
			try {
				ret.put("result", false);
				ret.put("exception_msg", notOpenMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Cursor cursor = null;
		try {
			cursor = sqliteDb.rawQuery(sql, null); 
			String[] colName = cursor.getColumnNames();

			// Column positions are looked up once before the row loop rather than on every row.
			int[] colIndex = new int[colName.length];

			for(int i = 0 ; i<colName.length ; i++){
				colIndex[i] = cursor.getColumnIndex(colName[i]);
			}

			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();

				for(int i = 0 ; i<colName.length ; i++){
					// Every value is read with getString, so numbers come back as strings, and SQL
					// NULL becomes the four-letter string "null", not JSON null.
					if(cursor.getString(colIndex[i])!=null){
						row.put(colName[i], cursor.getString(colIndex[i]));
					} else {
						row.put(colName[i], "null");
					}
				}
				// Each row is logged only when sqlLogLevel is below 3.
				if(AppConfig.sqlLogLevel < 3){
					AppLogger.info(logTag,row.toString());
				}
				allRows.put(row);

			}

		} catch (Exception e) {
			e.printStackTrace();

			try {
				ret.put("result", false);
				// An exception's message replaces the empty exception_msg and result becomes
				// false; rows added before the failure remain in the response.
				ret.put("exception_msg", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		} finally {
			// The cursor is closed on every path, including after a failed query.
			if(cursor!=null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}



		return ret.toString();
	}
	
	/**
	 * Sqlite Table을  sql argument를 사용하여 selet 처리한다.
	 *
	 * @param sql SQL 실행할 SQL
	 * @param args  SQL selet 시 필요한 argument 
	 * @return  처리 결과에 따라 selet 실행된 SQL 결과
	 */
	public String executeSelectWithArgs(String sql,  JSONArray args) {
		JSONObject ret = new JSONObject();
		JSONObject resultSet = new JSONObject();

		JSONArray allRows = new JSONArray();

		try {
			resultSet.put("rows", allRows);
			ret.put("result", true);
			ret.put("exception_msg", "");
			ret.put("result_set", resultSet);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if(sqliteDb == null) {
			try {
				ret.put("result", false);
				ret.put("exception_msg", notOpenMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		AppLogger.info(logTag,"executeSelect:" + sql + "    " + args);
		Cursor cursor = null;
		String[] selectionArgs = null;
		
		try {
			// An empty args array leaves selectionArgs null, so rawQuery runs with no bound
			// parameters; each element is bound through toString, e.g. 5 becomes "5".
			int argc = args.length();
			if(argc > 0){
				selectionArgs = new String[argc];
				for(int i = 0; i < argc; i++){
					selectionArgs[i] = args.get(i).toString();
				}
			}
		} catch(JSONException e) {
			e.printStackTrace();
			try {
				ret.put("result", false);
				ret.put("exception_msg", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} 
		
		try {
			cursor = sqliteDb.rawQuery(sql, selectionArgs); 
			
			String[] colName = cursor.getColumnNames();
			
			int[] colIndex = new int[colName.length];

			for(int i = 0 ; i < colName.length ; i++){
				colIndex[i] = cursor.getColumnIndex(colName[i]);
			}
		
			// getCount is used only for logging, not to size or limit the result.
			long rowCount = cursor.getCount();
			AppLogger.info(logTag, "getCount:" + rowCount);
			long rowNum = 0;
			
			while (cursor.moveToNext()) {
				
				JSONObject row = new JSONObject();
				
				for(int i = 0 ; i<colName.length ; i++){
					if(cursor.getString(colIndex[i])!=null){
						row.put(colName[i], cursor.getString(colIndex[i]));
					} else {
						row.put(colName[i], "null");
					}
				}
				
				// rowNum is advanced only while logging is on, so it numbers the logged rows.
				if(AppConfig.sqlLogLevel < 3){
					AppLogger.info(logTag,rowNum + ":" + row.toString());
					rowNum = rowNum + 1;
				}
				
				allRows.put(row);
			}

			// Set again here to true after a successful query.
			ret.put("result", true);

		} catch (Exception e) {
			e.printStackTrace();
			try {
				ret.put("result", false);
				ret.put("exception_msg", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			if(cursor!=null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// The whole response, including every row, is logged when sqlLogLevel is below 3.
		if(AppConfig.sqlLogLevel < 3){
			AppLogger.info(logTag,ret.toString());
		}
		
		return ret.toString();
	}
	
	/**
	 * Sqlite Table을  sql argument를 사용하여 update/delete 처리한다.
	 *
	 * @param sql SQL 실행할 SQL
	 * @param args SQL 처리 시 필요한 argument 
	 * @return 처리 결과에 따라 update 실행된 SQL 결과
	 */
	public String executeUpdate(String sql, JSONArray args){
		JSONObject ret = new JSONObject();
		
		SQLiteStatement statement = null;
		
		int argc = 0;
		// A null args array is treated as no arguments.
		if(args != null) argc = args.length();
		
		try {
			statement = sqliteDb.compileStatement(sql);
			
			for(int i = 0; i < argc; i++) {
				// Placeholders are 1-based, hence i+1. Strings bind as text, JSONObject.NULL
				// (which equals null) binds SQL NULL, and other values go through
				// DatabaseUtils.bindObjectToProgram, which binds numbers as long or double and
				// booleans as 1 or 0.
				if(args.get(i) instanceof String) { 
					statement.bindString(i+1, args.getString(i));
				} else if (args.get(i).equals(null)) {
					statement.bindNull(i+1);
				} else {
					DatabaseUtils.bindObjectToProgram(statement, i+1, args.get(i));
				}
			}
			
			// Reports the rows changed by an UPDATE or DELETE, e.g. 4 if four rows matched the
			// where clause.
			int affectedNumber = statement.executeUpdateDelete();
			
			ret.put("affected_number", affectedNumber);
			ret.put("result", true);
			ret.put("exception_msg","");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ret.put("result", false);
				ret.put("exception_msg", e.getMessage());
				// On failure affected_number becomes an empty string rather than a number.
				ret.put("affected_number", "");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			if(statement != null) {
				statement.close();
				statement = null;
			}
		}
		
		return ret.toString();
	}
	
	/**
	 * Sqlite Table을  sql argument를 사용하여 DML Insert 처리한다.
	 *
	 * @param sql SQL 실행할 SQL 
	 * @param args SQL 처리 시 필요한 argument정보 
	 * @return  처리 결과에 따라 DML Insert 실행된 결과
	 */
	public String executeStatement(String sql, JSONArray args){ 
		
		if(AppConfig.sqlLogLevel < 3){
				AppLogger.info(logTag,"executeSql:" + sql + "   " + args);
		}
		JSONObject ret = new JSONObject();
		
		try {
			ret.put("result", true);
			ret.put("exception_msg", "");
			// Starts as an empty string; the finally block always replaces it with 1 or 0.
			ret.put("affected_number", "");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if(sqliteDb == null) {
			AppLogger.info(logTag,"executeSelect need to open db!!");
			try {
				ret.put("result", false);
				ret.put("exception_msg", notOpenMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		SQLiteStatement statement = null;
		
		int argc = 0;
		if(args != null) argc = args.length();
		
		boolean executed = false;
		try {
			statement = sqliteDb.compileStatement(sql);
			
			for(int i = 0; i < argc; i++) {
				if(args.get(i) instanceof String) { 
					statement.bindString(i+1, args.getString(i));
				} else if (args.get(i).equals(null)) {
					statement.bindNull(i+1);
				} else {
					DatabaseUtils.bindObjectToProgram(statement, i+1, args.get(i));
				}
			}
			
			// execute() returns no row count, so the reported affected_number only says whether
			// the statement ran.
			statement.execute();
			
			ret.put("result", true);
			executed = true;
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ret.put("result", false);
				ret.put("exception_msg", e.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				// Runs on both paths: 1 when execute() completed, 0 when compiling, binding or
				// executing threw.
				ret.put("affected_number", executed ? 1 : 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(statement != null) {
				statement.close();
				statement = null;
			}
		}
	
		return ret.toString();
	}

	/**
	 * DML Insert 처리한 여러개의 sql for-loop에서 한번에 처리한다.
	 *
	 * @param sql SQL 실행할 SQL 
	 * @param args SQL 처리 시 필요한 argument정보 
	 * @return 처리 결과에 따라 일괄 처리 결과 
	 */
	public String executeBatchSql(String sql, JSONArray args){ 
		
		if(AppConfig.sqlLogLevel < 3){
			AppLogger.info(logTag,"executeBatchSql:" + sql + "   " + args);
		}
		
		JSONObject ret = new JSONObject();
		
		try {
			ret.put("result", true);
			ret.put("exception_msg", "");
			ret.put("affected_number", "");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if(sqliteDb == null) {
			AppLogger.info(logTag,"executeSelect need to open db!!");
			try {
				ret.put("result", false);
				ret.put("exception_msg", notOpenMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		int rowCount = 0;
		// args is an array of arrays, one inner array of bind values per execution, e.g.
		// [[1,"a"],[2,"b"]] runs the statement twice.
		if(args != null) rowCount = args.length();
		// With no rows, result is set false and the loop below does not run, leaving
		// affected_number at 0.
		if(rowCount < 1) {
			AppLogger.info(logTag,"rowCount is 0!!");
			try {
				ret.put("result", false);
				ret.put("exception_msg", "binding values is 0");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		SQLiteStatement statement = null;
		int count = 0;
		try {
			// The statement is compiled once and re-bound for each row, avoiding a recompile per
			// row.
			statement = sqliteDb.compileStatement(sql);
			count = 0;
			for(int i = 0; i < rowCount; i++) {
				JSONArray param = args.getJSONArray(i);
				int argc = param.length();
				
				for(int k = 0; k < argc; k++) {
					if(param.get(k) instanceof String) {
						statement.bindString(k+1, param.getString(k));
					} else if (param.get(k).equals(null)) {
						statement.bindNull(k+1);
					} else {
						DatabaseUtils.bindObjectToProgram(statement, k+1, param.get(k));
					}
				}
				statement.execute();
				// Counts only executions that finished; if the second of three rows fails, the
				// loop stops and affected_number reports 1.
				count++;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ret.put("result", false);
				ret.put("exception_msg" , e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			try {
				// Written in finally so the partial count is reported even after a failure.
				ret.put("affected_number", count);
				statement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret.toString();
	}

	/**
	 * Runs one SQL string through execSQL with no parameter binding and no row data in the
	 * response, only result and exception_msg.
	 */
	public String executeRaw(String sql) {
		
		if(AppConfig.sqlLogLevel < 3){
			AppLogger.info(logTag,"executeSql:" + sql);
		}
		
		JSONObject ret = new JSONObject();
		
		try {
			ret.put("result", true);
			ret.put("exception_msg", "");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if(sqliteDb == null) {
			AppLogger.info(logTag,"executeSelect need to open db!!");
			try {
				ret.put("result", false);
				ret.put("exception_msg", notOpenMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// execSQL returns nothing, so success means only that no exception was thrown.
			sqliteDb.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ret.put("result", false);
				ret.put("exception_msg", e.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} 
		
		return ret.toString();
	}
	
	/**
	 * sql 실행 후 최종 종료를 한다.
	 * @param sql   SQL 실행할 SQL 
	 * @param args  SQL 처리 시 필요한 argument정보 
	 * @return 처리 결과 JSON 문자열
	 */
	public String executeStatementAndEnd(String sql, JSONArray args){ 
		
		if(AppConfig.sqlLogLevel < 3){
			AppLogger.info(logTag,"executeSql:" + sql + "   " + args);
		}
		
		JSONObject ret = new JSONObject();
		
		try {
			ret.put("result", true);
			ret.put("exception_msg", "");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if(sqliteDb == null) {
			AppLogger.info(logTag,"executeSelect need to open db!!");
			try {
				ret.put("result", false);
				ret.put("exception_msg", notOpenMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		SQLiteStatement statement = null;
		int argc = 0;
		if(args != null) argc = args.length();
		
		try {
			// Binds arguments with the same rules as executeUpdate, then executes once.
			statement = sqliteDb.compileStatement(sql);
			
			for(int i = 0; i < argc; i++) {
				
				if(args.get(i) instanceof String) { 
					statement.bindString(i+1, args.getString(i));
				} else if (args.get(i).equals(null)) {
					statement.bindNull(i+1);
				} else {
					DatabaseUtils.bindObjectToProgram(statement, i+1, args.get(i));
				}
			}
			
			statement.execute();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ret.put("result", false);
				ret.put("exception_msg", e.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			if(statement != null) {
				statement.close();
				statement = null;
			}
			// Always ends the current transaction, whether or not the statement succeeded; it is
			// committed only if markTransactionSuccessful() was called beforehand, otherwise
			// rolled back. Nothing happens here when no transaction was begun through this class.
			endTransaction();
		}
		
		return ret.toString();
	}

	/**
	 * Runs the same compiled statement once per inner array of args, as executeBatchSql does, but
	 * reports neither a count nor affected_number.
	 */
	public String executeBatchNoResult(String sql, JSONArray args) {

		if(AppConfig.sqlLogLevel < 3){
			AppLogger.info(logTag,"executeBatchSql:" + sql + "   " + args);
		}
		
		JSONObject ret = new JSONObject();
		
		try {
			ret.put("result", true);
			ret.put("exception_msg", "");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if(sqliteDb == null) {
			AppLogger.info(logTag,"executeSelect need to open db!!");
			try {
				ret.put("result", false);
				ret.put("exception_msg", notOpenMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		int argc = 0;
		if(args != null) argc = args.length();
		if(argc < 1) {
			AppLogger.info(logTag,"rowCount is 0!!");
			try {
				ret.put("result", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		SQLiteStatement statement = null;
		try {
			statement = sqliteDb.compileStatement(sql);
			
			for(int i = 0; i < argc; i++) {
				// Each element of args must itself be a JSONArray; a non-array element throws and
				// ends the batch, leaving earlier executions in place.
				JSONArray param = args.getJSONArray(i);
				int argcParam = param.length();
			
				for(int k = 0; k < argcParam; k++) {
					if(param.get(k) instanceof String) {
						statement.bindString(k+1, param.getString(k));
					} else if (param.get(k).equals(null)) {
						statement.bindNull(k+1);
					} else {
						DatabaseUtils.bindObjectToProgram(statement, k+1, param.get(k));
					}
				}
				
				// Executions are not wrapped in a transaction here; atomicity across the batch
				// depends on the caller having called beginTransaction().
				statement.execute();
			}
			
			ret.put("result", true);
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ret.put("result", false);
				ret.put("exception_msg", e.getMessage());
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		} finally {
			try {
				// Closing is wrapped in its own try because statement is still null when
				// compileStatement failed.
				statement.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		
		return ret.toString();
	}
	
	/**
	 * 현재 열려 있는 SQLiteDatabase 핸들을 반환한다.
	 *
	 * @return android.database.sqlite.SQLiteDatabase
	 */
	public SQLiteDatabase getDatabase(){
		
		AppLogger.debug(logTag, "Handle : " + sqliteDb);
		// Returns the shared handle itself, which is null when no database is open; closing it
		// directly leaves sqliteDb pointing at a closed database.
		return sqliteDb;
	}
}
