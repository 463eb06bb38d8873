/*
 * Collects and hands out saved state as Bundles for a set of handles built by createHandles from
 * the constructor's owner argument. pendingState holds what consumeRestoredStateForKey returns for the
 * androidx.lifecycle.internal.SavedStateHandlesProvider key. restoreState fills it, consumeState
 * hands out and removes one keyed entry at a time, and saveState() builds the outgoing Bundle from what is
 * still pending plus each handle's current state. The restored flag ties them together: saveState() clears
 * it, so the next consumeState merges the registry result again.
 */
package unnamed;

import android.os.Bundle;
import androidx.core.os.BundleKt;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.SavedStateHandlesVM;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.savedstate.SavedStateRegistry;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class HandlesStateProvider implements SavedStateRegistry.SavedStateProvider {
   /**
    * True once restoreState has merged into pendingState; only saveState() sets it back to false.
    */
   public boolean restored;
   /**
    * Entries not yet consumed; null before any restore, and again once the last key has been
    * consumed.
    */
   public Bundle pendingState;
   public final SavedStateRegistry registry;
   public final Lazy handlesHolder;

   public HandlesStateProvider(SavedStateRegistry savedStateRegistry, ViewModelStoreOwner viewModelStoreOwner) {
      savedStateRegistry.getClass();
      viewModelStoreOwner.getClass();
      this.registry = savedStateRegistry;
      this.handlesHolder = LazyKt.lazy(() -> createHandles(viewModelStoreOwner));
   }

   public static SavedStateHandlesVM createHandles(ViewModelStoreOwner viewModelStoreOwner) {
      return SavedStateHandleSupport.getSavedStateHandlesVM(viewModelStoreOwner);
   }

   @Override
   public Bundle saveState() {
      Map map = MapsKt.emptyMap();
      Pair[] pairs;
      if (map.isEmpty()) {
         pairs = new Pair[0];
      } else {
         Collection collection = new ArrayList<>(map.size());
         for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            collection.add(TuplesKt.to((String) entry.getKey(), entry.getValue()));
         }
         pairs = (Pair[]) collection.toArray(new Pair[0]);
      }
      Bundle bundle = BundleKt.bundleOf(Arrays.copyOf(pairs, pairs.length));
      Bundle writer = bundle;
      // Pending entries are copied first, so state that was never consumed carries into the next
      // save.
      Bundle saved = this.pendingState;
      if (saved != null) {
         writer.putAll(saved);
      }

      // Each handle's non-empty state is stored under its key.
      for (Map.Entry entry : (Set<Map.Entry>) (Set) this.getHandles().getHandles().entrySet()) {
         String key = (String) entry.getKey();
         Bundle handleState = ((SavedStateHandle) entry.getValue()).savedStateProvider().saveState();
         if (!handleState.isEmpty()) {
            writer.putBundle(key, handleState);
         }
      }

      // Makes the next consumeState or restoreState call merge the registry result again.
      this.restored = false;
      return bundle;
   }

   /**
    * Returns the state under key at most once: the entry is removed from pendingState, and null
    * comes back when nothing is pending or the key is absent.
    */
   public final Bundle consumeState(String key) {
      key.getClass();
      this.restoreState();
      Bundle state = this.pendingState;
      if (state == null) {
         return null;
      }
      if (!state.containsKey(key)) {
         return null;
      }
      Bundle bundle = state.getBundle(key);
      // A key that is present but holds no bundle still counts as stored and yields a freshly
      // created Bundle instead of null.
      if (bundle == null) {
         Map map = MapsKt.emptyMap();
         Pair[] pairs;
         if (map.isEmpty()) {
            pairs = new Pair[0];
         } else {
            Collection collection = new ArrayList<>(map.size());
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
               collection.add(TuplesKt.to((String) entry.getKey(), entry.getValue()));
            }
            pairs = (Pair[]) collection.toArray(new Pair[0]);
         }
         bundle = BundleKt.bundleOf(Arrays.copyOf(pairs, pairs.length));
      }

      state.remove(key);
      // Dropping the emptied bundle lets the null check above end later calls early.
      if (state.isEmpty()) {
         this.pendingState = null;
      }

      return bundle;
   }

   public final SavedStateHandlesVM getHandles() {
      return (SavedStateHandlesVM) this.handlesHolder.getValue();
   }

   public final void restoreState() {
      // Runs at most once between calls to saveState().
      if (!this.restored) {
         Bundle restoredBundle = this.registry.consumeRestoredStateForKey("androidx.lifecycle.internal.SavedStateHandlesProvider");
         Map map = MapsKt.emptyMap();
         Pair[] pairs;
         if (map.isEmpty()) {
            pairs = new Pair[0];
         } else {
            Collection collection = new ArrayList<>(map.size());
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
               collection.add(TuplesKt.to((String) entry.getKey(), entry.getValue()));
            }
            pairs = (Pair[]) collection.toArray(new Pair[0]);
         }
         // Pending entries go in first and registry entries after them, so for a shared key the
         // registry's copy is applied last.
         Bundle merged = BundleKt.bundleOf(Arrays.copyOf(pairs, pairs.length));
         Bundle writer = merged;
         Bundle saved = this.pendingState;
         if (saved != null) {
            writer.putAll(saved);
         }

         if (restoredBundle != null) {
            writer.putAll(restoredBundle);
         }

         this.pendingState = merged;
         this.restored = true;
         this.getHandles();
      }
   }
}
