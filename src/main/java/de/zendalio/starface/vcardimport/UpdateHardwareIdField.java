package de.zendalio.starface.vcardimport;

import de.starface.license.manager.LicenseComponent;
import de.vertico.starface.module.core.model.Variable;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;

/**
* Update the given field name with the HardwareId from the LicenseComponent, if it isn't
* already correct.
*/
@Function( visibility = Visibility.Private, rookieFunction = true, description = "VCardImport Helper" )
public class UpdateHardwareIdField implements IBaseExecutable {

    /**
    * Field name to modify with Hardware ID
    */
    @InputVar( label = "Field name", description = "Field name to modify with Hardware ID" )
    public String fieldName = "";

    /**
     * Update the given field name with the HardwareId from the LicenseComponent, if it isn't 
     * already correct.
     */
    @Override
    public void execute( IRuntimeEnvironment context ) throws Exception {
      final String hwId = context.provider().fetch(LicenseComponent.class).getHardwareId();

      if (!hwId.equals(context.getInvocationInfo().getModuleInstance().getInputVarValue(fieldName))) {
        Variable var = context.getInvocationInfo().getModuleInstance().getInputVar(fieldName);
        var.setValue(hwId);
      }
    }
}
