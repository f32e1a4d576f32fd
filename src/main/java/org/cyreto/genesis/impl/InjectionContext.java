package org.cyreto.genesis.impl;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * State of one injection: the classes being constructed and the objects created.
 */
public class InjectionContext {

    /** Classes being constructed, innermost on top. */
    public final Deque<Class<?>> creationStack = new ArrayDeque<>();

    /** Each object created in this injection to the objects injected into it, keyed by identity. */
    public final Map<Object, Set<Object>> createdInstances = new IdentityHashMap<>();

    /**
     * Keys and sets compare by identity, so distinct objects with equal values, or an overridden
     * equals, are tracked separately.
     */
    public void putInjectedObject(Object instance, Object injected) {
        Set<Object> injectedObjects = createdInstances.get(instance);
        if (injectedObjects == null) {
            injectedObjects = Collections.newSetFromMap(new IdentityHashMap<>());
            createdInstances.put(instance, injectedObjects);
        }
        injectedObjects.add(injected);
    }

    public void putInjectedObjects(Object instance, Object[] injected) {
        // A null array throws. Duplicate elements are recorded once per identity.
        for (Object injectedObject : injected) {
            putInjectedObject(instance, injectedObject);
        }
    }

}
