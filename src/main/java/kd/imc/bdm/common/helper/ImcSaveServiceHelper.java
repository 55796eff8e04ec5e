package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 保存服务，新增或更新
 */
public class ImcSaveServiceHelper {

    /**
     * Wraps the single object in an array of one for the batch save.
     */
    public static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * An empty list becomes an empty array and is passed on as it is.
     */
    public static void save(List<DynamicObject> objs) {
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }

    /**
     * 只更新数据包加载了的字段
     */
    public static void update(DynamicObject obj) {
        SaveServiceHelper.update(obj);
    }
}
