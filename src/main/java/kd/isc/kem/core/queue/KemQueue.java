package kd.isc.kem.core.queue;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The pending messages of one event: the kem_queue rows with its number, or with none for timer subscriptions.
 */
public class KemQueue {

	private static final Log LOGGER = LogFactory.getLog(KemQueue.class);

	private final String eventNumber;

	KemQueue(String eventNumber) {
		this.eventNumber = eventNumber;
	}

	public void deleteBySubId(long subId) {
		QFilter filter = new QFilter("eventnumber", "=", eventNumber).and(new QFilter("subid", "=", subId));
		int count = DeleteServiceHelper.delete("kem_queue", filter.toArray());
		LOGGER.info("{} queued messages of subscription {} deleted from event {}.", count, subId, eventNumber);
	}
}
