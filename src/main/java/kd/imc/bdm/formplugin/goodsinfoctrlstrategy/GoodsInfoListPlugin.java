/*
 * Tree list plugin for goods info: when new data is created it hides the close button and, if no
 * "update" value is stored under bdm_goods_info and some bdm_goods_info record has share other
 * than "2", it opens the updatetaxclasscode dialog. It also hides the tree toolbar's new, edit and
 * delete buttons.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 商品信息列表插件
 */
public class GoodsInfoListPlugin extends AbstractTreeListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, "close");

        // 未执行过历史数据更新且存在需更新的开票项时，弹出更新提示
        String updateFlag = ImcConfigUtil.getValue("bdm_goods_info", "update");
        // A blank flag means no update has been recorded. Because && short-circuits, the database
        // query runs only in that case.
        if (StringUtils.isBlank(updateFlag)
                && QueryServiceHelper.exists("bdm_goods_info",
                new QFilter("share", "!=", "2").toArray())) {

            String title = ResManager.loadKDString("开票项历史数据更新", "GoodsInfoListPlugin_0", "imc-bdm-formplugin", new Object[0]);
            ViewUtil.openDialog(this, title, null, "updatetaxclasscode","updatetaxclasscode");
        }

    }
    
    public void initTreeToolbar(EventObject e) {
        this.getView().setVisible(Boolean.FALSE,
        		new String[]{"btnnew","btnedit",
        				"btndel"});
    }
}
