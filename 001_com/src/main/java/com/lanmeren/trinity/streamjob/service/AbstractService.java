/*
 * Generic base for DTO services that converts between JDBC-style row maps and a DTO type T using
 * Jackson. The constructor resolves T from the subclass's generic declaration, so each subclass
 * gets a mapper bound to its own DTO. Reads go row map to convertToDTO(s), optionally turning
 * Timestamp values into formatted strings first; writes go DTO to convertToRecord(s), which
 * renames keys to the casing of the table's column list. Date formatting goes through a per-thread
 * SimpleDateFormat, and getDBTime reads the current time from the database on the caller's
 * connection.
 */
package com.lanmeren.trinity.streamjob.service;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.type.MapType;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractService<T> {

	private ObjectMapper mapper;
	private JavaType dtoType;
	private MapType mapType;
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance, shared by
	 * checkTimestamp and convertToRecord.
	 */
	private final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal
			.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	/**
	 * The concrete class must extend AbstractService directly with a concrete type argument, as
	 * the services below do; a raw subclass makes getGenericSuperclass return a plain Class and
	 * the ParameterizedType cast fails.
	 */
	public AbstractService() {
		mapper = new ObjectMapper();
		dtoType = mapper.getTypeFactory()
				.constructType(((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
		mapType = mapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class);
	}

	protected List<Map<String, Object>> convertMapsKeyToLowerCase(List<Map<String, Object>> maps) {
		return maps.stream()
				.map(this::convertMapKeyToLowerCase).collect(Collectors.toList());
	}

	/**
	 * LinkedHashMap keeps column order; keys differing only by case collapse, the later entry
	 * winning. The HashMap::putAll combiner is used only by parallel streams.
	 */
	protected Map<String, Object> convertMapKeyToLowerCase(Map<String, Object> map) {
		return map.entrySet().stream()
				.collect(LinkedHashMap::new, (m, e) -> m.put(e.getKey().toLowerCase(), e.getValue()), HashMap::putAll);
	}

	protected T convertToDTO(Map<String, Object> record) {
		return convertToDTO(record, false);
	}

	@SuppressWarnings("unchecked")
	protected T convertToDTO(Map<String, Object> record, boolean timeFlag) {
		return (T) mapper.convertValue(timeFlag ? checkTimestamp(record) : record, dtoType);
	}

	protected List<T> convertToDTOs(List<Map<String, Object>> records) {
		return convertToDTOs(records, false);
	}

	protected List<T> convertToDTOs(List<Map<String, Object>> records, boolean timeFlag) {
		return records.stream()
				.map(r -> convertToDTO(r, timeFlag)).collect(Collectors.toList());
	}

	/**
	 * A fresh mapper writes dates as "yyyy-MM-dd HH:mm:ss" strings instead of epoch numbers. Each
	 * key is then renamed to the column whose name matches ignoring case, e.g. property
	 * "actionuid" with column "ACTIONUID" becomes key "ACTIONUID". Properties with no matching
	 * column keep their own name, and the result is an unordered HashMap.
	 */
	protected Map<String, Object> convertToRecord(T dto, String[] columnNames) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		mapper.setDateFormat(dateFormat.get());
		Map<String, Object> record = mapper.convertValue(dto, mapType);
		List<String> cols = Arrays.asList(columnNames);
		return record.entrySet().stream()
				.map(entry -> {
					String key = cols.stream()
							.filter(col -> col.equalsIgnoreCase(entry.getKey()))
							.findAny().orElse(null);
					if (key != null) {
						return new AbstractMap.SimpleEntry<String, Object>(key, entry.getValue());
					} else {
						return entry;
					}
				})
				.collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll);
	}

	protected List<Map<String, Object>> convertToRecords(List<T> dtoList, String[] columnNames) {
		return dtoList.stream()
				.map(dto -> convertToRecord(dto, columnNames))
				.collect(Collectors.toList());
	}

	/**
	 * Records that come out equal as maps collapse into one element of the returned set.
	 */
	protected Set<Map<String, Object>> convertToRecords(Set<T> dtoSet, String[] columnNames) {
		return dtoSet.stream()
				.map(dto -> convertToRecord(dto, columnNames))
				.collect(Collectors.toSet());
	}

	// Another way using reflection, instead of ObjectMapper
	protected Map<String, Object> convertToRecordReflect(T dto, String[] columnNames) {
		Field[] fields = dto.getClass().getDeclaredFields();
		List<Field> fieldList = Arrays.asList(fields);
		List<String> cols = Arrays.asList(columnNames);
		Map<String, Object> m = new HashMap<String, Object>();
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(dto.getClass());
			for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
				try {
					String propertyName = pd.getName();
					if (propertyName.equals("class")) {
						continue;
					}
					String key = cols.stream()
							.filter(col -> col.equalsIgnoreCase(propertyName))
							.findAny().orElse(null);
					if (key == null) {
						key = propertyName;
					}
					Method getter = pd.getReadMethod();
					if (getter != null) {
						m.put(key, getter.invoke(dto));
					} else {
						Field field = fieldList.stream()
								.filter(f -> f.getName().equals(propertyName))
								.findAny().orElse(null);
						if (field != null) {
							AccessibleObject.setAccessible(new AccessibleObject[] { field }, true);
							m.put(key, field.get(dto));
						}
					}
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					System.out.println(e.getMessage());
				}
			}
		} catch (IntrospectionException e) {
			System.out.println(e.getMessage());
		}
		return m;
	}

	/**
	 * Returns the first column of the first row of "SELECT now()", or null if no row comes back.
	 * Closing the statement also closes its ResultSet, while the connection stays open for the
	 * caller.
	 */
	public Timestamp getDBTime(Connection con) throws SQLException {
		Timestamp now = null;
		Statement s = null;
		ResultSet r = null;
		try {
			s = con.createStatement();
			r = s.executeQuery("SELECT now()");
			if (r.next()) {
				now = r.getTimestamp(1);
			}
			return now;
		} catch (SQLException e) {
			throw e;
		} finally {
			if (s != null) {
				s.close();
			}
		}
	}

	/**
	 * Only values whose class is exactly Timestamp are formatted, so subclasses pass through
	 * unchanged. Replacing the value of an existing key alters the caller's map.
	 */
	private Map<String, Object> checkTimestamp(Map<String, Object> record) {
		for (Map.Entry<String, Object> prop : record.entrySet()) {
			if (prop.getValue() != null && prop.getValue().getClass() == Timestamp.class) {
				record.put(prop.getKey(), dateFormat.get().format(prop.getValue()));
			}
		}
		return record;
	}
}
