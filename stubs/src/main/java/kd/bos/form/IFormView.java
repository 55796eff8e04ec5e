// Stand-in for the platform's view of a form (implemented by kd.bos.host.FormView).
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    String getPageId();

    IFormView getParentView();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void setStatus(OperationStatus status);

    OperationStatus getStatus();

    void showTipNotification(String msg);

    void showTipNotification(String msg, int millis);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int millis);

    void showErrorNotification(String msg);

    void showMessage(String msg);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showLoading(LocaleString text);

    void hideLoading();

    void showForm(FormShowParameter p);

    OperationResult invokeOperation(String operationKey);

    void addClientCallBack(String name);

    void addClientCallBack(String name, int delayMillis);

    void updateView();

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();

    void openUrl(String url);
}
