package org.cyreto.genesis;

import java.util.Set;

/**
 * Processor that is called after all objects created and annotations resolved.
 */
public interface PostProcessor {

    /**
     * Called with each created instance and the objects injected into it.
     */
    public void process(Object createdInstance, Set<Object> injectedObjects);

}
