/*
 * Builds a new KemQueue for the given event number on every call.
 */
package kd.isc.kem.core.queue;

public class KemQueueFactory {

	public static KemQueue getQueue(String eventNumber) {
		return new KemQueue(eventNumber);
	}
}
