// Stand-in for the platform's argument of onAddValidators.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(List<AbstractValidator> validators) {
        this.validators = validators;
    }

    public void addValidator(AbstractValidator v) {
        validators.add(v);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
