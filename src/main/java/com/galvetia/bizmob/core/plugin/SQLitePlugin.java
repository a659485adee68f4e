/*
 * Runs SQLite operations requested by the web layer on the executor supplied by SqliteInterface
 * and delivers each outcome through the callback named in param. The runnable reads all optional
 * keys with empty defaults, then dispatches on id: connection and transaction ids and the table
 * helpers put a boolean under result, while the SQL ids parse the JSON string returned by
 * SqliteInterface and send it on as the reply. A request without param, or with an unknown id,
 * still delivers an empty object under an empty callback name. When there is no executor, a
 * failure object is delivered on the calling thread instead.
 */
package com.galvetia.bizmob.core.plugin;

import java.util.concurrent.Executor;

import com.galvetia.bizmob.core.util.database.SqliteInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native layer SQLite Plugin
 */
public class SQLitePlugin extends BMCPlugin {

	@Override
	protected void executeRequest(final JSONObject object) {
		// Fetched per request; null means nothing is queued and the else branch replies with
		// result false.
		Executor  executor = SqliteInterface.getInstance().getExecutor();
		
        if (executor != null) {
            executor.execute(new Runnable() {
                public void run() {
					// A JSONException anywhere in here, including a malformed string returned by
					// SqliteInterface, skips the delivery at the end, so the caller gets no reply.
					try {
						
						JSONObject result = new JSONObject();
						String id = object.getString("id");
						String callback = "";
						if(object.has("param")){
							JSONObject param = object.getJSONObject("param");
							String db_name = "";
							String query = "";
							String table = "";
							String where = "";
							// Empty arrays rather than null, so the helpers always receive an
							// array when the key is absent.
							JSONArray bind_array = new JSONArray();
							JSONArray args = new JSONArray();
							
							if (param.has("db_name")) {
								db_name = param.getString("db_name");
							}
							
							if (param.has("query")) {
								query = param.getString("query");
							}
							
							if (param.has("table")) {
								table = param.getString("table");
							}
							
							if (param.has("where")) {
								where = param.getString("where");
							}
							
							if (param.has("bind_array")) {
								bind_array = param.getJSONArray("bind_array");
							}
							
							if (param.has("args")) {
								args = param.getJSONArray("args");
							}
							
							if (param.has("callback")) {
								callback = param.getString("callback");
							}
							
							
							if (id.equals("OPEN_DATABASE")) {
								boolean isOpend = SqliteInterface.getInstance().open(db_name);
								result.put("result", isOpend);
							}  else if (id.equals("CLOSE_DATABASE")) {
								boolean isDisconnected = SqliteInterface.getInstance().close();
								result.put("result", isDisconnected);
							} else if (id.equals("BEGIN_TRANSACTION")) {
								boolean isBegun = SqliteInterface.getInstance().beginTransaction();
								result.put("result", isBegun);
							} else if (id.equals("SET_TRANSACTION_SUCCESSFUL")) {
								boolean isSet = SqliteInterface.getInstance().markTransactionSuccessful();
								result.put("result", isSet);
							} else if (id.equals("END_TRANSACTION")) {
								boolean isEnded = SqliteInterface.getInstance().endTransaction();
								result.put("result", isEnded);
							} else if (id.equals("INSERT")) {
								boolean isInserted = SqliteInterface.getInstance().insertRows(table, args);
								result.put("result", isInserted);
							} else if (id.equals("UPDATE")) {
								boolean isUpdated = SqliteInterface.getInstance().updateRows(table, where, bind_array, args);
								result.put("result", isUpdated);
							} else if (id.equals("DELETE")) {
								boolean isDeleted = SqliteInterface.getInstance().deleteRows(table, where, bind_array);
								result.put("result", isDeleted);
							} else if (id.equals("COMMIT_TRANSACTION")) {
								boolean isCommitted = SqliteInterface.getInstance().commit();
								result.put("result", isCommitted);
							} else if (id.equals("ROLLBACK_TRANSACTION")) {
								boolean isRolledBack = SqliteInterface.getInstance().rollback();
								result.put("result", isRolledBack);
							} else if (id.equals("EXECUTE_SQL")) {
								String resultStr = "";
								
								// Routing uses the lower-cased query prefix with no trimming:
								// "INSERT INTO t ..." goes to executeStatement, "Update ..." and
								// "delete ..." to executeUpdate, and anything else, including a
								// query with leading spaces, to the last branch.
								if(query.toLowerCase().startsWith("insert")){
									resultStr = SqliteInterface.getInstance().executeStatement(query, bind_array);
									result = new JSONObject(resultStr);
								}else if(query.toLowerCase().startsWith("update")){
									resultStr = SqliteInterface.getInstance().executeUpdate(query, bind_array);
									result = new JSONObject(resultStr);
								}else if(query.toLowerCase().startsWith("delete")){
									resultStr = SqliteInterface.getInstance().executeUpdate(query, bind_array);
									result = new JSONObject(resultStr);
								}else {
									// Other statements use executeStatementAndEnd when binds are
									// given, else executeRaw with the query alone.
									if(bind_array != null && bind_array.length() > 0 && !bind_array.equals("")){
										resultStr = SqliteInterface.getInstance().executeStatementAndEnd(query, bind_array);
									}else{
										resultStr = SqliteInterface.getInstance().executeRaw(query);
									}
									result = new JSONObject(resultStr);
								}
							} else if (id.equals("EXECUTE_BATCH_SQL")) {
								String resultStr = "";
								
								// Only insert batches return a parsed result object; other batches
								// always report true and put the returned string, unparsed, under
								// data.
								if(query.toLowerCase().startsWith("insert")){
									resultStr = SqliteInterface.getInstance().executeBatchSql(query, bind_array);
									result = new JSONObject(resultStr);
								}else {
									resultStr = SqliteInterface.getInstance().executeBatchNoResult(query, bind_array);
									result.put("result", true); // Success of failure
									result.put("data", resultStr); // Return data
								}
								
							} else if (id.equals("EXECUTE_SELECT")) {
								String resultStr = "";
								// Binds decide between the argument and plain select variants; an
								// empty array counts as no binds.
								if(bind_array != null && bind_array.length() > 0 && !bind_array.equals("")){
									resultStr = SqliteInterface.getInstance().executeSelectWithArgs(query, bind_array);
								}else{
									resultStr = SqliteInterface.getInstance().executeSelect(query);
								}
								result = new JSONObject(resultStr);
							}
						}
						
				        // SQLitePlugin.this is needed because the local String named callback
				        // shadows the inherited field.
				        SQLitePlugin.this.callback.deliver("callback", callback, result);
				
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
            });
        } else {
        	try {
        		
        		JSONObject errorResult = new JSONObject();
				errorResult.put("result", false); // Success of failure
				errorResult.put("exception_msg", "Excutor is null"); // Return data
				
				// param is required here: without it the exception is caught and no error reply is
				// sent.
				JSONObject param = object.getJSONObject("param");
				String callback = "";
				if(param.has("callback")){
					callback = param.getString("callback");
				}
				this.callback.deliver("callback", callback, errorResult);		
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
	}
}
