/*
 * Lets scripts queue, list, remove and clear download tasks held in a local SQLite table, and
 * start or stop the background download service. The constructor opens the database and creates
 * the table if it is absent. addTask writes a row, either by updating the row with the same task
 * key or by inserting a new one, and the add path then starts the service. queryTasks turns rows
 * back into script objects for getTaskList. Every database write here, and the list query, runs
 * inside a block synchronized on the same string literal. Java interns literals, so all such
 * blocks in the process share one monitor.
 */
package com.pelvitix.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.pelvitix.DownloadService;
import com.pelvitix.PluginManager;
import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.DatabaseHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DownloadTaskBridge extends ScriptObject {
  Context context;
  DatabaseHelper db = null;
  String lastErrMsg = "";

  public DownloadTaskBridge(Context ctx) {
    super(methodTable);
    context = ctx;
    // Table creation takes the shared lock, so it cannot interleave with any other block locked on
    // the same literal.
    synchronized("DownloadService.DB_LOCK") {
      db = new DatabaseHelper(ctx, "downloadTask.db");
      // addTask resets the progress columns fdiStatus, fdiDownedCnt and fdcErrMsg when it updates
      // a row. fdcRespResult holds the target file path for file tasks or the response text for
      // json tasks, as queryTasks reads it back.
      db.execute(
        "CREATE TABLE IF NOT EXISTS tblTaskList (" +
          "fdiId integer primary key autoincrement," +
          "fdcUrl varchar(200)," +
          "fdcTitle varchar(200) default ''," +
          "fdcGrpName varchar(50) default ''," +
          "fdcTaskKey varchar(32) DEFAULT ''," +
          " fdcTaskCls varchar(30) DEFAULT 'getfile'," +
          "fdcHttpReqInfo text DEFAULT ''," +
          "fdcRespResult text DEFAULT ''," +
          "fdiPriority int DEFAULT 0," +
          "fdiRepeatCnt int DEFAULT 1," +
          "fdiInterval int DEFAULT 5," +
          "fdcNoticeName varchar(20) default('')," +
          "fdiStatus int DEFAULT 0," +
          " fdiContentSize int default 0," +
          "fdiDownedSize int default 0," +
          "fdcErrMsg varchar(200) DEFAULT ''," +
          "fdiDownedCnt int DEFAULT 0," +
          "fdtLastDownTm timestamp DEFAULT 0," +
          "fdtRecTm timestamp DEFAULT 0" +
        ")"
      );
    }
  }

  /**
   * Method codes handed to dispatch; the method table below maps each script-visible name and its
   * argument count to one of these.
   */
  private final static int
    DO_GET_LAST_ERR = 300,
    DO_ADD_TASK     = 301,
    DO_CLEAR_TASK   = 302,
    DO_REMOVE_TASK  = 303,
    DO_STOP         = 304,
    DO_START        = 305,
    DO_GET_TASKLIST = 306
  ;

  static final ScriptObject methodTable = new ScriptObject(PROTOTYPE)
    .defineMethod("getLastErrMsg", new EventTarget(DO_GET_LAST_ERR, 0))
    .defineMethod("addTask", new EventTarget(DO_ADD_TASK, 3))
    .defineMethod("stop", new EventTarget(DO_STOP, 0))
    .defineMethod("start", new EventTarget(DO_START, 0))
    .defineMethod("clearTask", new EventTarget(DO_CLEAR_TASK, 0))
    .defineMethod("removeTask", new EventTarget(DO_REMOVE_TASK, 1))
    .defineMethod("getTaskList", new EventTarget(DO_GET_TASKLIST, 1))
  ;

  /**
   * Sends a start intent only when the service's static running flag is false, so repeated adds do
   * not re-send start commands while it runs.
   */
  private static void startService(Context ctx) {
    if (!DownloadService.running) {
      ctx.startService(new Intent(ctx, DownloadService.class));
    }
  }

  private static void stopService(Context ctx) {
    ctx.stopService(new Intent(ctx, DownloadService.class));
  }

  /**
   * Builds one task from an explicit URL and an optional option object, then stores it. Options
   * override the defaults: priority 0, repeat count 1, empty group and key, and class 'getfile'.
   * If the URL is still empty after options are read, a toast and a log entry are shown and
   * nothing is stored.
   */
  private void addTask(String url, ScriptObject taskInfo, String fileName) {
    String
      grpName = "",
      taskKey = "",
      taskCls = "getfile",
      httpInfo = "",
      filePath = "",
      noticeName = ""
    ;
    int
      priority = 0,
      repeatCnt = 1,
      interval = 5*1000;
    if (taskInfo != null) {
      Object oval;
      oval = taskInfo.get("noticeName");
      if (oval != null) { noticeName = BridgeValues.asString(oval).trim(); }
      oval = taskInfo.get("priority");
      if (oval != null) { priority = (int)BridgeValues.asNumber(oval); }
      oval = taskInfo.get("repeatCnt");
      repeatCnt = (oval != null) ? (int)BridgeValues.asNumber(oval): 1;
      // Clamped to 1..10: 0 or -2 become 1, and 25 becomes 10.
      repeatCnt = (repeatCnt <= 0) ? 1: (repeatCnt > 10 ? 10: repeatCnt);
      oval = taskInfo.get("interval");
      // The default here is 5000, but an explicit interval of 5 or less is raised only to 5. So
      // {interval: 3} stores 5, while an absent interval stores 5000.
      interval = (oval != null) ? (int)BridgeValues.asNumber(oval): 5*1000;
      interval = (interval <= 5) ? 5: interval;

      oval = taskInfo.get("grpName");
      if (oval != null) { grpName = BridgeValues.asString(oval).trim(); }
      oval = taskInfo.get("taskKey");
      if (oval != null) { taskKey = BridgeValues.asString(oval).trim(); }
      oval = taskInfo.get("taskCls");
      // Lower-cased here and again before insert, so later checks such as the 'json' test in
      // queryTasks see a single case.
      if (oval != null) { taskCls = BridgeValues.asString(oval).toLowerCase().trim(); }
      oval = taskInfo.get("title");
      // A title in the options replaces the fileName argument.
      if (oval != null) { fileName = BridgeValues.asString(oval).trim(); }

      oval = taskInfo.get("httpInfo");
      if (oval instanceof ScriptObject) {
        ScriptObject httpInfo_ = (ScriptObject)oval;
        // An empty URL argument, as in the object-only form of addTask, falls back to
        // httpInfo.url. The whole httpInfo object is kept as JSON text either way.
        if (url.equals("") && httpInfo_.get("url") != null) {
          url = httpInfo_.getString("url");
        }
        httpInfo = httpInfo_.toJson();
      }
      // The stored target changes to a full file name only when a non-empty fileName is also
      // given. Otherwise the directory, with a trailing slash added, is stored as is.
      oval = taskInfo.get("filePath");
      if (oval != null) {
        String fileName_ = "";
        filePath = BridgeValues.asString(oval).trim();
        oval = taskInfo.get("fileName");
        if (oval != null) { fileName_ = BridgeValues.asString(oval).trim(); }
        if (!filePath.endsWith("/")) { filePath += "/"; }
        if (!fileName_.equals("")) {
          String filePath_;
          String fileExt = "";
          String fileName_pre = fileName_;
          // Splits at the first dot past position 0: 'a.tar.gz' gives 'a' and '.tar.gz', while
          // '.cfg' keeps its dot in the base and gets no extension.
          int posDot = fileName_.indexOf(".");
          if (posDot > 0) {
            fileName_pre = fileName_.substring(0, posDot);
            fileExt = fileName_.substring(posDot);
          }
          filePath_ = filePath + fileName_pre + fileExt;
          if ((new File(filePath_)).exists()) {
            // 文件已存在时追加序号
            int i = 1;
            // Example: if 'a.txt' and 'a(1).txt' exist, the loop ends on 'a(2).txt'. The counter
            // cap stops the search after 9999 candidates and keeps the last one even if it exists.
            do {
              filePath_ = filePath + fileName_pre + "(" + (i++) + ")" + fileExt;
              File file_ = new File(filePath_);
              if (!file_.exists() || i >= 10000) { break; }
            } while(true);
          }
          // Removes any leftover partial file for the chosen name, so a stale one is not left
          // beside the new task.
          File fdown = new File(filePath_ + ".downloading");
          if (fdown.exists()) { fdown.delete(); } // 清除残留的临时文件
          filePath = filePath_;
        }
      }
    }
    if (url.equals("")) {
      AmoUtils.showToast(context, "addTask\u51fa\u9519", false);
      AmoLog.error("aMo", "addTask\u5fc5\u987b\u5305\u542burl\u5c5e\u6027");
      return;
    }
    // The URL is resolved through the plugin manager before it is stored, and before any key
    // match.
    url = PluginManager.resolveUrl(url);
    // Quotes are stripped from the key first because it serves both as the update filter and as a
    // quoted literal in the insert.
    taskKey = taskKey.replace("'", "");
    // With a non-empty key, an existing row with that key is overwritten and its status, download
    // count and error are reset. Re-adding a key therefore resets that row's progress instead of
    // adding a second row. The notice name is not part of this update. When no row matches,
    // control falls through to a normal insert.
    if (!taskKey.equals("")) { // 按任务键更新已有任务
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      Date now = new Date();
      ContentValues values = new ContentValues();
      values.put("fdcUrl", url);
      values.put("fdcGrpName", grpName);
      values.put("fdcTaskCls", taskCls);
      values.put("fdcHttpReqInfo", httpInfo);
      values.put("fdcRespResult", filePath);
      values.put("fdiPriority", priority);
      values.put("fdiInterval", interval);
      values.put("fdiStatus", 0);
      values.put("fdiDownedCnt", 0);
      values.put("fdcErrMsg", "");
      values.put("fdiRepeatCnt", repeatCnt);
      values.put("fdtRecTm", fmt.format(now));
      synchronized("DownloadService.DB_LOCK") {
        int nrows = db.update(
          "tblTaskList", values,
          "fdcTaskKey = ?", new String[] {taskKey}
        );
        if (nrows > 0) { return; }
      }
    }
    // URL, file path and httpInfo keep their quotes by doubling them, so it's becomes it''s.
    // Group, class, title and notice name simply lose their quotes.
    url = url.replace("'", "''");
    grpName = grpName.replace("'", "");
    taskCls = taskCls.replace("'", "").toLowerCase();
    fileName = fileName.replace("'", "");
    filePath = filePath.replace("'", "''");
    noticeName = noticeName.replace("'", "");
    httpInfo = httpInfo.replace("'", "''");
    // Status, counts, sizes and error text are left to their column defaults, so a new row starts
    // at 0 downloads.
    String sql = "insert into tblTaskList(" +
      "fdcUrl," +
      "fdcGrpName," +
      "fdcTaskKey," +
      "fdcTaskCls," +
      "fdcHttpReqInfo," +
      "fdcNoticeName," +
      "fdcRespResult," +
      "fdiPriority," +
      "fdiRepeatCnt," +
      "fdiInterval," +
      "fdtRecTm" +
    ") values(" +
      "'" + url + "'," +
      "'" + grpName + "'," +
      "'" + taskKey + "'," +
      "'" + taskCls + "'," +
      "'" + httpInfo + "'," +
      "'" + noticeName + "'," +
      "'" + filePath + "'," +
      priority + "," +
      repeatCnt + "," +
      interval + "," +
      "'" + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")).format(new Date()) + "'" +
    ")";
    synchronized("DownloadService.DB_LOCK") {
      db.execute(sql);
    }
  }

  /**
   * Returns a JsonArray of task objects, highest priority first and then newest row first, or null
   * when no row matches. A 'where' option is appended verbatim as a raw SQL condition, and grpName
   * and taskKey are then ignored. Otherwise each of those two that is given adds an equality
   * filter, and they combine with AND.
   */
  private Object queryTasks(Object taskInfo) {
    String sql = "select " +
      "fdcUrl,fdcTaskCls,fdcTaskKey,fdcGrpName," +
      "fdiContentSize,fdiDownedSize,fdiRepeatCnt," +
      "fdiDownedCnt,fdcNoticeName," +
      "fdiPriority,fdiStatus,fdcErrMsg,strftime('%Y-%m-%d %H:%M:%f',fdtRecTm)," +
      "fdcHttpReqInfo,fdcRespResult " +
    "from tblTaskList where 1=1 ";
    if (taskInfo instanceof ScriptObject) {
      ScriptObject taskInfo_ = (ScriptObject)taskInfo;
      Object oval;
      oval = taskInfo_.get("where");
      if (oval != null) {
        String where = BridgeValues.asString(oval).trim();
        sql += " and (" + where + ")";
      } else {
        oval = taskInfo_.get("grpName");
        if (oval != null) {
          String grpName = BridgeValues.asString(oval).trim().replace("'", "");
          sql += " and fdcGrpName = '" + grpName + "' ";
        }
        oval = taskInfo_.get("taskKey");
        if (oval != null) {
          String taskKey = BridgeValues.asString(oval).trim().replace("'", "");
          sql += " and fdcTaskKey = '" + taskKey + "' ";
        }
      }
    }
    sql += " order by fdiPriority desc,fdiId desc";
    Cursor cursor = db.query(sql);
    // An empty result gives null, not an empty array.
    if (cursor != null && cursor.getCount() != 0) {
      int i = 0;
      JsonArray rs = new JsonArray();
      while(cursor.moveToNext()) {
        ScriptObject item = new ScriptObject(ScriptObject.PROTOTYPE);
        rs.set(i++, item);
        item.put("url", cursor.getString(0));
        item.put("taskCls", cursor.getString(1));
        item.put("taskKey", cursor.getString(2));
        item.put("grpName", cursor.getString(3));
        item.put("contentSize", cursor.getInt(4));
        item.put("downedSize", cursor.getInt(5));
        item.put("repeatCnt", cursor.getInt(6));
        item.put("downedCnt", cursor.getInt(7));
        item.put("noticeName", cursor.getString(8));
        item.put("priority", cursor.getInt(9));
        item.put("status", cursor.getInt(10));
        item.put("errMsg", cursor.getString(11));
        // The %f format yields seconds with three decimal places.
        item.put("submitTm", cursor.getString(12));

        String taskCls = cursor.getString(1);
        String httpReqInfo = cursor.getString(13);
        String respResult = cursor.getString(14);
        // httpInfo is attached only when the stored text parses to an object.
        if (!httpReqInfo.equals("")) {
          Object httpReqInfo_ = AmoUtils.parseJson(httpReqInfo);
          if (httpReqInfo_ instanceof ScriptObject) {
            item.put("httpInfo", httpReqInfo_);
          }
        }
        // fdcRespResult is exposed by task class. For 'json', an object parse becomes httpResult.
        // If that fails or is not an object, classes containing 'file' or equal to 'imgCache' in
        // any case expose it as filePath. Any other class gets neither field.
        if (!respResult.equals("")) {
          boolean done = false;
          if (taskCls.equalsIgnoreCase("json")) {
            try {
              Object respResult_ = AmoUtils.parseJson(respResult);
              if (respResult_ instanceof ScriptObject) {
                item.put("httpResult", respResult_);
                done = true;
              }
            } catch(Exception e) {
              // 解析失败时忽略结果
            }
          }
          if (!done) {
            if (taskCls.contains("file")) {
              item.put("filePath", respResult);
            } else if (taskCls.equalsIgnoreCase("imgCache")) {
              item.put("filePath", respResult);
            }
          }
        }
      }
      cursor.close();
      return rs;
    }
    if (cursor != null) { cursor.close(); }
    return null;
  }

  @Override
  public final void dispatch(int methodNo, JsonArray params, int tip, int argc) {
    switch(methodNo) {
      case DO_GET_LAST_ERR: {
        params.set(tip, lastErrMsg);
        return;
      }
      // Accepts either one option object, or a URL string with an optional second argument that is
      // an option object or a title string. Any other second argument logs an error and adds
      // nothing. The service is started once addTask returns without an exception.
      case DO_ADD_TASK: {
        try {
          Object firstArg = params.getAt(tip+2);
          if (firstArg instanceof ScriptObject) {
            addTask("", (ScriptObject)firstArg, "");
            startService(context);
          } else if (firstArg instanceof String) {
            String url = BridgeValues.asString(firstArg);
            ScriptObject taskInfo = null;
            String fileName = "", errMsg = "";
            Object secondArg = params.getAt(tip+3);
            if (secondArg instanceof ScriptObject) {
              taskInfo = (ScriptObject)secondArg;
            } else if (secondArg instanceof String) {
              fileName = (String)secondArg;
            } else if (secondArg != null) {
              errMsg = "addTask\u7b2c\u4e8c\u4e2a\u53c2\u6570\u5fc5\u987b\u662f\u8bf7\u6c42\u6570\u636eObject\u5bf9\u8c61\u6216\u5b57\u7b26\u4e32\u6807\u9898";
            }
            if (errMsg.equals("")) {
              addTask(url, taskInfo, fileName);
              startService(context);
            } else {
              AmoUtils.showToast(context, "addTask\u51fa\u9519", false);
              AmoLog.error("aMo", errMsg);
            }
          } else {
            AmoUtils.showToast(context, "addTask\u51fa\u9519", false);
            AmoLog.error("aMo", "addTask\u7b2c\u4e00\u4e2a\u53c2\u6570\u5fc5\u987b\u662f\u8bf7\u6c42\u6570\u636eObject\u5bf9\u8c61\u6216\u5b57\u7b26\u4e32URL");
            return;
          }
        } catch(SQLiteException e) {
          AmoUtils.showToast(context, "addTask\u51fa\u9519", false);
          AmoLog.error("aMo", "DownloadService addTask:" + AmoLog.formatException(e));
        }
        return;
      }
      // The service is stopped before the rows are deleted, and it is not restarted.
      case DO_CLEAR_TASK: {
        try {
          stopService(context);
          synchronized("DownloadService.DB_LOCK") {
            db.execute("delete from tblTaskList");
          }
        } catch(SQLiteException e) {
          AmoUtils.showToast(context, "clearTask\u51fa\u9519", false);
          AmoLog.error("aMo", "DownloadService clearTask:" + AmoLog.formatException(e));
        }
        return;
      }
      case DO_REMOVE_TASK: {
        Object taskInfo = params.getAt(tip+2);
        if (!(taskInfo instanceof ScriptObject)) {
          AmoUtils.showToast(context, "removeTask\u51fa\u9519", false);
          AmoLog.error("aMo", "removeTask\u53c2\u6570\u5fc5\u987b\u662fObject\u5bf9\u8c61");
          return;
        }
        try {
          ScriptObject taskInfo_ = (ScriptObject)taskInfo;
          Object grpName = taskInfo_.get("grpName");
          Object taskKey = taskInfo_.get("taskKey");
          String grpName_ = grpName != null ?
            BridgeValues.asString(grpName).trim(): "";
          String taskKey_ = taskKey != null ?
            BridgeValues.asString(taskKey).trim(): "";
          grpName_ = grpName_.replace("'", "");
          taskKey_ = taskKey_.replace("'", "");
          // At least one of grpName and taskKey must be non-empty after trimming and quote
          // removal, so this path never deletes every row.
          if (grpName_.equals("") && taskKey_.equals("")) {
            AmoUtils.showToast(context, "removeTask\u51fa\u9519", false);
            AmoLog.error("aMo", "removeTask\u53c2\u6570\u5c5e\u6027grpName\u548ctaskKey\u4e0d\u80fd\u540c\u65f6\u4e3a\u7a7a");
            return;
          }
          String sql = "delete from tblTaskList where 1=1 ";
          // Filters follow presence, not emptiness: {grpName:'', taskKey:'k'} deletes only rows
          // with key k and an empty group name.
          if (grpName != null) {
            sql += "and fdcGrpName = '" + grpName_ + "' ";
          }
          if (taskKey != null) {
            sql += "and fdcTaskKey = '" + taskKey_ + "' ";
          }
          synchronized("DownloadService.DB_LOCK") {
            db.execute(sql);
          }
        } catch(SQLiteException e) {
          AmoUtils.showToast(context, "removeTask\u51fa\u9519", false);
          AmoLog.error("aMo", "DownloadService removeTask:" + AmoLog.formatException(e));
        }
        return;
      }
      case DO_STOP: {
        stopService(context);
        return;
      }
      case DO_START: {
        startService(context);
        return;
      }
      // A missing argument lists all tasks, and a non-object argument is rejected. The query runs
      // under the shared lock, so it does not overlap writes guarded by the same literal.
      case DO_GET_TASKLIST: {
        Object taskInfo = params.getAt(tip+2);
        if (taskInfo != null && !(taskInfo instanceof ScriptObject)) {
          AmoUtils.showToast(context, "getTaskList\u51fa\u9519", false);
          AmoLog.error("aMo", "getTaskList\u53c2\u6570\u5fc5\u987b\u662fObject\u5bf9\u8c61\u6216\u4e3a\u7a7a");
          return;
        }
        try {
          synchronized("DownloadService.DB_LOCK") {
            params.set(tip, queryTasks(taskInfo));
          }
        } catch(SQLiteException e) {
          AmoUtils.showToast(context, "getTaskList\u51fa\u9519", false);
          AmoLog.error("aMo", "DownloadService getTaskList:" + AmoLog.formatException(e));
        }
        return;
      }
    }
    super.dispatch(methodNo, params, tip, argc);
  }
}
