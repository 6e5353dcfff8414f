/*
 * Once the "setimage" operation finishes, opens the "ide_pictureselector" form modally. When that
 * form closes with data, the "value" entry of the returned map is written into the "picture" field
 * and the field's view is refreshed.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GanttFiledPictureEdit extends AbstractFormPlugin {

	/**
	 * Used both as the model field key and as the close-callback action id, so closedCallBack
	 * recognizes its own selector.
	 */
	private static final String PICTURE_KEY = "picture";
	private static final String OP_KEY = "setimage";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if(OP_KEY.equals(afterDoOperationEventArgs.getOperateKey())) {
			this.showPictureSelect();
		}
	}

	private void showPictureSelect() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("ide_pictureselector");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, PICTURE_KEY));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// A null return means the selector closed without a choice, and the stored picture is
		// kept.
		if(PICTURE_KEY.equals(actionId) && returnData != null ) {
			Map<String, Object> imageData = (Map<String, Object>) returnData;
			Object value = imageData.get("value");
			this.getModel().setValue(PICTURE_KEY, value);
			this.getView().updateView(PICTURE_KEY);
		}
	}
}
