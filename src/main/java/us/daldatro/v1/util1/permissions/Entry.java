package us.daldatro.v1.util1.permissions;

public interface Entry {

    String getName();

    /**
     * weighted entries are allowed or not depending on weight of the restriction
     * FALSE in a weighted entry means NOT ALLOWED!
     * @return boolean
     */
    boolean getAllow();

    void setAllow(boolean allow);

    /**
     * Integer may be null, unlike the primitive boolean from getAllow.
     */
    Integer getWeight();
}
