/*
 * Before a save runs, the operation is cancelled with a localized message when any entity with a
 * non-zero key already has a subscription in status "B" in kem_subscribe.
 */
package kd.isc.kem.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class KemEventOpPlugin extends AbstractOperationServicePlugIn {

	public KemEventOpPlugin() {
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		if (e.getOperationKey().equals("save")) {
			for (DynamicObject data : e.getDataEntities()) {
			// 如果修改了已经被订阅的事件 阻止保存事件，提示需要取消订阅后再修改。
			if (data.getPkValue().equals(0L)) {
				continue;
			}
			QFilter qFilter = new QFilter("eventid.id", "=", data.getPkValue());
			qFilter.and(new QFilter("status", "=", "B"));
			// Status "B" is the value the submit path sets on kem_subscribe records, so only
			// submitted subscriptions block the save.
			if (QueryServiceHelper.exists("kem_subscribe", qFilter.toArray())) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("事件已经被订阅，请撤销订阅后再修改。",
						"KemEventBasePlugin_8", "isc-kem-formplugin"));
			}
			}
		}
	}
}
