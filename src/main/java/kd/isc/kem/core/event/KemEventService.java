package kd.isc.kem.core.event;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The event hub's event service: holds the events it has cached and the cron jobs of timer subscriptions.
 */
public class KemEventService {

	private static final Log LOGGER = LogFactory.getLog(KemEventService.class);

	private final Map<String, DynamicObject> eventCache = new HashMap<>();

	private final Map<Long, String> cronJobs = new HashMap<>();

	public synchronized void clearCache() {
		eventCache.clear();
		LOGGER.info("event cache cleared.");
	}

	// isPub true publishes the cron job of the subscription on cronExpress, false cancels it.
	public synchronized void publishCronEvent(Long subId, String subNumber, String cronExpress, Map<String, Object> param,
			boolean isPub) {
		if (isPub) {
			cronJobs.put(subId, cronExpress);
			LOGGER.info("cron job of subscription {} published on {}.", subNumber, cronExpress);
		} else {
			cronJobs.remove(subId);
			LOGGER.info("cron job of subscription {} cancelled.", subNumber);
		}
	}

	public synchronized String getCronExpress(Long subId) {
		return cronJobs.get(subId);
	}
}
