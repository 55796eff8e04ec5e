// Stand-in for the platform's base of field controls: caption and must-input state go to the view.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public void setCaption(LocaleString caption) {
        view.getCaptions().put(key, caption == null ? null : caption.getLocaleValue());
    }

    public void setMustInput(boolean mustInput) {
        view.getMustInputs().put(key, mustInput);
    }

    public void setMustInput(Boolean mustInput) {
        setMustInput(Boolean.TRUE.equals(mustInput));
    }

    /** the field's property in the form's metadata, on the header or in an entry */
    public IDataEntityProperty getProperty() {
        IDataEntityProperty header = view.getModel().getDataEntity().getDataEntityType().getProperty(key);
        for (IDataEntityProperty p : view.getModel().getDataEntity().getDataEntityType().getProperties()) {
            if (header == null && p instanceof EntryProp) {
                header = ((EntryProp)p).getDynamicCollectionItemPropertyType().getProperty(key);
            }
        }
        return header;
    }
}
