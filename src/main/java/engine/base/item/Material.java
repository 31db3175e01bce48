/*
 * An item of kind 2 that carries nothing but its id.
 */
package engine.base.item;

public class Material extends Item {
    public Material(byte id) {
        super(id, 2);
    }
}
