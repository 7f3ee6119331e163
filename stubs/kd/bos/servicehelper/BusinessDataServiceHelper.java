// Stand-in for the host platform's loading helper, over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	/**
	 * Ignores the field list; the platform loads only the listed fields.
	 */
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return MemoryStore.find(entity, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return QueryServiceHelper.queryOne(entity, fields, filters);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return MemoryStore.get(entity, pk);
	}
}
