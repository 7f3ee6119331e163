/*
 * Before a save runs in its transaction, each entity in the batch goes through two steps. An
 * entity whose eventtype is "1" and has no bizapp gets one filled in: it is the id of the
 * bos_devportal_bizapp record whose number matches the number of the entity's group. Then, if the
 * entity is an event already stored in kem_event that has a subscription in status "B", the save
 * is cancelled. A single blocked entity cancels the operation for the whole batch.
 */
package kd.isc.kem.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class KemEventBaseOpPlugin extends AbstractOperationServicePlugIn{

	private static final String KEY_ISVID = "isvid";

	private static final String KEY_DATASOURCEID = "datasourceid";

	private static final String KEY_NUMBER = "number";

	private static final String KEY_GROUP = "group";

	public KemEventBaseOpPlugin() {
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Only the save operation is checked, for each entity of the batch.
		if (e.getOperationKey().equals("save")) {
			for (DynamicObject data : e.getDataEntities()) {

			// 事件类型为1且未设置bizapp时，按分组编码自动补充bizapp信息。
			if (data.getString("eventtype").equals("1") && data.get("bizapp") == null) {
				DynamicObject group = data.getDynamicObject(KEY_GROUP);
				if (group != null) {
					// queryOne returns the id of a matching app; if no app has the group's number,
					// bizapp stays null and the save goes on unchanged.
					DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
							new QFilter(KEY_NUMBER, "=", group.getString(KEY_NUMBER)).toArray());
					if (app != null) {
						data.set("bizapp", app.get("id"));
					}
				}
			}

			// 如果修改了已经被订阅的事件 阻止保存事件，提示需要取消订阅后再修改。
			if (!data.getPkValue().equals(0L) && QueryServiceHelper.exists("kem_event", data.getPkValue())) {
				QFilter qFilter = new QFilter("eventid.id", "=", data.getPkValue());
				qFilter.and(new QFilter("status", "=", "B"));
				if (QueryServiceHelper.exists("kem_subscribe", qFilter.toArray())) {
					e.setCancel(true);
					e.setCancelMessage(ResManager.loadKDString("事件已经被订阅，请撤销订阅后再修改。",
							"KemEventBasePlugin_8", "isc-kem-formplugin"));
				}
			}
			}
		}
	}
}
