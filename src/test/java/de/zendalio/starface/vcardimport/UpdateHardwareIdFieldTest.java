/*
 * Checks that UpdateHardwareIdField writes the environment's hardware ID into the input variable
 * its fieldName names. The variable starts as "old", so the equality holds only if the run
 * replaced it.
 */
package de.zendalio.starface.vcardimport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.starface.license.manager.LicenseComponent;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UpdateHardwareIdFieldTest {

	@Test
	void setsTheFieldToTheHardwareId() throws Exception {
		TestHost host = new TestHost(Map.of("hardwareId", "old"));
		UpdateHardwareIdField function = new UpdateHardwareIdField();
		function.fieldName = "hardwareId";

		host.run(function);

		assertEquals(host.env.fetch(LicenseComponent.class).getHardwareId(),
				host.env.getModuleInstance().getInputVarValue("hardwareId"));
	}
}
