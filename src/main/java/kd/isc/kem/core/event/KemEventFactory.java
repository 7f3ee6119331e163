/*
 * Hands out one shared KemEventService, created when the class loads.
 */
package kd.isc.kem.core.event;

public class KemEventFactory {

	private static final KemEventService EVENT_SERVICE = new KemEventService();

	public static KemEventService getEventService() {
		return EVENT_SERVICE;
	}
}
