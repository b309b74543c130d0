/*
 * Builds a DELETE whose WHERE clause needs every added column to equal its value: for a and b it
 * gives "WHERE a = ? AND b = ?", with the values bound in the same order.
 */
package com.bralavan.mwr.databaseutils;

import java.util.List;

/**
 * DELETE of the rows that match every added column value; with none added, of every row.
 */
public class DeleteUtil extends OperatorUtil {

	public DeleteUtil(Class cls) throws Exception {
		super(cls);
	}

	@Override
	public String genSql(List param) {
		param.addAll(values);
		String sql = "DELETE FROM " + tableName;
		return columns.isEmpty() ? sql : sql + " WHERE " + placeholders(columns, " AND ");
	}
}
