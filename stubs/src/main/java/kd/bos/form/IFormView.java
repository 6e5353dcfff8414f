package kd.bos.form;

import kd.bos.form.control.Control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface IFormView {
    IDataModel getModel();

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getEntityId();

    String getPageId();

    IPageCache getPageCache();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);


    void invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option);

    void showSuccessNotification(String message, Integer showTime);

    void sendFormAction(IFormView view);

    void createControlIndex(java.util.List<Control> items);
    void close();

    void updateControlMetadata(String key, java.util.Map<String, Object> config);

    void addCustomControls(String... keys);

    void showConfirm(String message, String title, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames);

    <T> T getService(Class<T> type);

    void showOperationResult(OperationResult result, String title);
    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showMessage(String title, String message, MessageTypes type);

    void showErrMessage(String errorCode, String message);

}
