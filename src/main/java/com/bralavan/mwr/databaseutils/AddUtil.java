/*
 * Builds one parameterised INSERT: for columns a and b it returns "INSERT INTO t (a, b) VALUES (?,
 * ?)" and appends the values to param in that same order, so each value lands on its own "?".
 */
package com.bralavan.mwr.databaseutils;

import java.util.List;

/**
 * INSERT of one row, the columns in the order they were added.
 */
public class AddUtil extends OperatorUtil {

	public AddUtil(Class cls) throws Exception {
		super(cls);
	}

	@Override
	public String genSql(List param) {
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String column : columns) {
			names.append(names.length() > 0 ? ", " : "").append(column);
			marks.append(marks.length() > 0 ? ", ?" : "?");
		}
		param.addAll(values);
		return "INSERT INTO " + tableName + " (" + names + ") VALUES (" + marks + ")";
	}
}
