/*
 * Declares what an injector reads from one configuration: class loaders, bindings keyed by bound
 * class, scope contexts, singleton scope annotations, value suppliers keyed by annotation,
 * implementation finders, class and post processors, and the modules this one depends on.
 */
package org.cyreto.genesis;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyreto.genesis.impl.Binding;
import org.cyreto.genesis.impl.ImplementationFinder;
import org.cyreto.genesis.impl.scope.ScopeContext;

/**
 * Configuration of an injector: bindings, scopes, value suppliers and processors.
 */
public interface Module {

    public void configure();

    public Set<ClassLoader> getClassLoaders();

    public Map<Class<?>, Binding<?>> getBindings();

    public Map<Class<?>, ScopeContext> getScopes();

    public List<Class<? extends Annotation>> getSingletonScopes();

    public Map<Class<? extends Annotation>, ValueSupplier<?, ?>> getValueSuppliers();

    public Set<ImplementationFinder> getImplementationFinders();

    public Set<ImplementationClassProcessor> getImplementationClassProcessors();

    public Set<PostProcessor> getPostProcessors();

    public Set<org.cyreto.genesis.Module> getDependencies();

    /**
     * Ordering weight between modules; the tests expect a ranking-9 module's binding to beat a
     * ranking-5 one.
     */
    public int getRanking();

    public void setRanking(int ranking);

}
