/*
 * Names the services; enabledModules stores these names and modulesLogs is keyed by them.
 */
package us.daldatro.rprox;

public enum Modules
{
    PROXY,
    DNS,
    UI
}
