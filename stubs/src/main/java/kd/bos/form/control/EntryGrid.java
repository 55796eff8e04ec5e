// Stand-in for the platform's entry grid: its selected rows and the operation items it hides.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final Map<Integer, List<String>> hiddenItems = new LinkedHashMap<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        this.selectRows = rows;
    }

    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> itemKeys) {
        hiddenItems.put(row, new ArrayList<>(itemKeys));
    }

    /** row to the operation items hidden in it */
    public Map<Integer, List<String>> getHiddenItems() {
        return hiddenItems;
    }
}
