/*
 * Collection type that also offers indexed access returning CollectionItem elements.
 */
package unnamed;

import java.util.Collection;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.text.MatchGroup;

public interface ElementCollection extends Collection, KMappedMarker {
    MatchGroup get(int index);
}
