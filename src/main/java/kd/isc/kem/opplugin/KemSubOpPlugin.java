/*
 * Handles submit and unsubmit of subscription bills. Each bill's openeventsubdetl rows pair an
 * event with a kem_subscribe record. Submit first reloads every bill and cancels if any row's
 * event is disabled. Then, for each bill, it attaches extension events (eventtype "5") through
 * SubOperateEventUtil, sets the linked subscriptions to status 'B' and saves them. Unsubmit
 * detaches extension events, sets status 'A', saves, and deletes each subscription's entries from
 * its event's queue. A bill normally ends with the event service cache being cleared, unless an
 * early return stops the loop first.
 */
package kd.isc.kem.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.util.SubOperateEventUtil;

public class KemSubOpPlugin extends AbstractOperationServicePlugIn {
	public static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
	private static final String FORM_KEM_SUBSCRIBE = "kem_subscribe";
	private static final String ISC_KEM_OPPLUGIN = "isc-kem-opplugin";
	private static final Log LOGGER = LogFactory.getLog(KemSubOpPlugin.class);
	public KemSubOpPlugin() {
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] datas = e.getDataEntities();
		// An empty batch needs no checking and returns at once.
		if(datas.length <= 0){
			return;
		}
		if(e.getOperationKey().equals("submit")) {
			// Every bill is checked for disabled events before any subscription is attached or changed.
			DynamicObject[] bills = new DynamicObject[datas.length];
			for(int i = 0; i < datas.length; i++) {
				DynamicObject data = datas[i];
				data = bills[i] = BusinessDataServiceHelper.loadSingleFromCache(data.getDynamicObjectType().getName(), "openeventsubdetl.subid,eventid", 
						new QFilter("id", "=", data.getPkValue()).toArray());
				DynamicObjectCollection rows = data.getDynamicObjectCollection("openeventsubdetl");//选择的订阅事件数据
				for(DynamicObject row:rows){
					// Any row whose event has enable "0" cancels the entire submit before any bill
					// is changed. The message is built from three localized parts around the bill
					// number and the event number.
					if(row.getDynamicObject("eventid").getString("enable").equals("0")){
						StringBuilder str = new StringBuilder();
						str.append(ResManager.loadKDString("发布失败。", "KemSubOpPlugin_0", ISC_KEM_OPPLUGIN));
						String evt = String.format(
								ResManager.loadKDString("订阅批号：%s 的事件", "KemSubOpPlugin_1", ISC_KEM_OPPLUGIN),
								data.getString("number"));
						str.append(evt);
						str.append(row.getDynamicObject("eventid").getString("number"));
						str.append(ResManager.loadKDString("为禁用状态，请先启用事件再发布订阅。", "KemSubOpPlugin_2", ISC_KEM_OPPLUGIN));
						e.setCancelMessage(str.toString());
						e.setCancel(true);
						return;
					}
				}
			}
			for(DynamicObject data : bills) {
				DynamicObjectCollection rows = data.getDynamicObjectCollection("openeventsubdetl");
				List<Long> subIds = new ArrayList<>();//单据上所有事件的订阅数据id
				List<Long> attachEventsSubIds = new ArrayList<>();//单据上所有扩展事件的订阅数据id
				for(DynamicObject evtSub : rows){
					String eventtype = evtSub.getDynamicObject("eventid").getString("eventtype");
					// subid may hold a bare Long or a referenced object, so both forms are read;
					// null and 0 mean no subscription and are skipped. Rows with eventtype "5" go
					// into both lists, other rows only into subIds. For example, subid 11 with
					// type "5" and subid 12 with type "1" give subIds [11, 12] and
					// attachEventsSubIds [11].
					if(null != evtSub.get("subid") && !evtSub.get("subid").equals(0L)){//事件订阅数据id
						if(evtSub.get("subid") instanceof Long){
							if (eventtype.equals("5")) {
								attachEventsSubIds.add(evtSub.getLong("subid"));
							}
							subIds.add(evtSub.getLong("subid"));
						}else {
							if (eventtype.equals("5")) {
								attachEventsSubIds.add(evtSub.getDynamicObject("subid").getLong("id"));
							}
							subIds.add(evtSub.getDynamicObject("subid").getLong("id")); 
						}
					}
				}
				Map<DynamicObject,RuntimeException> error = null;
				if(subIds.size() > 0) {
					Long[] ids = subIds.toArray(new Long[subIds.size()]);
					Long[] attachIds = attachEventsSubIds.toArray(new Long[attachEventsSubIds.size()]);
					// Extension events are attached before any status change. A non-null error
					// cancels with that error's message.
					error = SubOperateEventUtil.attachEvents(attachIds);
					// The first non-null error in the returned map cancels the operation with that
					// error's message and stops all further bills.
					for (RuntimeException att : error.values()) {
						if(null != att){
							e.setCancelMessage(ShowStackTraceUtil.getErrorMsg(att));
							e.setCancel(true);
							return;
						}
					}
					// If none of the ids load, the method returns without cancelling, which skips
					// the cache clear and any bills that follow.
					DynamicObject[] subs = BusinessDataServiceHelper.load(FORM_KEM_SUBSCRIBE, "id,status", 
							new QFilter("id", "in", ids).toArray());
					if(null == subs || subs.length <= 0){//查询事件订阅为空
						return;
					}
					for(DynamicObject sub : subs) {
						sub.set("status", 'B');
					}
					// A null or empty result from save counts as failure and cancels with "fail",
					// but the loop still moves on to the next bill.
					Object[] success = SaveServiceHelper.save(subs);
					if(null == success || success.length <= 0){
						LOGGER.info("submit.kem_subscribe{}.",success,error);
						e.setCancelMessage("fail");
						e.setCancel(true);
					}
				}else {
					// A bill with no subscription ids is cancelled here, but the loop still
					// reaches the cache clear and the next bill.
					e.setCancelMessage(ResManager.loadKDString("事件订阅数据不存在。", "KemOpenSubBasePlugin_6", ISC_KEM_FORMPLUGIN));
					e.setCancel(true);
				}
				
				// The clear runs once per bill, after its subscriptions are saved or the bill is
				// cancelled.
				KemEventFactory.getEventService().clearCache();  //清除事件缓存
			}
		}else if(e.getOperationKey().equals("unsubmit")) {
			// Unsubmit reloads each bill the same way but has no disabled-event check. Ids are
			// gathered as in submit, with eventtype "5" rows also going to detachEventsSubIds.
			for(DynamicObject data : datas) {
				data = BusinessDataServiceHelper.loadSingleFromCache(data.getDynamicObjectType().getName(), "openeventsubdetl.subid,eventid", 
						new QFilter("id", "=", data.getPkValue()).toArray());
				DynamicObjectCollection evtSubs = data.getDynamicObjectCollection("openeventsubdetl");//选择的订阅事件数据
				List<Long> subIds = new ArrayList<>();//单据上所有事件的订阅数据id
				List<Long> detachEventsSubIds = new ArrayList<>();//单据上所有扩展事件的订阅数据id
				for(DynamicObject evtSub : evtSubs) {
					String eventtype = evtSub.getDynamicObject("eventid").getString("eventtype");
					if(null != evtSub.get("subid") && !evtSub.get("subid").equals(0L)) {//事件订阅数据id
						if(evtSub.get("subid") instanceof Long) {
							if (eventtype.equals("5")) {
								detachEventsSubIds.add(evtSub.getLong("subid"));
							}
							subIds.add(evtSub.getLong("subid"));
						}else {
							if (eventtype.equals("5")) {
								detachEventsSubIds.add(evtSub.getDynamicObject("subid").getLong("id"));
							}
							subIds.add(evtSub.getDynamicObject("subid").getLong("id"));
						}
					}
				}
				Map<DynamicObject,RuntimeException> error = null;
				if(subIds.size() > 0) {
					Long[] ids = subIds.toArray(new Long[subIds.size()]);
					Long[] detachIds = detachEventsSubIds.toArray(new Long[detachEventsSubIds.size()]);
					error = SubOperateEventUtil.detachEvents(detachIds);
					for (RuntimeException att : error.values()) {
						if(null != att){
							e.setCancelMessage(ShowStackTraceUtil.getErrorMsg(att));
							e.setCancel(true);
							return;
						}
					}
					// eventid is loaded as well, because the queue deletion below needs each
					// subscription's event number.
					DynamicObject[] subs = BusinessDataServiceHelper.load(FORM_KEM_SUBSCRIBE, "id,status,eventid", 
							new QFilter("id", "in", ids).toArray());
					if(null == subs || subs.length <= 0) {//查询事件订阅为空
						return;
					}
					for(DynamicObject sub : subs) {
						sub.set("status", 'A');
					}
					Object[] success = SaveServiceHelper.save(subs);
					// Unlike submit, a failed save returns at once, so no queue entries are
					// deleted and the cache is not cleared.
					if(null == success || success.length <= 0) {
						LOGGER.info("unsubmit.kem_subscribe{}.",error);
						e.setCancelMessage("fail");
						e.setCancel(true);
						return;
					}
					for(DynamicObject sub : subs) {
						// Queued entries are deleted only once the withdrawn subscriptions are saved.
						KemQueueFactory.getQueue(sub.getDynamicObject("eventid").getString("number")).deleteBySubId(sub.getLong("id")); // 删除队列
					}
				}
				// Bills with no subscription ids come straight here without cancelling.
				KemEventFactory.getEventService().clearCache();
			}
		}
	}
}
