/*
 * Declares project, module and version accessors, plus a save reporting success.
 */
package us.daldatro.v1.configuration;

public interface Configurator {
    String getProject();

    String getModule();

    String getVersion();

    Boolean save();
}
