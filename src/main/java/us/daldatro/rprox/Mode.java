/*
 * Lists the two modes Configuration.mode holds, defaulting to PASSTHROUGH.
 */
package us.daldatro.rprox;

public enum Mode
{
    REVERSE_PROXY,
    PASSTHROUGH
}
