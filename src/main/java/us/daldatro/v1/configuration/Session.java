/*
 * Plain holder of project, module, uid and key strings, with no behaviour.
 */
package us.daldatro.v1.configuration;

public class Session
{
    public String project;
    public String module;
    public String uid;
    public String key;
}
