/*
 * Collection type that also offers indexed access returning CollectionItem elements.
 */
package unnamed;

import java.util.Collection;

public interface ElementCollection extends Collection, MappedMarker {
    CollectionItem get(int index);
}
