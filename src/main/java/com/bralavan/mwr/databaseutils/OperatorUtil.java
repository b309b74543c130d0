/*
 * Base of the insert, update and delete builders. The constructor reads the table name from a
 * static field of the given class, and addParam collects column and value pairs in two parallel
 * lists. A subclass's genSql turns those lists into SQL and appends the bind values to the
 * caller's list. exe runs a single statement through SqliteTemp.operate.
 */
package com.bralavan.mwr.databaseutils;

import java.util.ArrayList;
import java.util.List;

/**
 * One SQL statement on the table of a Tb_* class, named by its S__tableName__. genSql fills the
 * bind values in order and returns the SQL with a "?" for each, so SqliteTemp.transaction can run
 * several operators together.
 */
public abstract class OperatorUtil {

	protected final String tableName;
	protected final List<String> columns = new ArrayList<String>();
	protected final List<String> values = new ArrayList<String>();

	public OperatorUtil(Class cls) throws Exception {
		// get(null) reads a static field. A class without a public S__tableName__ makes the
		// constructor throw.
		tableName = (String) cls.getField("S__tableName__").get(null);
	}

	public abstract String genSql(List param);

	/**
	 * A column and its value: what an insert writes, a delete matches, an update sets.
	 */
	public void addParam(String column, String value) {
		columns.add(column);
		values.add(value);
	}

	/**
	 * Runs this one statement on its own.
	 */
	public boolean exe() throws Exception {
		List param = new ArrayList();
		String sql = genSql(param);
		// The insert flag comes from the SQL text, so of the builders shown it is true only for
		// AddUtil.
		return SqliteTemp.operate(param, sql, sql.startsWith("INSERT"));
	}

	/**
	 * "a = ?" for each column, joined by separator.
	 */
	protected static String placeholders(List<String> columns, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String column : columns) {
			if (sb.length() > 0)
				sb.append(separator);
			// For columns a and b with " AND " this gives "a = ? AND b = ?".
			sb.append(column).append(" = ?");
		}
		return sb.toString();
	}
}
