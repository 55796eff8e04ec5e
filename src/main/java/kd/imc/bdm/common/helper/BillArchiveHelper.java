/*
 * Moves bills between a source entity and its archive entity, whose identifier comes from the
 * bdm_bill_archive config keyed by the source identifier. archive and revoke both call move with
 * the direction swapped. move copies each loaded row into a new object of the other entity through
 * a JSON round trip, then saves the copies and deletes the originals in one transaction.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * @Description 单据归档：原单据的数据(含分录、主键不变)移入归档单据，撤销时移回原单据
 */
public class BillArchiveHelper {

    /** 归档单据配置：配置类型，配置key为原单据标识，配置值为归档单据标识 */
    private static final String ARCHIVE_CONFIG = "bdm_bill_archive";

    public static String getArchiveEnetity(String sourceEntity) {
        return ImcConfigUtil.getValue(ARCHIVE_CONFIG, sourceEntity);
    }

    public static void archive(String sourceEntity, String targetEntity, List<Long> pks) {
        move(sourceEntity, targetEntity, pks);
    }

    public static void revoke(String sourceEntity, String targetEntity, List<Long> pks) {
        move(targetEntity, sourceEntity, pks);
    }

    /**
     * 两边都有的字段才搬移，不存在的主键跳过
     */
    private static void move(String fromEntity, String toEntity, List<Long> pks) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(pks.toArray(),
            EntityMetadataCache.getDataEntityType(fromEntity));
        List<DynamicObject> targets = new ArrayList<>(rows.length);
        // Built from the rows that actually loaded, so ids that were not found are never passed to
        // delete.
        List<Object> movedPks = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(toEntity);
            // The JSON round trip carries entries over as well as header fields.
            DynamicObjectUtil.json2DynamicObjectContainItems(DynamicObjectUtil.dynamicObject2Json(row), target);
            targets.add(target);
            movedPks.add(row.getPkValue());
        }
        // Save and delete run in one transaction, so if either throws, both are rolled back and
        // each bill stays where it was.
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(fromEntity), movedPks.toArray());
            } catch (RuntimeException e) {
                // Marks the transaction for rollback before rethrowing, so the try-with-resources
                // close does not commit the partial save.
                tx.markRollback();
                throw e;
            }
        }
    }
}
