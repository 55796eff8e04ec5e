// Stand-in for the platform's application lookup: reads bos_devportal_bizapp rows of the store by number.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        for (DynamicObject app : Store.get().query("bos_devportal_bizapp", new QFilter("number", "=", appId).toArray())) {
            return new AppInfo(app.getString("name"));
        }
        return null;
    }
}
