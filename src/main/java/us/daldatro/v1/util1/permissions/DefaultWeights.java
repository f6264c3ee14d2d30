/*
 * Gives USER, ADMIN and OWNER the weights 0, 1 and 100, in a package-private field.
 */
package us.daldatro.v1.util1.permissions;

public enum DefaultWeights {
    USER(0),
    ADMIN(1),
    OWNER(100);

    DefaultWeights(int weight)
    {
        this.weight = weight;
    }

    int weight;
}
