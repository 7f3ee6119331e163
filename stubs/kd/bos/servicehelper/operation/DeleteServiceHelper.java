// Stand-in for the host platform's delete helper, over the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryStore;

public class DeleteServiceHelper {

	public static int delete(String entity, QFilter[] filters) {
		return MemoryStore.delete(entity, filters);
	}
}
