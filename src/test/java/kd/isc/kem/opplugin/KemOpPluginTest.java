/*
 * Drives the operation plug-ins through KemExample.run on newly stored data and checks what they
 * leave: bizapp on events, subscription status, kem_queue rows, the installed map of
 * SubOperateEventUtil and cron jobs in the shared event service. The store, the installed map and
 * the event service outlive each test, so every test builds its own events and subscriptions with
 * numbers that come from one counter.
 */
package kd.isc.kem.opplugin;

import static kd.isc.kem.example.KemExample.bill;
import static kd.isc.kem.example.KemExample.obj;
import static kd.isc.kem.example.KemExample.queued;
import static kd.isc.kem.example.KemExample.run;
import static kd.isc.kem.example.KemExample.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.util.SubOperateEventUtil;

public class KemOpPluginTest {

	/**
	 * One sequence for events and subscriptions alike: a first event is evt1 and its subscription
	 * sub2.
	 */
	private static int serial;

	/**
	 * Stores a new group on every call, so several groups may share a number such as grp.
	 */
	private static DynamicObject event(String type, String enable, String groupNumber) {
		DynamicObject group = save(obj("kem_eventgroup", "number", groupNumber));
		return save(obj("kem_event", "number", "evt" + ++serial, "eventtype", type, "enable", enable, "group", group));
	}

	/**
	 * Also stores one queued message for the subscription, with a null eventnumber when there is
	 * no event; triggerperiod is set even for triggertype 1.
	 */
	private static DynamicObject sub(DynamicObject event, String triggerType) {
		DynamicObject sub = save(obj("kem_subscribe", "number", "sub" + ++serial, "eventid", event, "status", "A",
				"triggertype", triggerType, "triggerperiod", "0 0 * * * ?"));
		save(obj("kem_queue", "eventnumber", event == null ? null : event.getString("number"), "subid", sub.getPkValue()));
		return sub;
	}

	private static boolean installed(DynamicObject sub) {
		// Needs a subscription with an event; a null eventid throws NullPointerException.
		return SubOperateEventUtil.getInstalled(sub.getDynamicObject("eventid").getString("number")).contains(sub.getLong("id"));
	}

	@Test
	public void eventSaveFillsBizappFromAnAppWithTheGroupNumber() {
		// Only grp_with_app has an app of the same number, so orphan's bizapp is expected to stay
		// null.
		DynamicObject app = save(obj("bos_devportal_bizapp", "number", "grp_with_app"));
		DynamicObject event = event("1", "1", "grp_with_app");
		DynamicObject orphan = event("1", "1", "grp_without_app");
		run(new KemEventBaseOpPlugin(), "save", event);
		run(new KemEventBaseOpPlugin(), "save", orphan);
		assertEquals(app.getPkValue(), event.get("bizapp"));
		assertNull(orphan.get("bizapp"));
	}

	@Test
	public void eventSaveIsCancelledOnlyWhileASubscriptionIsSubmitted() {
		// Both event plug-ins face the same checks, each with a new event and bill.
		for (AbstractOperationServicePlugIn plugin : new AbstractOperationServicePlugIn[] { new KemEventOpPlugin(),
				new KemEventBaseOpPlugin() }) {
			DynamicObject event = event("1", "1", "grp");
			DynamicObject bill = save(bill("bill", sub(event, "1")));
			run(new KemSubOpPlugin(), "submit", bill);
			BeforeOperationArgs args = run(plugin, "save", event);
			assertTrue(args.isCancel());
			assertEquals("事件已经被订阅，请撤销订阅后再修改。", args.getCancelMessage());
			run(new KemSubOpPlugin(), "unsubmit", bill);
			assertFalse(run(plugin, "save", event).isCancel());
			// An event that was never saved has no number and no subscriptions, and its save must
			// go through.
			assertFalse(run(plugin, "save", obj("kem_event", "eventtype", "1")).isCancel());
		}
	}

	@Test
	public void billSubmitSetsItsSubscriptionsToBAndInstallsExtensions() {
		DynamicObject sub = sub(event("1", "1", "grp"), "1");
		DynamicObject extSub = sub(event("5", "1", "grp"), "1");
		assertFalse(run(new KemSubOpPlugin(), "submit", save(bill("bill", sub, extSub))).isCancel());
		// run sets no status on the bill, which is kem_opensub, so B here comes from the plug-in.
		assertEquals("B", sub.getString("status"));
		assertEquals("B", extSub.getString("status"));
		assertTrue(installed(extSub));
	}

	@Test
	public void billUnsubmitSetsAAndDeletesQueuedMessages() {
		DynamicObject sub = sub(event("1", "1", "grp"), "1");
		DynamicObject extSub = sub(event("5", "1", "grp"), "1");
		DynamicObject bill = save(bill("bill", sub, extSub));
		run(new KemSubOpPlugin(), "submit", bill);
		assertFalse(run(new KemSubOpPlugin(), "unsubmit", bill).isCancel());
		assertEquals("A", sub.getString("status"));
		// A sum of 0 means the rows of both subscriptions were deleted.
		assertEquals(0, queued(sub) + queued(extSub));
		assertFalse(installed(extSub));
	}

	@Test
	public void billSubmitIsRefusedWithItsMessage() {
		DynamicObject sub = sub(event("1", "1", "grp"), "1");
		DynamicObject first = sub(event("1", "1", "grp"), "1");
		DynamicObject disabled = event("1", "0", "grp");
		// Two bills in one operation; the second holds a disabled event's subscription. The whole
		// operation is cancelled, so even the first bill's subscription stays A, and the message
		// names bill off and the disabled event's number.
		BeforeOperationArgs args = run(new KemSubOpPlugin(), "submit", save(bill("on", first)),
				save(bill("off", sub, sub(disabled, "1"))));
		assertEquals("发布失败。订阅批号：off 的事件" + disabled.getString("number") + "为禁用状态，请先启用事件再发布订阅。",
				args.getCancelMessage());
		assertEquals("A", sub.getString("status"));
		assertEquals("A", first.getString("status"));

		// A bill without rows is refused with this message.
		assertEquals("事件订阅数据不存在。", run(new KemSubOpPlugin(), "submit", save(bill("empty"))).getCancelMessage());

		DynamicObject orphan = sub(event("5", "1", "grp"), "1");
		DynamicObject bill = save(bill("orphan", orphan));
		// The bill's row keeps the event, but the subscription itself loses it, so the message
		// expected is the one SubOperateEventUtil builds for a subscription without an event.
		orphan.set("eventid", null);
		args = run(new KemSubOpPlugin(), "submit", bill);
		assertTrue(args.isCancel());
		assertEquals("事件订阅 " + orphan.getString("number") + " 没有关联事件，无法安装或卸载扩展事件订阅。", args.getCancelMessage());
		assertEquals("A", orphan.getString("status"));
	}

	@Test
	public void timerSubscriptionPublishesAndCancelsItsCronJob() {
		// A timer subscription without an event, whose queued row has a null eventnumber.
		DynamicObject sub = sub(null, "2");
		run(new KemSubscribeOpPlugin(), "submit", sub);
		assertEquals("0 0 * * * ?", KemEventFactory.getEventService().getCronExpress(sub.getLong("id")));
		run(new KemSubscribeOpPlugin(), "unsubmit", sub);
		assertNull(KemEventFactory.getEventService().getCronExpress(sub.getLong("id")));
		assertEquals(0, queued(sub));
	}

	@Test
	public void extensionSubscriptionIsInstalledAndUninstalled() {
		DynamicObject sub = sub(event("5", "1", "grp"), "1");
		DynamicObject other = sub(event("5", "1", "grp"), "1");
		// Both subscriptions go through one operation, in one call of the plug-in.
		run(new KemSubscribeOpPlugin(), "submit", sub, other);
		assertTrue(installed(sub) && installed(other));
		run(new KemSubscribeOpPlugin(), "unsubmit", sub, other);
		assertFalse(installed(sub) || installed(other));
		assertEquals(0, queued(sub) + queued(other));
	}
}
