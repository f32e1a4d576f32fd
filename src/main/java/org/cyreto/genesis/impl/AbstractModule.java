/*
 * Base module that collects injector configuration in lazily created collections: bindings, scope
 * contexts, singleton scope annotations, value suppliers, class loaders, implementation finders,
 * post processors and implementation class processors. The protected bind and register methods
 * fill these collections. The public getters hand out the same collection objects, and each
 * returns null until something of its kind is registered. configure() registers the class loaders
 * of the concrete module class and of each superclass that is a Module, then adds the standard
 * class processor, finder and post processor. The static getInstance keeps one shared instance per
 * module class.
 */
package org.cyreto.genesis.impl;

import jakarta.annotation.PostConstruct;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.cyreto.common.exception.GenesisException;
import org.cyreto.common.helper.ReflectionHelper;
import org.cyreto.genesis.ImplementationClassProcessor;
import org.cyreto.genesis.Injector;
import org.cyreto.genesis.PostProcessor;
import org.cyreto.genesis.ValueSupplier;
import org.cyreto.genesis.impl.scope.ScopeContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractModule implements org.cyreto.genesis.Module {

    private static final Logger logger = LoggerFactory.getLogger(AbstractModule.class);

    /**
     * Static, so it is shared by all module classes and keyed by class identity; its only access,
     * in getInstance, holds this map's lock.
     */
    private static Map<Class<? extends org.cyreto.genesis.Module>, org.cyreto.genesis.Module> moduleInstanceMap = new IdentityHashMap<>();

    /**
     * Created by the first bind call, so getBindings returns null before that.
     */
    private Map<Class<?>, Binding<?>> bindings;

    private Map<Class<?>, ScopeContext> scopes;

    private List<Class<? extends Annotation>> singletonAnnotations;

    private Map<Class<? extends Annotation>, ValueSupplier<?, ?>> valueSuppliers;

    private Set<ClassLoader> registeredClassLoaders;

    private Set<ImplementationFinder> implementationFinders;

    private Set<PostProcessor> postProcessors;

    private Set<ImplementationClassProcessor> implementationClassProcessors;

    private int ranking;

    protected final Set<org.cyreto.genesis.Module> dependencies = new HashSet<>();

    /**
     * Handles interfaces only and returns null for any other class; for an interface it asks the
     * inherited reflection helper for a class found with the postfixes "impl" and "Impl" in the
     * given class loader.
     */
    private final ImplementationFinder standardImplementationFinder = new AbstractImplementationFinder() {

        @SuppressWarnings("unchecked")
        @Override
        public <T> Class<? extends T> find(ClassLoader classLoader, Class<T> injectedClass) {
            Class<? extends T> foundClass = null;
            if (injectedClass.isInterface()) {
                foundClass = reflectionHelper.findClassWithPostfix(classLoader, injectedClass, "impl", "Impl");
            }
            return foundClass;
        }
    };

    /**
     * Static, so one instance serves every module. It invokes the method that
     * findFirstDeclaredMethod picks among those carrying the jakarta or javax PostConstruct
     * annotation. The method is made accessible first, so private ones work, and is invoked with
     * no arguments. Any failure, including an exception thrown by the method itself, is rethrown
     * as a GenesisException; without such a method nothing happens.
     */
    private static final PostProcessor standardPostProcessor = new PostProcessor() {
        ReflectionHelper reflectionHelper = new ReflectionHelper();

        @Override
        public void process(Object createdInstance, Set<Object> injectedObjects) {

            Method postConstructMethod = reflectionHelper.findFirstDeclaredMethod(createdInstance.getClass(),
                    new Predicate<Method>() {
                        public boolean test(Method method) {
                            Annotation jakartaPostConstructAnnotation = method.getAnnotation(PostConstruct.class);
                            Annotation javaxPostConstructAnnotation = method
                                    .getAnnotation(javax.annotation.PostConstruct.class);
                            return jakartaPostConstructAnnotation != null || javaxPostConstructAnnotation != null;
                        }
                    });

            if (postConstructMethod != null) {

                try {
                    postConstructMethod.setAccessible(true);
                    postConstructMethod.invoke(createdInstance);

                } catch (Exception e) {
                    throw new GenesisException("Invocation of post construct method '"
                            + postConstructMethod.getName() + "' failed (class='" + createdInstance + ")", e);
                }

            }
        }
    };

    /**
     * Returns the implementation class unchanged; configure registers it as the default processor.
     */
    private final ImplementationClassProcessor standardImplementationClassProcessor = new ImplementationClassProcessor() {

        @Override
        public Class process(Class implementationClass, Injector injector, InjectionContext ctx) {
            return implementationClass;
        }

    };

    /**
     * Returns the cached module for the class, creating it on first request with the no-argument
     * constructor through Class.newInstance. A construction failure becomes a GenesisException and
     * nothing is cached. The map's lock is held across lookup, creation and put, so concurrent
     * callers get the same instance.
     */
    protected static <T extends org.cyreto.genesis.Module> T getInstance(Class<T> moduleClass) {
        synchronized (moduleInstanceMap) {
            T t = (T) moduleInstanceMap.get(moduleClass);

            if (t == null) {
                try {
                    t = moduleClass.newInstance();
                } catch (Exception e) {
                    throw new GenesisException("Module instance can not be created", e);
                }

                moduleInstanceMap.put(moduleClass, t);
            }

            return t;
        }
    }

    /**
     * Climbs from the runtime class through superclasses that are still Modules and registers each
     * class loader. For a DefaultModule the walk visits DefaultModule and AbstractModule, then
     * stops at Object, which is not a Module. The loader set drops duplicates.
     */
    public void configure() {

        Class<? extends org.cyreto.genesis.Module> moduleClass = getClass();

        while (moduleClass != null) {
            registerClassLoader(moduleClass.getClassLoader());

            Class<?> superClass = moduleClass.getSuperclass();

            if (org.cyreto.genesis.Module.class.isAssignableFrom(superClass)) {
                moduleClass = (Class<? extends org.cyreto.genesis.Module>) superClass;
            } else {
                moduleClass = null;
            }
        }

        // The standard objects come from overridable getters, so a subclass can substitute its
        // own; with the default getters a second configure call adds nothing, because each set
        // already holds the same object.
        registerImplementationClassProcessor(getStandardImplementationClassProcessor());

        registerImplementationFinder(getStandardImplementationFinder());

        registerPostProcessor(getStandardPostProcessor());
    }

    protected ImplementationFinder getStandardImplementationFinder() {
        return standardImplementationFinder;
    }

    protected PostProcessor getStandardPostProcessor() {
        return standardPostProcessor;
    }

    protected ImplementationClassProcessor getStandardImplementationClassProcessor() {
        return standardImplementationClassProcessor;
    }

    /**
     * A LinkedHashSet keeps finders in registration order, and a finder added twice keeps its
     * first position.
     */
    protected void registerImplementationFinder(ImplementationFinder implementationFinder) {
        if (implementationFinders == null) {
            implementationFinders = new LinkedHashSet<>();
        }

        implementationFinders.add(implementationFinder);
    }

    protected void registerImplementationClassProcessor(ImplementationClassProcessor implementationClassProcessor) {
        if (implementationClassProcessors == null) {
            implementationClassProcessors = new LinkedHashSet<>();
        }

        implementationClassProcessors.add(implementationClassProcessor);
    }

    public Set<ImplementationClassProcessor> getImplementationClassProcessors() {
        return implementationClassProcessors;
    }

    public Set<ImplementationFinder> getImplementationFinders() {
        return implementationFinders;
    }

    protected void addDependency(org.cyreto.genesis.Module module) {
        dependencies.add(module);
    }

    @Override
    public Set<org.cyreto.genesis.Module> getDependencies() {
        return dependencies;
    }

    /**
     * Returns the existing Binding when the class was bound before, so repeated bind calls for one
     * class configure a single Binding instead of replacing it.
     */
    protected <T> Binding<T> bind(Class<T> boundClass) {
        if (bindings == null) {
            bindings = new HashMap<>();
        }

        Binding<T> binding = (Binding<T>) bindings.get(boundClass);

        if (binding == null) {
            binding = new Binding<T>(boundClass);
            bindings.put(boundClass, binding);
        }

        return binding;
    }

    /**
     * A second scope context for the same annotation replaces the first.
     */
    protected void bindScope(Class<?> scopeAnnotationClass, ScopeContext scopeContext) {

        if (scopes == null) {
            scopes = new HashMap<>();
        }

        scopes.put(scopeAnnotationClass, scopeContext);
    }

    /**
     * A list, so registering the same annotation twice stores it twice.
     */
    protected void bindSingletonScope(Class<? extends Annotation> singletonAnnotationClass) {
        if (singletonAnnotations == null) {
            singletonAnnotations = new ArrayList<>();
        }

        singletonAnnotations.add(singletonAnnotationClass);
    }

    /**
     * A later supplier for the same annotation replaces the earlier one.
     */
    protected void bindValueSupplier(Class<? extends Annotation> supplierAnnotationClass,
                                     ValueSupplier<?, ?> valueSupplier) {
        if (valueSuppliers == null) {
            valueSuppliers = new HashMap<>();
        }

        valueSuppliers.put(supplierAnnotationClass, valueSupplier);
    }

    @Override
    public Map<Class<?>, Binding<?>> getBindings() {
        return bindings;
    }

    @Override
    public Map<Class<? extends Annotation>, ValueSupplier<?, ?>> getValueSuppliers() {
        return valueSuppliers;
    }

    public List<Class<? extends Annotation>> getSingletonScopes() {
        return singletonAnnotations;
    }

    protected void registerClassLoader(ClassLoader classLoader) {
        if (registeredClassLoaders == null) {
            registeredClassLoaders = new HashSet<>();
        }
        registeredClassLoaders.add(classLoader);
    }

    @Override
    public Set<ClassLoader> getClassLoaders() {
        return registeredClassLoaders;
    }

    /**
     * Unlike finders and class processors, post processors sit in a HashSet, so their iteration
     * order is not registration order.
     */
    protected void registerPostProcessor(PostProcessor postProcessor) {
        if (postProcessors == null) {
            postProcessors = new HashSet<>();
        }
        postProcessors.add(postProcessor);
    }

    @Override
    public Set<PostProcessor> getPostProcessors() {
        return postProcessors;
    }

    @Override
    public int getRanking() {
        return ranking;
    }

    @Override
    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    protected void postProcess(Object instance, Set<Object> injectedObjects) {

    }

    public Map<Class<?>, ScopeContext> getScopes() {
        return scopes;
    }
}
