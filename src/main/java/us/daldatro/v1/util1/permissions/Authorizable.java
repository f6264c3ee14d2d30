package us.daldatro.v1.util1.permissions;

/**
 * The action is passed as a String to the first three methods but as an Entry to
 * allowedRelational. Every method only returns a boolean, so callers have to check the result to
 * know whether anything changed.
 */
public interface Authorizable {
    /**
     * check if an action is allowed
     * @param uid based on a users ID
     * @param action action identifier
     * @return boolean
     */
    boolean allowed(String uid, String action);

    /**
     * create an action if limit =! null & entry != null
     * then we set entry.limit
     * @param uid uidof the granter
     * @param action action
     * @param entry entry to add
     * @return true if we succeeded
     */
    boolean addEntry(String uid, String action, Entry entry);

    /**
     * set restriction limit if equal or greater than granter
     * so granter > granted. Granter can declare to set the same level as granter
     * @param uid granter
     * @param action action
     * @param entry entry to edit
     * @return true if we can edit (to enable multiple edits)
     */
    boolean editPermission(String uid, String action, Entry entry);

    /**
     * same principle for adding:
     * if ungranted is > granter then add else fail
     * @param uid uid of granter
     * @param ungranted uid of ungrantee
     * @param action action to change/add
     * @return true if it exists and we can add/change for other user.
     */
    boolean allowedRelational(String uid, String ungranted, Entry action);
}
