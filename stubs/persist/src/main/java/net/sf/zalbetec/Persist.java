/*
 * Stand-in for the Persist library (net.sf.zalbetec), which no registry serves: written from its
 * callers in com.lanmeren.dis.license, dp and metadata.
 */
package net.sf.zalbetec;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small object-relational mapper on one connection: a bean class maps to the table of its simple
 * name, its properties to the columns of the same name (case ignored), and the table's primary
 * key keys update and readByPrimaryKey. A query for a class with no properties that map (String,
 * Integer, ...) answers its first column.
 */
public class Persist {

	private final Connection connection;

	public Persist(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public int executeUpdate(String sql, Object... parameters) {
		try (PreparedStatement ps = prepare(sql, parameters)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new PersistException(e);
		}
	}

	public <T> T read(Class<T> type, String sql, Object... parameters) {
		List<T> list = readList(type, sql, parameters);
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> readList(Class<T> type, String sql, Object... parameters) {
		try (PreparedStatement ps = prepare(sql, parameters); ResultSet rs = ps.executeQuery()) {
			List<T> list = new ArrayList<T>();
			ResultSetMetaData md = rs.getMetaData();
			Map<String, PropertyDescriptor> props = properties(type);
			while (rs.next()) {
				if (props.isEmpty()) {
					list.add(type.cast(convert(rs.getObject(1), type)));
					continue;
				}
				T bean = type.getDeclaredConstructor().newInstance();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					PropertyDescriptor pd = props.get(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
					if (pd != null && pd.getWriteMethod() != null) {
						pd.getWriteMethod().invoke(bean, convert(rs.getObject(i), pd.getPropertyType()));
					}
				}
				list.add(bean);
			}
			return list;
		} catch (SQLException | ReflectiveOperationException e) {
			throw new PersistException(e);
		}
	}

	public <T> T readByPrimaryKey(Class<T> type, Object... keys) {
		String table = table(type);
		List<String> pk = primaryKey(table);
		StringBuilder sql = new StringBuilder("SELECT * FROM " + table + " WHERE ");
		for (int i = 0; i < pk.size(); i++) {
			sql.append(i > 0 ? " AND " : "").append(pk.get(i)).append(" = ?");
		}
		return read(type, sql.toString(), keys);
	}

	public int insert(Object bean) {
		Map<String, Object> values = values(bean);
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String c : values.keySet()) {
			cols.append(cols.length() > 0 ? ", " : "").append(c);
			marks.append(marks.length() > 0 ? ", ?" : "?");
		}
		return executeUpdate("INSERT INTO " + table(bean.getClass()) + " (" + cols + ") VALUES (" + marks + ")",
				values.values().toArray());
	}

	public int update(Object bean) {
		String table = table(bean.getClass());
		List<String> pk = primaryKey(table);
		if (pk.isEmpty()) {
			throw new PersistException("Table " + table + " has no primary key");
		}
		Map<String, Object> values = values(bean);
		StringBuilder set = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (!pk.contains(e.getKey())) {
				set.append(set.length() > 0 ? ", " : "").append(e.getKey()).append(" = ?");
				params.add(e.getValue());
			}
		}
		StringBuilder where = new StringBuilder();
		for (String k : pk) {
			where.append(where.length() > 0 ? " AND " : "").append(k).append(" = ?");
			params.add(values.get(k));
		}
		return executeUpdate("UPDATE " + table + " SET " + set + " WHERE " + where, params.toArray());
	}

	private PreparedStatement prepare(String sql, Object... parameters) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; parameters != null && i < parameters.length; i++) {
			ps.setObject(i + 1, parameters[i]);
		}
		return ps;
	}

	private static String table(Class<?> type) {
		return type.getSimpleName().toLowerCase(Locale.ROOT);
	}

	/** The bean's values of the table's columns, by lower-case column name. */
	private Map<String, Object> values(Object bean) {
		String table = table(bean.getClass());
		Map<String, PropertyDescriptor> props = properties(bean.getClass());
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		try (ResultSet rs = connection.getMetaData().getColumns(null, null, table, null)) {
			while (rs.next()) {
				String col = rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT);
				PropertyDescriptor pd = props.get(col);
				if (pd != null && pd.getReadMethod() != null) {
					values.put(col, pd.getReadMethod().invoke(bean));
				}
			}
		} catch (SQLException | ReflectiveOperationException e) {
			throw new PersistException(e);
		}
		if (values.isEmpty()) {
			throw new PersistException("No column of table " + table + " maps to " + bean.getClass().getName());
		}
		return values;
	}

	private List<String> primaryKey(String table) {
		List<String> pk = new ArrayList<String>();
		try {
			DatabaseMetaData md = connection.getMetaData();
			try (ResultSet rs = md.getPrimaryKeys(null, null, table)) {
				while (rs.next()) {
					pk.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
				}
			}
		} catch (SQLException e) {
			throw new PersistException(e);
		}
		return pk;
	}

	private static Map<String, PropertyDescriptor> properties(Class<?> type) {
		Map<String, PropertyDescriptor> map = new LinkedHashMap<String, PropertyDescriptor>();
		if (type.getName().startsWith("java.")) {
			return map;
		}
		try {
			BeanInfo info = Introspector.getBeanInfo(type, Object.class);
			for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
				map.put(pd.getName().toLowerCase(Locale.ROOT), pd);
			}
		} catch (IntrospectionException e) {
			throw new PersistException(e);
		}
		return map;
	}

	private static Object convert(Object value, Class<?> to) {
		if (value == null || to.isInstance(value)) {
			return value;
		}
		if (to == String.class) {
			return value.toString();
		}
		if ((to == int.class || to == Integer.class) && value instanceof Number) {
			return ((Number) value).intValue();
		}
		if ((to == long.class || to == Long.class) && value instanceof Number) {
			return ((Number) value).longValue();
		}
		if ((to == double.class || to == Double.class) && value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		return value;
	}
}
