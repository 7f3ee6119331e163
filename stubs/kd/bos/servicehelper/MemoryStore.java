// Stand-in for the host platform's database: entities kept in memory by entity name and id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

	private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

	private static long lastId = 100000L;

	public static synchronized DynamicObject[] find(String entity, QFilter[] filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject row : table(entity).values()) {
			if (Arrays.stream(filters).allMatch(filter -> filter.matches(row))) {
				found.add(row);
			}
		}
		return found.toArray(new DynamicObject[0]);
	}

	public static synchronized DynamicObject get(String entity, Object pk) {
		return table(entity).get(((Number) pk).longValue());
	}

	/** Stores the entity under its type's name, giving it a new id while its pk is 0. */
	public static synchronized void put(DynamicObject entity) {
		if (entity.getPkValue().equals(0L)) {
			entity.set("id", ++lastId);
		}
		table(entity.getDynamicObjectType().getName()).put(entity.getLong("id"), entity);
	}

	public static synchronized int delete(String entity, QFilter[] filters) {
		DynamicObject[] found = find(entity, filters);
		for (DynamicObject row : found) {
			table(entity).remove(row.getLong("id"));
		}
		return found.length;
	}

	private static Map<Long, DynamicObject> table(String entity) {
		return TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
	}
}
