// Stand-in for the host platform's save helper, over the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {

	public static DynamicObject[] save(DynamicObject[] entities) {
		for (DynamicObject entity : entities) {
			MemoryStore.put(entity);
		}
		return entities;
	}
}
