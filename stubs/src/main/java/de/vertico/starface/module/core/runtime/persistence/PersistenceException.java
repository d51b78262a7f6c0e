// Stand-in for the PBX host's module API.
package de.vertico.starface.module.core.runtime.persistence;

public class PersistenceException extends Exception {
}
