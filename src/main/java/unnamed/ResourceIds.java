/*
 * Holds one mutable public static int resource id with a fixed starting value.
 */
package unnamed;

public abstract class ResourceIds {
	public static int PLACEHOLDER_RES_ID = 0x7F070000;
}
