// Stand-in for the platform's base of field controls: caption and must-input state go to the view.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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

    /** the field's property in the form's metadata, on the header or an entry */
    public IDataEntityProperty getProperty() {
        DynamicObjectType type = view.getModel().getDataEntity().getDataEntityType();
        IDataEntityProperty property = type.getProperty(key);
        for (IDataEntityProperty p : type.getProperties()) {
            if (property == null && p instanceof EntryProp) {
                property = ((EntryProp)p).getDynamicCollectionItemPropertyType().getProperty(key);
            }
        }
        return property;
    }
}
