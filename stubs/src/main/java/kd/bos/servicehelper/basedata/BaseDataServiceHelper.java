// Stand-in for the platform's base-data assignment query: a record is used by its createorg and the orgs in its useorg field.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.host.Query;
import kd.bos.host.Store;

public class BaseDataServiceHelper {

    public static AssignQueryResponse assignQueryByData(List<Long> pks, String entity, long orgId, String appId) {
        Map<Long, List<Long>> data = new LinkedHashMap<>();
        for (Long pk : pks) {
            DynamicObject obj = Store.get().find(entity, pk);
            if (obj == null) {
                // a record not yet stored is assigned to no org
                continue;
            }
            List<Long> orgs = new ArrayList<>();
            for (Object org : Query.values(obj, "createorg")) {
                if (org != null) {
                    orgs.add(Long.valueOf(Query.plain(org).toString()));
                }
            }
            for (Object org : Query.values(obj, "useorg")) {
                if (org != null && !orgs.contains(Long.valueOf(Query.plain(org).toString()))) {
                    orgs.add(Long.valueOf(Query.plain(org).toString()));
                }
            }
            data.put(pk, orgs);
        }
        return new AssignQueryResponse(true, null, data);
    }
}
