// Stand-in for the host platform's query helper, over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	/**
	 * Ignores the field list; the platform returns only the queried fields.
	 */
	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		DynamicObject[] found = MemoryStore.find(entity, filters);
		return found.length == 0 ? null : found[0];
	}

	public static boolean exists(String entity, Object pk) {
		return MemoryStore.get(entity, pk) != null;
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return MemoryStore.find(entity, filters).length > 0;
	}
}
