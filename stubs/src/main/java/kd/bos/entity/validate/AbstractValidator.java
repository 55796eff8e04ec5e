// Stand-in for the platform's base of save validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private final List<String> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * Drops the entity; the platform ties each message to it.
     */
    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.add(message);
    }

    public List<String> getErrors() {
        return errors;
    }
}
