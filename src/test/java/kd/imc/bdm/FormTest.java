package kd.imc.bdm;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import standin.StandInServer;

/**
 * The one way the tests open a form: a fresh store with the product's preset records and the test's data, a
 * request context of user 1 in org 100, then the form as the platform opens it.
 */
public abstract class FormTest {

    /** loads data written with single quotes, e.g. {'bos_org':[{'id':100}]} */
    protected static void data(String json) {
        Store.get().clear();
        try {
            Store.get().loadResource("data/preset.json");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Store.get().load(json.replace('\'', '"'));
        StandInServer.configure();
        RequestContext.get().setUserId("1");
        RequestContext.get().setOrgId(100L);
    }

    protected static FormView open(String formId) {
        return Host.open(formId, null, null);
    }

    protected static FormView open(String formId, Object pk, Map<String, Object> params) {
        return Host.open(formId, pk, params);
    }

    protected static Object value(FormView view, String key) {
        return view.getModel().getValue(key);
    }
}
