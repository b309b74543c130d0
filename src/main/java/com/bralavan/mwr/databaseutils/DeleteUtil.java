package com.bralavan.mwr.databaseutils;

import java.util.ArrayList;
import java.util.List;

/**
 * DELETE of the rows that match every added column value; with none added, of every row.
 */
public class DeleteUtil extends OperatorUtil {

	private final List<String> columns = new ArrayList<String>();
	private final List<String> values = new ArrayList<String>();

	public DeleteUtil(Class cls) throws Exception {
		super(cls);
	}

	public void addParam(String column, String value) {
		columns.add(column);
		values.add(value);
	}

	@Override
	public String genSql(List param) {
		param.addAll(values);
		String sql = "DELETE FROM " + tableName;
		return columns.isEmpty() ? sql : sql + " WHERE " + placeholders(columns, " AND ");
	}
}
