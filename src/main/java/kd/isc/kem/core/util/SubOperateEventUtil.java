/*
 * Records which subscriptions are installed on each event, in a static map from event number to
 * subscription ids that lasts as long as the class stays loaded. attachEvents and detachEvents
 * share one loop over the subscriptions loaded by id and differ only in adding or removing.
 * getInstalled reads the map; no event type is checked here.
 */
package kd.isc.kem.core.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.exception.KemException;

/**
 * Installs and uninstalls the subscriptions of extension events (event type 5), kept by event number.
 */
public class SubOperateEventUtil {

	private static final Log LOGGER = LogFactory.getLog(SubOperateEventUtil.class);

	/**
	 * Both the map and its sets are concurrent, so installs and lookups may come from several
	 * threads.
	 */
	private static final Map<String, Set<Long>> INSTALLED = new ConcurrentHashMap<>();

	public static Map<DynamicObject, RuntimeException> attachEvents(Object[] subIds) {
		return operate(subIds, true);
	}

	public static Map<DynamicObject, RuntimeException> detachEvents(Object[] subIds) {
		return operate(subIds, false);
	}

	public static Set<Long> getInstalled(String eventNumber) {
		// A known event gives its live set, which reflects later installs; an unknown number gives
		// an immutable empty set.
		return INSTALLED.getOrDefault(eventNumber, Collections.emptySet());
	}

	// Every loaded subscription is a key; its value is null when it was installed (uninstalled).
	private static Map<DynamicObject, RuntimeException> operate(Object[] subIds, boolean attach) {
		Map<DynamicObject, RuntimeException> result = new LinkedHashMap<>();
		// An id with no stored subscription produces no entry in the result.
		for (DynamicObject sub : BusinessDataServiceHelper.load("kem_subscribe", "id,number,eventid",
				new QFilter("id", "in", subIds).toArray())) {
			DynamicObject event = sub.getDynamicObject("eventid");
			// Without an event, the subscription gets a KemException as its value and is not
			// recorded, while the rest of the loop carries on.
			if (event == null) {
				result.put(sub, new KemException(String.format(
						ResManager.loadKDString("事件订阅 %s 没有关联事件，无法安装或卸载扩展事件订阅。", "SubOperateEventUtil_0",
								"isc-kem-core"), sub.getString("number"))));
				continue;
			}
			// The set is created even when detaching, so uninstalling from an unseen event leaves
			// it with an empty set.
			Set<Long> subs = INSTALLED.computeIfAbsent(event.getString("number"), key -> ConcurrentHashMap.newKeySet());
			if (attach) {
				subs.add(sub.getLong("id"));
			} else {
				subs.remove(sub.getLong("id"));
			}
			result.put(sub, null);
			LOGGER.info("extension subscription {} {} on event {}.", sub.getString("number"),
					attach ? "installed" : "uninstalled", event.getString("number"));
		}
		return result;
	}
}
