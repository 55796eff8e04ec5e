/*
 * Hooks the save operation's validator registration but adds no validators.
 */
package kd.imc.bdm.formplugin.custommail;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class MailSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
