package com.jalnolio.b.manager.db;

import java.util.Map;

/**
 * A table's schema: its name and its columns with their SQL types.
 */
public abstract class DatabaseColumn {

	public abstract String getTableName();

	protected abstract Map<String, String> getTableMap();

	/**
	 * Columns follow the map's iteration order. An empty map gives "CREATE TABLE name ()".
	 */
	public String getTableCreator() {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(getTableName()).append(" (");
		String separator = "";
		for (Map.Entry<String, String> column : getTableMap().entrySet()) {
			sql.append(separator).append(column.getKey()).append(' ').append(column.getValue());
			separator = ", ";
		}
		return sql.append(")").toString();
	}
}
