/*
 * Renders a cursor as tab-separated text: a header row of column names, then one line per row, or
 * "(dataset is empty)" when there are no rows. The cursor is moved and is left after the last row.
 */
package ua.norlero.util;

import android.database.Cursor;

public class DB {

	public static String dumpCursor(Cursor cursor) {
		StringBuilder sbuf = new StringBuilder();
		int colCnt = cursor.getColumnCount();
		// Заголовок колонок
		for (int i = 0; i < colCnt; i++) {
			sbuf.append(cursor.getColumnName(i));
			if (i < colCnt - 1) sbuf.append("\t");
		}
		sbuf.append("\n");
		// Строки данных
		if (cursor.moveToFirst()) {
		    while (!cursor.isAfterLast()) {
				for (int i = 0; i < colCnt; i++) {
					sbuf.append(getColValue(cursor,i));
					if (i < colCnt - 1) sbuf.append("\t");
				}
				sbuf.append("\n");
		        cursor.moveToNext();
		    }
		} else {
			sbuf.append("(dataset is empty)");
		}
	    
		
		return sbuf.toString();
	}

	private static String getColValue(Cursor cursor, int colIndex) {
		String result;
		if (cursor.isNull(colIndex)) {
			result = "(null)";
		} else {
			// This text stays if getString throws for the column.
			result = "(error)";
			try {
				result = cursor.getString(colIndex);
			} catch (Exception e) {
				// ignore all errors
			}
		}
		return result;
	}
	
}
