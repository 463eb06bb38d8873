/*
 * Collects and hands out saved state as Bundles for a set of handles built by createHandles from
 * the constructor's owner argument. pendingState holds what registry.a returns for the
 * androidx.lifecycle.internal.SavedStateHandlesProvider key. restoreState fills it, consumeState
 * hands out and removes one keyed entry at a time, and a() builds the outgoing Bundle from what is
 * still pending plus each handle's current state. The restored flag ties them together: a() clears
 * it, so the next consumeState merges the registry result again.
 */
package unnamed;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public final class HandlesStateProvider implements dg1.b {
   /**
    * True once restoreState has merged into pendingState; only a() sets it back to false.
    */
   public boolean restored;
   /**
    * Entries not yet consumed; null before any restore, and again once the last key has been
    * consumed.
    */
   public Bundle pendingState;
   public final dg1 registry;
   public final kk0 handlesHolder;

   public HandlesStateProvider(dg1 savedStateRegistry, k12 viewModelStoreOwner) {
      savedStateRegistry.getClass();
      viewModelStoreOwner.getClass();
      this.registry = savedStateRegistry;
      this.handlesHolder = mk0.a(() -> createHandles(viewModelStoreOwner));
   }

   public static zf1 createHandles(k12 viewModelStoreOwner) {
      return wf1.e(viewModelStoreOwner);
   }

   @Override
   public Bundle a() {
      Map map = MapFactory.empty();
      SubtitleFile[] pairs;
      if (map.isEmpty()) {
         pairs = new SubtitleFile[0];
      } else {
         Collection collection = new ArrayList<>(map.size());
         for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            collection.add(SubtitleFiles.of((String) entry.getKey(), entry.getValue()));
         }
         pairs = (SubtitleFile[]) collection.toArray(new SubtitleFile[0]);
      }
      Bundle bundle = BundleFactory.create(Arrays.copyOf(pairs, pairs.length));
      Bundle writer = BundleOps.wrap(bundle);
      // Pending entries are copied first, so state that was never consumed carries into the next
      // save.
      Bundle saved = this.pendingState;
      if (saved != null) {
         BundleOps.putAll(writer, saved);
      }

      // Each handle's non-empty state is stored under its key.
      for (Map.Entry entry : (Set<Map.Entry>) this.getHandles().e().entrySet()) {
         String key = (String) entry.getKey();
         Bundle handleState = ((BundleSource) entry.getValue()).provider().a();
         if (!StateBundles.isEmpty(StateBundles.wrap(handleState))) {
            BundleOps.putBundle(writer, key, handleState);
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
      if (!StateBundles.contains(StateBundles.wrap(state), key)) {
         return null;
      }
      Bundle bundle = StateBundles.getBundle(StateBundles.wrap(state), key);
      // A key that is present but holds no bundle still counts as stored and yields a freshly
      // created Bundle instead of null.
      if (bundle == null) {
         Map map = MapFactory.empty();
         SubtitleFile[] pairs;
         if (map.isEmpty()) {
            pairs = new SubtitleFile[0];
         } else {
            Collection collection = new ArrayList<>(map.size());
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
               collection.add(SubtitleFiles.of((String) entry.getKey(), entry.getValue()));
            }
            pairs = (SubtitleFile[]) collection.toArray(new SubtitleFile[0]);
         }
         bundle = BundleFactory.create(Arrays.copyOf(pairs, pairs.length));
         BundleOps.wrap(bundle);
      }

      BundleOps.remove(BundleOps.wrap(state), key);
      // Dropping the emptied bundle lets the null check above end later calls early.
      if (StateBundles.isEmpty(StateBundles.wrap(state))) {
         this.pendingState = null;
      }

      return bundle;
   }

   public final zf1 getHandles() {
      return (zf1) this.handlesHolder.getValue();
   }

   public final void restoreState() {
      // Runs at most once between calls to a().
      if (!this.restored) {
         Bundle restoredBundle = this.registry.a("androidx.lifecycle.internal.SavedStateHandlesProvider");
         Map map = MapFactory.empty();
         SubtitleFile[] pairs;
         if (map.isEmpty()) {
            pairs = new SubtitleFile[0];
         } else {
            Collection collection = new ArrayList<>(map.size());
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
               collection.add(SubtitleFiles.of((String) entry.getKey(), entry.getValue()));
            }
            pairs = (SubtitleFile[]) collection.toArray(new SubtitleFile[0]);
         }
         // Pending entries go in first and registry entries after them, so for a shared key the
         // registry's copy is applied last.
         Bundle merged = BundleFactory.create(Arrays.copyOf(pairs, pairs.length));
         Bundle writer = BundleOps.wrap(merged);
         Bundle saved = this.pendingState;
         if (saved != null) {
            BundleOps.putAll(writer, saved);
         }

         if (restoredBundle != null) {
            BundleOps.putAll(writer, restoredBundle);
         }

         this.pendingState = merged;
         this.restored = true;
         this.getHandles();
      }
   }
}
