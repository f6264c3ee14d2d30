/*
 * Five permission actions: adding and editing entries, reading, writing, modifying.
 */
package us.daldatro.v1.util1.permissions;

public enum Actions
{
    ADD_ENTRY,
    EDIT_ENTRY,
    READ,
    WRITE,
    MODIFY
}
