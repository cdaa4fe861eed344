/*
 * Factory for an item bound to the implementing container.
 */
package mirevel.engine.tags;

public interface ItemContainer {
	Object createItem();
}
