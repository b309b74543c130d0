/*
 * Sits between plain values and the SQLite API. setStatement binds a list of values to a compiled
 * statement by position, and extract uses reflection to build one object from the cursor's current
 * row.
 */
package com.bralavan.mwr.databaseutils;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

public class SqlLiteUtil {

	/**
	 * Binds the values in order to ?1, ?2, ...; null binds NULL, anything else its text.
	 */
	public static void setStatement(Collection param, SQLiteStatement stat) {
		// SQLite bind indexes start at 1, so the first value goes to ?1.
		int index = 1;
		for (Object value : param) {
			if (value == null)
				stat.bindNull(index);
			else
				stat.bindString(index, value.toString());
			index++;
		}
	}

	/**
	 * A new cls whose public instance fields take the values of the cursor's columns of the same
	 * name; fields without a column stay as they are.
	 */
	public static Object extract(Class cls, Cursor cur) throws Exception {
		// newInstance needs a public constructor with no arguments.
		Object obj = cls.newInstance();
		for (Field field : cls.getFields()) {
			int index = cur.getColumnIndex(field.getName());
			// Static fields are skipped even when a column has the same name, so constants such as
			// the table name are never written.
			if (index < 0 || Modifier.isStatic(field.getModifiers()))
				continue;
			Class type = field.getType();
			// Only int, long and String fields are filled. Fields of any other type keep their
			// defaults.
			if (type == int.class)
				field.setInt(obj, cur.getInt(index));
			else if (type == long.class)
				field.setLong(obj, cur.getLong(index));
			else if (type == String.class)
				field.set(obj, cur.getString(index));
		}
		return obj;
	}
}
