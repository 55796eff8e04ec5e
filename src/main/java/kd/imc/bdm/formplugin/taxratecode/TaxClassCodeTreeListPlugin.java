/*
 * Tree list plugin for the tax classification code dictionary that can narrow the codes shown, by
 * the caller's TOBACCO_LABEL parameter, to or away from the mergecode prefix 1030402.
 * afterCreateNewData copies the TOBACCO_LABEL and OIL_LABLE custom parameters into the page cache.
 * setFilter and buildTreeListFilter later read TOBACCO_LABEL back from that cache, so the caching
 * has to happen before either filter is built. "0" excludes the prefix, "2" keeps only the prefix,
 * and "1" or a missing value applies no tobacco restriction. Tree node clicks and each data bind
 * set a "clear" flag in the cache, and beforeBindData uses that flag to drop the list's query
 * filters.
 */
package kd.imc.bdm.formplugin.taxratecode;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * @Description 税收分类编码字典,需要兼容卷烟业务表单
 */
public class TaxClassCodeTreeListPlugin extends AbstractTreeListPlugin {

    private static final Log log = LogFactory.getLog(TaxClassCodeTreeListPlugin.class);

    private static final String KEY_BILL_LIST = "billlistap";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 卷烟业务
        setTobaccoPageCache();
        // 成品油业务
        setOilPageCache();
    }
    
    /**
     * @Description 缓存成品油是否可用
     */
    private void setOilPageCache() {
        // Only the values "0", "1" and "2" are cached; any other value, including null, leaves
        // OIL_LABLE unset in the page cache.
        Object oilLable = this.getView().getFormShowParameter().getCustomParam("OIL_LABLE");
        if (log.isInfoEnabled()) {
            log.info(String.format("加载税收分类编码树形基础资料列表时，是否成品油企业：%s", oilLable));
        }
        if ("0".equals(oilLable)) {
            this.getPageCache().put("OIL_LABLE", "0");
        }
        else if ("1".equals(oilLable)) {
            this.getPageCache().put("OIL_LABLE", "1");
        }
        else if ("2".equals(oilLable)) {
            this.getPageCache().put("OIL_LABLE", "2");
        }
    }
    
    /**
     * @Description 缓存卷烟选单是否可用
     */
    private void setTobaccoPageCache() {
        // As with OIL_LABLE, a value outside "0", "1" and "2" leaves TOBACCO_LABEL uncached, and
        // both filter methods then add nothing.
        Object tobaccoLable = this.getView().getFormShowParameter().getCustomParam("TOBACCO_LABEL");
        if (log.isInfoEnabled()) {
            log.info(String.format("加载税收分类编码树形基础资料列表时，是否卷烟企业：%s", tobaccoLable));
        }
        if ("0".equals(tobaccoLable)) {
            this.getPageCache().put("TOBACCO_LABEL", "0");
        }
        else if ("1".equals(tobaccoLable)) {
            this.getPageCache().put("TOBACCO_LABEL", "1");
        }
        else if ("2".equals(tobaccoLable)) {
            this.getPageCache().put("TOBACCO_LABEL", "2");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 卷烟选单需要特殊处理
        setTobaccoFilter(e.getQFilters());
        // 成品油
        setOilFilter(e.getQFilters());
    }

    /**
     * @Description 成品油
     */
    private void setOilFilter(List<QFilter> filters) {

    }

    /**
     * @Description 卷烟
     */
    private void setTobaccoFilter(List<QFilter> filters) {
        // This adds to the list's query filters and works like buildTreeListFilter, but without
        // the extra id condition, because list rows need no ancestor nodes.
        if ("0".equals(this.getPageCache().get("TOBACCO_LABEL"))) {
            filters.add(new QFilter("mergecode", "not like", "1030402%"));
        }
        else if ("2".equals(this.getPageCache().get("TOBACCO_LABEL"))) {
            filters.add(new QFilter("mergecode", "like", "1030402%"));
        }
    }

    /**
     * 树形基础资料，需要过滤数据
     * 
     * @param e
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // The tree nodes get the same restriction as the list rows, so the tree and the list stay
        // consistent for a given TOBACCO_LABEL.
        if ("0".equals(this.getPageCache().get("TOBACCO_LABEL"))) {
            QFilter qFilter = new QFilter("mergecode", "not like", "1030402%");
            this.getTreeModel().getTreeFilter().add(qFilter);
        }
        else if ("2".equals(this.getPageCache().get("TOBACCO_LABEL"))) {
            // With the OR, a node passes when its mergecode starts with 1030402 or its id is one
            // of the four listed values.
            QFilter qFilter = new QFilter("mergecode", "like", "1030402%");
            // 保留卷烟编码的上级树节点
            qFilter.or("id", "in", new Long[] {1L, 103L, 10304L, 1030402L});
            this.getTreeModel().getTreeFilter().add(qFilter);
        }
        setOilFilter(this.getTreeModel().getTreeFilter());
    }

    /**
     * 绑定数据前，若缓存中有清除标记，则移除列表的查询条件
     * 
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // afterBindData sets this flag on every bind, so from the second bind onward the list's
        // query filters are always cleared here, not only after a tree click.
        String clear = this.getPageCache().get("clear");
        BillList billlist = this.getControl(KEY_BILL_LIST);
        if (!StringUtils.isEmpty(clear)) {
            // 移除查询数据的条件
            billlist.getFilterParameter().getQFilters().clear();
            this.getPageCache().put("treeNodeClick", "");
        }
    }

    /**
     * 点击树节点时清除列表查询条件并刷新，同时在缓存中记录清除标记
     * 
     * @param e
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // The base handling runs first; the filters it leaves on the list are then emptied and the
        // list is refreshed with only the tree selection applied.
        super.treeNodeClick(e);
        BillList billlist = this.getControl(KEY_BILL_LIST);
        List<QFilter> qFilters = billlist.getFilterParameter().getQFilters();
        // 点击树节点的时候 把查询条件删除掉
        qFilters.clear();
        billlist.refreshData();
        // This flag is set after the refresh, so it takes effect at the next beforeBindData.
        this.getPageCache().put("clear", "clear");
    }

    /**
     * 绑定数据后，在缓存中记录清除标记
     * 
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        this.getPageCache().put("clear", "clear");
    }
    
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("_toolbar_");
    }
    

}
