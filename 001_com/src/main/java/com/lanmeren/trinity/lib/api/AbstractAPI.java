/*
 * Base for services that read rows as String-keyed maps and turn them into DTOs of type T, or turn
 * a DTO back into a column map. The DTO type is resolved once after injection from the subclass's
 * generic parameter and is reused by every DTO conversion, so those conversions need init to have
 * run first. Column-name case is handled here: row keys can be lower-cased, and DTO-to-record
 * conversions rename keys to the spelling given in a column list.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;

import jakarta.annotation.PostConstruct;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ReflectionUtils;

public abstract class AbstractAPI<T> {
	protected final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	protected ObjectMapper mapper;
	@Autowired
	private DataSource dataSource;

	protected JavaType dtoType;
	protected MapType mapType;

	@PostConstruct
	private void init() {
		// Reads T from the direct superclass declaration, so BdLibAPI extends
		// AbstractAPI<BdLibDTO> gives BdLibDTO; a class whose superclass is not a parameterized
		// type would fail this cast.
		dtoType = mapper.getTypeFactory().constructType(
				((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
		mapType = mapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class);
	}

	protected Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	protected List<Map<String, Object>> convertMapsKeyToLowerCase(List<Map<String, Object>> maps) {
		return maps.stream().map(this::convertMapKeyToLowerCase).collect(Collectors.toList());
	}

	protected Map<String, Object> convertMapKeyToLowerCase(Map<String, Object> map) {
		// Keys that differ only in case collapse to one entry, the later value winning;
		// {BdLibID=1} becomes {bdlibid=1}.
		return map.entrySet().stream().collect(LinkedHashMap::new, // keep the order
				(m, e) -> m.put(e.getKey().toLowerCase(), e.getValue()), HashMap::putAll);
	}

	protected T convertToDTO(Map<String, Object> record) {
		return mapper.convertValue(record, dtoType);
	}

	protected List<T> convertToDTOs(List<Map<String, Object>> records) {
		return records.stream().map(this::convertToDTO).collect(Collectors.toList());
	}

	protected Map<String, Object> convertToRecord(T dto, String[] columnNames) {
		ObjectMapper mapper = new ObjectMapper();
		// The DTO is first serialized into a String-to-Object map using Jackson's property names.
		Map<String, Object> record = mapper.convertValue(dto, mapType);

		List<String> cols = Arrays.asList(columnNames);

		//make sure case of column names
		return record
				.entrySet().stream().<Map.Entry<String, Object>>map(entry -> {
					// Each key is replaced by the column name that equals it ignoring case, so
					// property bdlibid with column BdLibID gives key BdLibID; keys with no
					// matching column pass through unchanged.
					String key = cols.stream()
							.filter(col -> col.equalsIgnoreCase(entry.getKey())).findAny()
							.orElse(null);
					if (key != null)
						return new AbstractMap.SimpleEntry<>(key, entry.getValue());
					return entry;
				})
				.collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()), HashMap::putAll);
	}

	protected Map<String, Object> convertToRecordReflect(T dto, String[] columnNames) {
		List<Field> fields = Arrays.asList(dto.getClass().getDeclaredFields());
		List<String> cols = Arrays.asList(columnNames);
		Map<String, Object> m = new HashMap<>();

		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(dto.getClass());

			// Walks bean properties instead of serializing; keys use the same case-insensitive
			// column match, falling back to the property name.
			for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
				try {
					final String propertyName = pd.getName();

					// ignore "class" property
					if (propertyName.equals("class"))
						continue;
					
					String key = cols.stream()
							.filter(col -> col.equalsIgnoreCase(propertyName))
							.findAny().orElse(null);
					
					//if key is still null, use propertyName
					if (key == null)
						key = propertyName;
					
					Method getter = pd.getReadMethod();

					if (getter != null) {
						m.put(key, getter.invoke(dto));
					} else {
						// Without a getter, the value comes from a field of the same name declared
						// on the DTO's own class; inherited fields are not searched.
						Field field = fields
								.stream().filter(f -> f.getName().equals(propertyName)).findAny()
								.orElse(null);

						if(field !=null) {
							ReflectionUtils.makeAccessible(field);
							m.put(key, field.get(dto));
						}
					}
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					// A failing property is logged and left out, and the remaining properties are
					// still collected.
					log.warn(e.getMessage());
				}
			}
		} catch (IntrospectionException e) {
			log.warn(e.getMessage());
		}

		return m;
	}
}
