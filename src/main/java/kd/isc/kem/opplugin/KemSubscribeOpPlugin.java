/*
 * On submit or unsubmit, each subscription is reloaded by its key and handled by trigger type.
 * Timer-triggered subscriptions (triggertype "2") are published or withdrawn as cron events
 * through the event service. Event-triggered ones bound to an extension event (eventtype "5") are
 * attached or detached through SubOperateEventUtil. On unsubmit, the subscription's entries are
 * then deleted from the queue of its event number. A failed attach or detach sets the operation
 * result message, hides it, and cancels.
 */
package kd.isc.kem.opplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.util.SubOperateEventUtil;

/**
 * Handles submit and unsubmit for each subscription of the operation.
 */
public class KemSubscribeOpPlugin extends AbstractOperationServicePlugIn {

	private static final Log LOGGER = LogFactory.getLog(KemSubscribeOpPlugin.class);

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		if (e.getOperationKey().equals("unsubmit") || e.getOperationKey().equals("submit")) {
			DynamicObject[] datas = e.getDataEntities();//选择的订阅事件数据
			for (DynamicObject data : datas) {
			Object pk = data.getPkValue();
			// A key of 0 has no stored subscription; a key that no longer loads is skipped as
			// well.
			if(pk.equals(0L)){
				continue;
			}
			data = BusinessDataServiceHelper.loadSingleFromCache(pk, "kem_subscribe");
			if (null == data) {
				continue;
			}
			String eventNumber = null;
			if (data.getString("triggertype").equals("2")) {// 定时器触发。
				if (e.getOperationKey().equals("submit")) {
					publishCronEvent(data, true);
				} else if (e.getOperationKey().equals("unsubmit")) {
					publishCronEvent(data, false);
				}
			} else {
				DynamicObject event = data.getDynamicObject("eventid");
				eventNumber = event != null ? event.getString("number") : null;
				
				if (event != null && event.getString("eventtype").equals("5")) {// 如果是扩展事件，需要安装或卸载扩展事件订阅
					Map<DynamicObject,RuntimeException> error = null;
					if (e.getOperationKey().equals("submit")) {
						error = SubOperateEventUtil.attachEvents(new Object[]{pk});
					} else if (e.getOperationKey().equals("unsubmit")) {
						error = SubOperateEventUtil.detachEvents(new Object[]{pk});
					}
					// Only the first map value is checked, as a single key was passed. It is cast
					// to KemException to build the message.
					if(null != error && error.values().toArray()[0] != null){
						this.operationResult.setMessage(ShowStackTraceUtil.getErrorMsg((KemException) error.values().toArray()[0]));
						this.operationResult.setShowMessage(false);
						e.setCancel(true);
						return;
					}
				}
			}
			// This runs after the attach or detach step, so a failed detach returns before any
			// queue entries are deleted.
			if (e.getOperationKey().equals("unsubmit")) {
				KemQueueFactory.getQueue(eventNumber).deleteBySubId(Long.parseLong(pk.toString()));
			}
			}
		}
	}

	// 定时器方式发布或取消定时事件
	private void publishCronEvent(DynamicObject data, boolean isPub) {
		// The subscription id, number and triggerperiod cron expression are passed on; isPub true
		// publishes and false withdraws, and the fourth argument is always null here.
		Long subId = data.getLong("id");
		String subNumber = data.getString("number");
		String cronExpress = data.getString("triggerperiod");
		KemEventFactory.getEventService().publishCronEvent(subId, subNumber, cronExpress, null, isPub);
	}

}
