/*
 * Holds a per-thread map from injected class to Supplier that exists only between enter and exit.
 * Callers must call enter, then get or seed, then exit, and get and seed throw outside that block.
 * get wraps the unscoped supplier once per class in each block, and seed stores a value-backed
 * Supplier that later get calls return.
 */
package org.cyreto.genesis.impl.scope;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.cyreto.common.exception.GenesisException;
import org.cyreto.genesis.ImplementationClassProcessor;
import org.cyreto.genesis.impl.Supplier;

public class ScopeContext {

    /**
     * Null means no block is open on the current thread, and each thread sees only its own map.
     */
    private final ThreadLocal<Map<Class<?>, Supplier<?>>> suppliers = new ThreadLocal<>();

    public void enter() {
        // Blocks do not nest: a second enter on the same thread fails rather than replacing the
        // open map.
        if (suppliers.get() != null) {
            throw new GenesisException("A scoping block is already in progress");
        }
        suppliers.set(new HashMap<>());
    }

    public void exit() {
        if (suppliers.get() == null) {
            throw new GenesisException("No scoping block in progress");
        }
        // Removing the entry lets the next enter on this thread start with a fresh empty map.
        suppliers.remove();
    }

    public <T> Supplier<T> get(Class<T> injectedClass, Supplier<T> unscoped, Set<ImplementationClassProcessor> implementationClassProcessors) {
        final Map<Class<?>, Supplier<?>> scopedSuppliersMap = getScopedSuppliersMap(injectedClass);
        
        @SuppressWarnings("unchecked")
        Supplier<T> scopedSupplier = (Supplier<T>)scopedSuppliersMap.get(injectedClass);
        // The first request for a class in a block wraps the unscoped supplier; later requests and
        // seeded classes reuse the stored entry.
        if (scopedSupplier == null) {
            scopedSupplier = new Supplier<>(unscoped,true);
            scopedSupplier.setImplementationClassProcessors(implementationClassProcessors);
            scopedSuppliersMap.put(injectedClass, scopedSupplier);
        }
        return scopedSupplier;
    }

    public <T> void seed(final Class<? super T> injectedClass, final T value) {
        final Map<Class<?>, Supplier<?>> scopedObjects = getScopedSuppliersMap(injectedClass);
        // Seeding twice, or after get already stored an entry for this class, throws.
        if (scopedObjects.containsKey(injectedClass)) {
            throw new GenesisException("A value for the key " + injectedClass.getCanonicalName() + " was already seeded in this scope: '" + scopedObjects.get(injectedClass) +"'");
        }
        scopedObjects.put(injectedClass, new Supplier<>((Class<T>) injectedClass, (Class<T>) value.getClass(), value, null, NoScope.class));
    }

    protected Map<Class<?>, Supplier<?>> getScopedSuppliersMap(Class<?> injectedClass) {
        Map<Class<?>, Supplier<?>> scopedSuppliersMap = suppliers.get();
        if (scopedSuppliersMap == null) {
            throw new GenesisException("Cannot access "+injectedClass+" outside of a scoping block");
        }
        return scopedSuppliersMap;
    }

}
