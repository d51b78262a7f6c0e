// Stand-in for the PBX host's module API.
package de.vertico.starface.module.core.runtime;

/**
 * A module function: the host fills its input variables and calls execute.
 */
public interface IBaseExecutable {

	void execute(IRuntimeEnvironment context) throws Exception;
}
