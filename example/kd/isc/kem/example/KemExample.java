/*
 * Plays the host around the event hub's operation plug-ins. main stores an app, a group, events,
 * subscriptions, bills and queued messages, then saves, submits and unsubmits them through the
 * plug-ins, printing each outcome with the subscriptions' status and queue counts. KemOpPluginTest
 * reuses run, obj, save, bill and queued.
 */
package kd.isc.kem.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.kem.opplugin.KemEventBaseOpPlugin;
import kd.isc.kem.opplugin.KemEventOpPlugin;
import kd.isc.kem.opplugin.KemSubOpPlugin;
import kd.isc.kem.opplugin.KemSubscribeOpPlugin;

/**
 * Does the host's part: stores a sample, then runs each operation through the plug-ins as the host would.
 */
public class KemExample {

	public static void main(String[] args) {
		// The app and the group share the number kem_demo, and the event's bizapp is printed after
		// its first save.
		save(obj("bos_devportal_bizapp", "number", "kem_demo"));
		DynamicObject group = save(obj("kem_eventgroup", "number", "kem_demo"));
		// Three events in one group: type 1 enabled, type 5 enabled, and type 1 with enable 0.
		DynamicObject bizEvent = save(obj("kem_event", "number", "order_created", "eventtype", "1", "enable", "1", "group", group));
		DynamicObject extEvent = save(obj("kem_event", "number", "order_extended", "eventtype", "5", "enable", "1", "group", group));
		DynamicObject offEvent = save(obj("kem_event", "number", "order_closed", "eventtype", "1", "enable", "0", "group", group));
		DynamicObject bizSub = save(obj("kem_subscribe", "number", "SUB-1", "eventid", bizEvent, "status", "A", "triggertype", "1"));
		DynamicObject extSub = save(obj("kem_subscribe", "number", "SUB-2", "eventid", extEvent, "status", "A", "triggertype", "1"));
		DynamicObject offSub = save(obj("kem_subscribe", "number", "SUB-3", "eventid", offEvent, "status", "A", "triggertype", "1"));
		// The timer subscription has no eventid; triggertype 2 takes its schedule from the cron
		// expression in triggerperiod.
		DynamicObject cronSub = save(obj("kem_subscribe", "number", "SUB-4", "status", "A", "triggertype", "2", "triggerperiod", "0 0/5 * * * ?"));
		DynamicObject bill = save(bill("BILL-1", bizSub, extSub));
		DynamicObject offBill = save(bill("BILL-2", offSub));
		// bizSub is listed twice, so it gets two queued rows while extSub and cronSub get one each
		// and offSub none; cronSub's row has a null eventnumber because it has no event.
		for (DynamicObject sub : new DynamicObject[] { bizSub, bizSub, extSub, cronSub }) {
			DynamicObject event = sub.getDynamicObject("eventid");
			save(obj("kem_queue", "eventnumber", event == null ? null : event.getString("number"), "subid", sub.getPkValue()));
		}

		run(new KemEventBaseOpPlugin(), "save", bizEvent);
		System.out.println("  bizapp of " + bizEvent.getString("number") + ": " + bizEvent.get("bizapp"));
		run(new KemSubOpPlugin(), "submit", bill);
		// BILL-2 holds only the disabled event's subscription, the case KemOpPluginTest expects to
		// be refused.
		run(new KemSubOpPlugin(), "submit", offBill);
		show(bizSub, extSub, offSub);
		// The event is saved again by both event plug-ins while bizSub is submitted, then the bill
		// is unsubmitted.
		run(new KemEventOpPlugin(), "save", bizEvent);
		run(new KemEventBaseOpPlugin(), "save", bizEvent);
		run(new KemSubOpPlugin(), "unsubmit", bill);
		show(bizSub, extSub);
		run(new KemSubscribeOpPlugin(), "submit", cronSub);
		run(new KemSubscribeOpPlugin(), "submit", extSub);
		show(cronSub, extSub);
		run(new KemSubscribeOpPlugin(), "unsubmit", cronSub);
		run(new KemSubscribeOpPlugin(), "unsubmit", extSub);
		show(cronSub, extSub);
	}

	/** Runs an operation as the host does: the plug-in first, then, unless it cancelled, the host's own part and the save. */
	public static BeforeOperationArgs run(AbstractOperationServicePlugIn plugin, String operation, DynamicObject... entities) {
		BeforeOperationArgs args = new BeforeOperationArgs(operation, entities);
		plugin.beforeExecuteOperationTransaction(args);
		// Only kem_subscribe entities get a status, and only on operations other than save: submit
		// gives B, any other operation A. Bills are kem_opensub, so the subscriptions in their
		// rows are left to the plug-in.
		if (!args.isCancel()) {
			for (DynamicObject entity : entities) {
				if (entity.getDynamicObjectType().getName().equals("kem_subscribe") && !operation.equals("save")) {
					entity.set("status", operation.equals("submit") ? "B" : "A");
				}
			}
			// A cancelled operation stores nothing here; otherwise all entities are saved
			// together.
			SaveServiceHelper.save(entities);
		}
		System.out.println(plugin.getClass().getSimpleName() + " " + operation + ": "
				+ (args.isCancel() ? "cancelled, " + args.getCancelMessage() : "done"));
		return args;
	}

	/**
	 * Takes names and values in turns; an odd count throws ArrayIndexOutOfBoundsException when the
	 * last value is read.
	 */
	public static DynamicObject obj(String entity, Object... namesAndValues) {
		DynamicObject data = new DynamicObject(new DynamicObjectType(entity));
		for (int i = 0; i < namesAndValues.length; i += 2) {
			data.set((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return data;
	}

	public static DynamicObject save(DynamicObject data) {
		return SaveServiceHelper.save(new DynamicObject[] { data })[0];
	}

	/** A subscription bill whose openeventsubdetl rows list the subscriptions with their events. */
	public static DynamicObject bill(String number, DynamicObject... subs) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (DynamicObject sub : subs) {
			// Each row takes the subscription's eventid as it is now, null for a timer
			// subscription; setting the subscription's eventid later doesn't change the row.
			rows.add(obj("openeventsubdetl", "subid", sub, "eventid", sub.get("eventid")));
		}
		return obj("kem_opensub", "number", number, "openeventsubdetl", rows);
	}

	public static int queued(DynamicObject sub) {
		// Counts the stored kem_queue rows whose subid is the subscription's pk, so deletes done
		// by the plug-ins show as a lower count.
		return BusinessDataServiceHelper.load("kem_queue", "id", new QFilter("subid", "=", sub.getPkValue()).toArray()).length;
	}

	private static void show(DynamicObject... subs) {
		for (DynamicObject sub : subs) {
			System.out.println("  " + sub.getString("number") + ": status " + sub.getString("status") + ", queued " + queued(sub));
		}
	}
}
