/*
 * Builds an UPDATE from two pairs of parallel lists. addUpdateParam feeds the SET part through
 * addParam, and addWhereParam feeds the WHERE part.
 */
package com.bralavan.mwr.databaseutils;

import java.util.ArrayList;
import java.util.List;

/**
 * UPDATE of the added columns, on the rows that match every where value; with no where value,
 * on every row.
 */
public class UpdateUtil extends OperatorUtil {

	private final List<String> whereColumns = new ArrayList<String>();
	private final List<String> whereValues = new ArrayList<String>();

	public UpdateUtil(Class cls) throws Exception {
		super(cls);
	}

	public void addUpdateParam(String column, String value) {
		addParam(column, value);
	}

	public void addWhereParam(String column, String value) {
		whereColumns.add(column);
		whereValues.add(value);
	}

	@Override
	public String genSql(List param) {
		// The SET values go in before the where values because their placeholders come first in
		// the SQL. For example, setting name where id matches gives "UPDATE t SET name = ? WHERE
		// id = ?" with param [name value, id value].
		param.addAll(values);
		param.addAll(whereValues);
		String sql = "UPDATE " + tableName + " SET " + placeholders(columns, ", ");
		return whereColumns.isEmpty() ? sql : sql + " WHERE " + placeholders(whereColumns, " AND ");
	}
}
