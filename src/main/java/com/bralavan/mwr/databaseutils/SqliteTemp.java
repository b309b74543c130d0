/*
 * Static helpers that run SQL against the shared WebReaderDatabase.myDatabase handle; every method
 * that reaches the database throws if that handle is null. operate, transaction and
 * executeAsATransaction compile statements, bind values through SqlLiteUtil.setStatement and
 * execute them. query, querySingle and splitPageQuery run rawQuery and turn each cursor row into
 * an object of the given class with SqlLiteUtil.extract.
 */
package com.bralavan.mwr.databaseutils;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.bralavan.mwr.publicutils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqliteTemp
{

  /**
   * Runs the statement with execute rather than executeInsert.
   */
  public static boolean operate(Collection param, String sql) throws Exception
  {
    return operate(param, sql, false);
  }

  public static boolean operate(Collection param, String sql, boolean isInsert) throws Exception
  {
    // A null parameter collection, or SQL that StringUtils.isNull rejects, returns false before
    // the database is checked or used.
    if ((param == null) || (StringUtils.isNull(sql)))
    {
      return false;
    }
    if (WebReaderDatabase.myDatabase == null)
    {
      throw new Exception("database is null");
    }
    SQLiteStatement stat = WebReaderDatabase.myDatabase.compileStatement(sql);
    SqlLiteUtil.setStatement(param, stat);
    // executeInsert is chosen only when the caller asks for it; the returned row id is discarded,
    // and the method returns true after closing the statement.
    if (isInsert) {
      stat.executeInsert();
    }
    else
    {
      stat.execute();
    }
    stat.close();
    return true;
  }

  public static boolean transaction(List<OperatorUtil> operators) throws Exception
  {
    boolean success = false;
    if (operators != null)
    {
      // sqls and params are parallel lists: each operator's genSql fills its own fresh parameter
      // list, so params[j] belongs to sqls[j]. A null operator list returns false without touching
      // the database.
      ArrayList sqls = new ArrayList();
      ArrayList<List> params = new ArrayList();
      for (OperatorUtil operator : operators)
      {
        List param = new ArrayList();
        String sql = operator.genSql(param);
        params.add(param);
        sqls.add(sql);
      }
      success = executeAsATransaction(params, sqls);
    }
    return success;
  }

  public static boolean executeAsATransaction(ArrayList param, ArrayList sqls) throws Exception
  {
    if (WebReaderDatabase.myDatabase == null)
    {
      throw new Exception("database is null");
    }
    // Lists of different sizes return false before any transaction begins, because each SQL needs
    // its own parameter collection.
    if ((param == null) || (sqls == null) || (param.size() != sqls.size()))
    {
      return false;
    }
    WebReaderDatabase.myDatabase.beginTransaction();
    try
    {
      for (int j = 0; j < sqls.size(); j++)
      {
        String sql = (String)sqls.get(j);
        SQLiteStatement stat = WebReaderDatabase.myDatabase.compileStatement(sql);
        try
        {
          // each statement is bound with its own parameter list
          SqlLiteUtil.setStatement((Collection)param.get(j), stat);
          // The prefix test is case-sensitive, so SQL that begins with lowercase insert goes
          // through execute.
          if (sql.startsWith("INSERT"))
            stat.executeInsert();
          else {
            stat.execute();
          }
        }
        finally
        {
          stat.close();
        }
      }
      // Marking success before endTransaction commits every statement together; a statement
      // that throws skips it, and endTransaction rolls them all back.
      WebReaderDatabase.myDatabase.setTransactionSuccessful();
    }
    finally
    {
      WebReaderDatabase.myDatabase.endTransaction();
    }
    return true;
  }

  public static List query(Class cls, String[] param, String sqlquery)
    throws Exception
  {
    if (WebReaderDatabase.myDatabase == null)
    {
      throw new Exception("database is null");
    }
    if (cls == null)
    {
      return null;
    }
    if (StringUtils.isNull(sqlquery))
    {
      return null;
    }
    // param may be null when the SQL has no placeholders. A query with no rows yields an empty
    // list; null comes only from a null class or empty SQL.
    Cursor cur = WebReaderDatabase.myDatabase.rawQuery(sqlquery, param);
    List list = new ArrayList();
    while (cur.moveToNext())
    {
      list.add(SqlLiteUtil.extract(cls, cur));
    }
    cur.close();
    return list;
  }

  public static Object querySingle(Class cls, String[] param, String sqlquery)
    throws Exception
  {
    Object retObject = null;
    if (WebReaderDatabase.myDatabase == null)
    {
      throw new Exception("database is null");
    }
    if (cls == null)
    {
      return null;
    }
    if (StringUtils.isNull(sqlquery))
    {
      return null;
    }
    Cursor cur = WebReaderDatabase.myDatabase.rawQuery(sqlquery, param);
    // Only the first row is read; extra rows are ignored, and with no rows the result stays null.
    if (cur.moveToNext())
    {
      retObject = SqlLiteUtil.extract(cls, cur);
    }
    cur.close();
    return retObject;
  }

  public static PageIterator splitPageQuery(Class cls, String[] params, int pageIndex, int pageCount, String countQuery, String query) throws Exception
  {
    if (WebReaderDatabase.myDatabase == null)
    {
      throw new Exception("database is null");
    }
    if (cls == null)
    {
      return null;
    }
    if ((params == null) || (StringUtils.isNull(query)))
    {
      return null;
    }
    PageIterator page = new PageIterator();
    // countQuery runs with the original params and must return the total in column 0 of its first
    // row.
    Cursor cur = WebReaderDatabase.myDatabase.rawQuery(countQuery, params);
    cur.moveToFirst();
    page.setAllCount(cur.getInt(0));
    cur.close();
    // the last two parameters are the row offset and the page size
    String[] newparams = createCopy(params, params.length, params.length + 2);
    newparams[newparams.length - 2] = pageIndex * pageCount + "";
    newparams[newparams.length - 1] = pageCount + "";
    cur = WebReaderDatabase.myDatabase.rawQuery(query, newparams);
    List list = new ArrayList();
    while (cur.moveToNext())
    {
      list.add(SqlLiteUtil.extract(cls, cur));
    }
    page.setData(list);
    cur.close();
    return page;
  }

  private static String[] createCopy(String[] data, int datasize, int length)
  {
    // Slots past datasize stay null; a datasize of 0 skips the copy.
    String[] newdata = new String[length];
    if (datasize > 0)
    {
      System.arraycopy(data, 0, newdata, 0, datasize);
    }
    return newdata;
  }
}
