/*
 * Contract that turns a MapperInput into some result object.
 */
package unnamed;

public interface ValueMapper {
    Object map(MapperInput input);

}
