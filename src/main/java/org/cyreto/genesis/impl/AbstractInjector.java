/*
 * Creates objects and injects @Inject fields and setters, accepting javax and jakarta annotations,
 * according to modules that are read once, lazily, on the first public call. Setup merges each
 * module's bindings, scope contexts, value suppliers, class loaders, finders and processors into
 * shared collections, and a later module replaces an earlier entry with the same key. Every
 * request goes through get, which picks the @Named or qualifier annotation, rejects cycles using
 * the context's creation stack, and caches one Supplier per requested class to produce the
 * instance. Each public call uses a fresh InjectionContext and then hands its recorded objects to
 * every post processor.
 */
package org.cyreto.genesis.impl;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Qualifier;
import javax.inject.Scope;
import javax.inject.Singleton;

import org.cyreto.common.exception.GenesisException;
import org.cyreto.common.helper.ReflectionHelper;
import org.cyreto.genesis.ImplementationClassProcessor;
import org.cyreto.genesis.Injector;
import org.cyreto.genesis.PostProcessor;
import org.cyreto.genesis.ValueSupplier;
import org.cyreto.genesis.impl.scope.ScopeContext;

/**
 * Base implementation of an injector. Supports creation of objects and injection of fields and setters annotated with @Inject,
 * bindings, named and qualified instances, providers and scopes configured by modules.
 */
public abstract class AbstractInjector implements Injector {

    /**
     * Starts as a plain helper made during setup and is replaced in postSetup by whatever
     * getInstance(ReflectionHelper.class) returns; finders are handed the current helper after
     * each change.
     */
    private ReflectionHelper reflectionHelper;

    /**
     * One supplier per requested class, filled lazily by get and reused on later requests; it is
     * seeded with an entry for Injector before any module is read.
     */
    private Map<Class<?>, Supplier<?>> suppliers;

    /**
     * Bindings merged from all modules and keyed by bound class; a later module's binding for the
     * same class replaces an earlier one.
     */
    private Map<Class<?>, Binding<?>> bindings;

    /**
     * Annotation types whose presence alone marks a field or setter for injection, each mapped to
     * the supplier of its value.
     */
    private Map<Class<? extends Annotation>, ValueSupplier<?, ?>> valueSuppliers;

    /**
     * Extra annotation types treated both as scope annotations and as singletons, kept in module
     * order.
     */
    private Set<Class<? extends Annotation>> singletonAnnotations;

    /**
     * Scope contexts keyed by scope annotation class; getContext fails for a scope without an
     * entry.
     */
    private Map<Class<?>, ScopeContext> contexts;

    /**
     * Stays null until setup runs, and every public entry point checks it to trigger setup exactly
     * once.
     */
    private Set<org.cyreto.genesis.Module> modules;

    /**
     * Class loaders tried in insertion order by loadClass and getImplementationClass; with none
     * registered, both find nothing.
     */
    private Set<ClassLoader> registeredClassLoaders;

    /**
     * Consulted by getImplementationClass; each AbstractImplementationFinder among them is given
     * the current reflection helper.
     */
    private Set<ImplementationFinder> implementationFinders;

    private Set<ImplementationClassProcessor> implementationClassProcessors;

    /**
     * Run after each public request, in registration order; a processor registered by several
     * modules is kept once.
     */
    private Set<PostProcessor> postProcessors;

    /** Provider of both kinds, so that it can be injected where either is asked for. */
    private interface AnyProvider<T> extends Provider<T>, jakarta.inject.Provider<T> {
    }

    /**
     * Modules passed to the constructor; they are used only if getConfiguredModules is not
     * overridden.
     */
    protected final org.cyreto.genesis.Module[] modulesForSetup;


    /**
     * Only stores the modules; nothing is configured until the first public call.
     */
    protected AbstractInjector(org.cyreto.genesis.Module... modules) {
        this.modulesForSetup = modules;
    }


    /**
     * Source of the modules read by setup; a subclass can override it to supply modules computed
     * when setup runs rather than at construction.
     */
    public org.cyreto.genesis.Module[] getConfiguredModules() {
        return modulesForSetup;
    }


    /**
     * Rebuilds every collection from scratch, so it is meant to run once, followed by postSetup. A
     * null or empty module array leaves the injector with no bindings, loaders or finders.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void setup() {
        org.cyreto.genesis.Module[] configuredModules = getConfiguredModules();
        this.modules = new HashSet<org.cyreto.genesis.Module>();
        if (configuredModules != null && configuredModules.length > 0) {
            for (org.cyreto.genesis.Module module : configuredModules) {
                modules.add(module);
            }
        }

        bindings = new HashMap<Class<?>, Binding<?>>();
        suppliers = new HashMap<Class<?>, Supplier<?>>();
        singletonAnnotations = new LinkedHashSet<Class<? extends Annotation>>();
        valueSuppliers = new HashMap<Class<? extends Annotation>, ValueSupplier<?, ?>>();
        contexts = new HashMap<Class<?>, ScopeContext>();

        // Because get looks in this cache before any binding, a request for Injector always finds
        // this pre-registered supplier built from this injector.
        suppliers.put(Injector.class, new Supplier<Injector>(this));
        this.registeredClassLoaders = new LinkedHashSet<ClassLoader>();
        this.implementationFinders = new LinkedHashSet<ImplementationFinder>();
        this.postProcessors = new LinkedHashSet<PostProcessor>();
        this.implementationClassProcessors = new LinkedHashSet<ImplementationClassProcessor>();

        if (configuredModules != null) {
            for (org.cyreto.genesis.Module module : configuredModules) {
                // Each module is configured immediately before its collections are read.
                module.configure();

                if (module.getClassLoaders() != null) {
                    registeredClassLoaders.addAll(module.getClassLoaders());
                }

                if (module.getBindings() != null) {
                    // HashMap.put lets a later module's binding for the same class overwrite the
                    // earlier one; the scope and value-supplier loops below behave the same way.
                    for (Class<?> boundClass : module.getBindings().keySet()) {
                        Binding<?> binding = module.getBindings().get(boundClass);
                        bindings.put(boundClass, binding);
                    }
                }
                if (module.getScopes() != null) {
                    for (Class<?> scopeAnnotationClass : module.getScopes().keySet()) {
                        ScopeContext context = module.getScopes().get(scopeAnnotationClass);
                        contexts.put(scopeAnnotationClass, context);
                    }
                }
                if (module.getSingletonScopes() != null) {
                    singletonAnnotations.addAll(module.getSingletonScopes());
                }
                if (module.getValueSuppliers() != null) {
                    for (Class<? extends Annotation> annotationClass : module.getValueSuppliers().keySet()) {
                        ValueSupplier<?, ?> valueSupplier = module.getValueSuppliers().get(annotationClass);
                        valueSuppliers.put(annotationClass, valueSupplier);
                    }
                }
                if (module.getImplementationFinders() != null) {
                    for (ImplementationFinder implementationFinder : module.getImplementationFinders()) {
                        // On the first setup no helper exists yet, so this step is skipped;
                        // configureImplementationFinders at the end of setup gives every finder
                        // the helper instead.
                        if ((implementationFinder instanceof AbstractImplementationFinder) && (reflectionHelper != null)) {
                            ((AbstractImplementationFinder) implementationFinder).setReflectionHelper(reflectionHelper);
                        }
                    }
                    // The set keeps a finder only once, at the position where it was first added,
                    // which fixes the order getImplementationClass consults them.
                    implementationFinders.addAll(module.getImplementationFinders());
                }
                if (module.getImplementationClassProcessors() != null) {
                    implementationClassProcessors.addAll(module.getImplementationClassProcessors());
                }

                if (module.getPostProcessors() != null) {
                    postProcessors.addAll(module.getPostProcessors());
                }
            }
        }
        // The preliminary helper must exist before postSetup, because asking this injector for the
        // final helper relies on reflection through it.
        createPreliminaryReflectionHelper();
        configureImplementationFinders();
    }

    /**
     * Runs right after setup. Requesting ReflectionHelper through this injector lets a module
     * binding supply a different helper; this does not re-enter setup because modules is already
     * set. Finders are then reconfigured so none keeps the preliminary helper.
     */
    protected void postSetup() {
        createFinalReflectionHelper();
        configureImplementationFinders();
    }

    protected void createPreliminaryReflectionHelper() {
        this.reflectionHelper = new ReflectionHelper();
    }

    protected void createFinalReflectionHelper() {
        this.reflectionHelper = getInstance(ReflectionHelper.class);
    }

    protected void configureImplementationFinders() {
        if (implementationFinders != null) {
            for (ImplementationFinder implementationFinder : implementationFinders) {
                if (implementationFinder instanceof AbstractImplementationFinder) {
                    ((AbstractImplementationFinder) implementationFinder).setReflectionHelper(reflectionHelper);
                }
            }
        }
    }

    /**
     * A null target is ignored without triggering setup; otherwise the first call performs setup
     * and postSetup.
     */
    @Override
    public void injectMembers(Object instance) {
        if (instance != null) {
            if (modules == null) {
                setup();
                postSetup();
            }
            // A fresh context per call confines cycle detection and post-processing to this one
            // request.
            InjectionContext ctx = new InjectionContext();
            injectMembers(instance, instance.getClass(), ctx);
            postProcess(ctx);
        }
    }


    /**
     * Nothing runs when the context recorded no created instances or no processors exist.
     */
    protected void postProcess(InjectionContext ctx) {
        if ((ctx.createdInstances != null) && (postProcessors != null)) {
            for (PostProcessor postProcessor : postProcessors) {
                postProcess(postProcessor, ctx.createdInstances);
            }
        }
    }

    /**
     * Each map entry pairs one created instance with the objects injected into it, so the
     * processor is called once per entry in the map's iteration order.
     */
    public void postProcess(PostProcessor postProcessor, Map<Object, Set<Object>> createdInstances) {
        for (Map.Entry<Object, Set<Object>> entry : createdInstances.entrySet()) {
            postProcessor.process(entry.getKey(), entry.getValue());
        }
    }


    protected boolean isInjected(AccessibleObject field) {
        Annotation annotation = field.getAnnotation(Inject.class);
        if (annotation != null) {
            return true;
        }
        annotation = field.getAnnotation(jakarta.inject.Inject.class);
        if (annotation != null) {
            return true;
        }
        if (!valueSuppliers.isEmpty()) {
            for (Class<? extends Annotation> valueSupplierClass : valueSuppliers.keySet()) {
                annotation = field.getAnnotation(valueSupplierClass);
                if (annotation != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fields returned by reflectionHelper.getAllFields are handled first, then setters found by
     * bean introspection. The caller's context is shared by every object created for this request,
     * so all of them use one creation stack and one record of injected objects.
     */
    protected void injectMembers(Object instance, Class<?> classWithMembers, InjectionContext ctx) {
        for (Field field : reflectionHelper.getAllFields(classWithMembers)) {
            if (isInjected(field)) {
                try {
                    // Made accessible first so that private fields can be written.
                    field.setAccessible(true);

                    Class<?> fieldClass = field.getType();
                    boolean isProvider = false;
                    // A field of type Provider<Foo> asks get for Foo and receives a provider
                    // instead of an instance; if the type argument is not a plain class, such as a
                    // wildcard, the lookup stays on the Provider class itself.
                    if ((Provider.class == fieldClass) || (jakarta.inject.Provider.class == fieldClass)) {
                        isProvider = true;
                        Type genericType = field.getGenericType();
                        if (genericType instanceof ParameterizedType) {
                            ParameterizedType parameterizedType = (ParameterizedType) genericType;
                            Type typeArgument = parameterizedType.getActualTypeArguments()[0];
                            if (typeArgument instanceof Class) {
                                fieldClass = (Class<?>) typeArgument;
                            }
                        }
                    }

                    // if class is not a class (interface, abstract), resolve implementation class (constructor, scope...)
                    Object injectedObject = get(fieldClass, isProvider, field, ctx);
                    // Recorded in the context before the field is set, so post processors later
                    // see it among the objects injected into this instance.
                    ctx.putInjectedObject(instance, injectedObject);
                    field.set(instance, injectedObject);
                } catch (Exception e) {
                    // Any failure, including a detected cycle, aborts the whole injection and
                    // reports the field name and the target class.
                    throw new GenesisException("Can not inject field '" + field.getName() + "' of class '" + instance.getClass().getCanonicalName() + "'", e);
                }
            }
        }

        // find setter field
        try {
            // getBeanInfo also reports properties inherited from superclasses, so inherited
            // setters are covered; only properties that have a write method are considered.
            BeanInfo beanInfo = Introspector.getBeanInfo(classWithMembers);
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                Method setter = pd.getWriteMethod();
                if (setter != null) {
                    setter.setAccessible(true);
                    if (isInjected(setter)) {
                        // A property write method takes a single argument. The Parameter is passed
                        // to get so its @Named or qualifier, or failing that the setter's own
                        // qualifier, selects the binding.
                        Parameter parameter = setter.getParameters()[0];
                        Class<?> parameterClass = setter.getParameterTypes()[0];

                        boolean isProvider = false;
                        // Same Provider unwrapping as for fields, using the setter's generic
                        // parameter type.
                        if ((Provider.class == parameterClass) || (jakarta.inject.Provider.class == parameterClass)) {
                            isProvider = true;
                            Type genericType = setter.getGenericParameterTypes()[0];
                            if (genericType instanceof ParameterizedType) {
                                ParameterizedType parameterizedType = (ParameterizedType) genericType;
                                Type typeArgument = parameterizedType.getActualTypeArguments()[0];
                                if (typeArgument instanceof Class) {
                                    parameterClass = (Class<?>) typeArgument;
                                }
                            }
                        }

                        Object injectedObject = get(parameterClass, isProvider, parameter, ctx);
                        // Recorded before the setter is invoked, matching the order used for
                        // fields.
                        ctx.putInjectedObject(instance, injectedObject);
                        setter.invoke(instance, injectedObject);
                    }
                }
            }
        } catch (Exception e) {
            // One try block covers all setters, so the first failure stops the remaining ones and
            // the message does not name the property.
            throw new GenesisException("Can not inject setter of class '" + instance.getClass().getCanonicalName() + "'", e);
        }
    }


    /**
     * A null class returns null without running setup. No annotated element is passed, so the
     * unnamed, unqualified instance is requested.
     */
    public <T> T getInstance(Class<T> instanceClass) {
        if (instanceClass != null) {
            if (modules == null) {
                setup();
                postSetup();
            }
            InjectionContext ctx = new InjectionContext();
            T t = get(instanceClass, false, null, ctx);
            postProcess(ctx);
            return t;
        } else {
            return null;
        }
    }

    public <T> Class<? extends T> getImplementationClass(String className) {
        Class<? extends T> injectedClass = loadClass(className);
        return getImplementationClass(injectedClass);
    }

    /**
     * Every registered loader is tried without stopping early, so the class from the last loader
     * that finds it is returned. For example, if loaders A and B both define the class, B's class
     * is used; if no loader finds it, the result is null.
     */
    public <T> Class<? extends T> loadClass(String className) {
        if (className != null) {
            if (modules == null) {
                setup();
                postSetup();
            }

            Class<? extends T> injectedClass = null;
            for (ClassLoader classLoader : registeredClassLoaders) {
                try {
                    injectedClass = reflectionHelper.load(classLoader, className);
                } catch (ClassNotFoundException cnfe) {
                    // ignore
                }
            }
            return injectedClass;
        }
        return null;
    }

    /**
     * A null name returns null, while a name that no registered loader can load raises
     * GenesisException.
     */
    @Override
    public <T> T getInstance(String className) {
        if (className != null) {
            Class<? extends T> injectedClass = loadClass(className);
            if (injectedClass != null) {
                return getInstance(injectedClass);
            }
            throw new GenesisException("Class not found '" + className + "'");
        }
        return null;
    }

    protected Annotation getQualifierAnnotation(AnnotatedElement annotatedElement) {
        for (Annotation elementAnnotation : annotatedElement.getAnnotations()) {
            Class<?> annotationType = elementAnnotation.annotationType();
            if (annotationType.isAnnotationPresent(Qualifier.class)) {
                return elementAnnotation;
            }
            if (annotationType.isAnnotationPresent(jakarta.inject.Qualifier.class)) {
                return elementAnnotation;
            }

        }
        return null;
    }

    protected <T> T get(Class<T> instanceClass, boolean isProvider, AnnotatedElement annotatedElement, InjectionContext ctx) {
        Annotation annotation = null;
        if (annotatedElement != null) {
            annotation = getNameAnnotation(annotatedElement);
            if (annotation == null) {
                annotation = getQualifierAnnotation(annotatedElement);
                if ((annotation == null) && (annotatedElement instanceof Parameter)) {
                    Parameter parameter = (Parameter) annotatedElement;
                    if (parameter.getDeclaringExecutable() != null) {
                        annotation = getQualifierAnnotation(parameter.getDeclaringExecutable());
                    }
                }
            }
        }

        // A class already on the context's creation stack is refused as a circular dependency,
        // before any supplier is looked up or created.
        if (ctx.creationStack.contains(instanceClass)) {
            throw new GenesisException("Circular dependency detected during creation of '" + instanceClass + "', stack = " + ctx.creationStack.toString());
        }

        @SuppressWarnings("unchecked")
        Supplier<T> supplier = (Supplier<T>) suppliers.get(instanceClass);
        if (supplier == null) {
            @SuppressWarnings("unchecked")
            Binding<T> binding = (Binding<T>) bindings.get(instanceClass);

            if (binding != null) {
                // A bound class gets a supplier built from the binding's implementation class,
                // instance and scope; only this main supplier receives the implementation class
                // processors.
                supplier = new Supplier<T>(instanceClass, binding.implementationClass, binding.getInstance(), this, binding.getScope());
                supplier.setImplementationClassProcessors(implementationClassProcessors);

                // Named bindings become extra suppliers keyed by name, and annotation-class
                // bindings below become suppliers keyed by annotation type.
                if (binding.nameBindings != null) {
                    supplier.annotationProviders = new HashMap<String, Supplier<T>>();
                    for (String name : binding.nameBindings.keySet()) {
                        Binding<T> nameBinding = binding.nameBindings.get(name);
                        supplier.annotationProviders.put(name, new Supplier<T>(instanceClass, nameBinding.implementationClass, nameBinding.getInstance(), this,
                                nameBinding.getScope()));
                    }
                }

                if (binding.annotationClassBindings != null) {
                    supplier.annotationClassProviders = new HashMap<Class<? extends Annotation>, Supplier<T>>();
                    for (Class<? extends Annotation> annotationClass : binding.annotationClassBindings.keySet()) {
                        Binding<T> annotationClassBinding = binding.annotationClassBindings.get(annotationClass);
                        supplier.annotationClassProviders.put(annotationClass, new Supplier<T>(instanceClass, annotationClassBinding.implementationClass, annotationClassBinding.getInstance(), this,
                                annotationClassBinding.getScope()));
                    }
                }
            } else {
                // An unbound class gets a supplier with no implementation class, instance or
                // scope.
                supplier = new Supplier<T>(instanceClass, null, null, this, null);
                supplier.setImplementationClassProcessors(implementationClassProcessors);
            }
            suppliers.put(instanceClass, supplier);
        }
        // For a provider, nothing is created now; the supplier and annotation are captured and
        // used on each later call to get().
        if (isProvider) {
            Supplier<T> finalProvider = supplier;
            Annotation finalAnnotation = annotation;
            InjectionContext parentCtx = ctx;
            // Implements both the javax and jakarta Provider types so it can be assigned to a
            // field or parameter of either kind.
            return (T) new AnyProvider<T>() {
                @Override
                public T get() {
                    // If the parent context still has classes on its creation stack, the injection
                    // that received this provider has not finished, and the call is refused.
                    if (!parentCtx.creationStack.isEmpty()) {
                        throw new GenesisException("Provider 'get()' invoked before parent injection finished (probably in a constructor).");
                    }
                    // Each get() is a separate request with its own context and its own
                    // post-processing.
                    InjectionContext ctx = new InjectionContext();
                    T t = (T) finalProvider.getInstance(AbstractInjector.this, finalAnnotation, ctx);
                    postProcess(ctx);
                    return t;
                }
            };
        } else {
            return (T) supplier.getInstance(this, annotation, ctx);
        }
    }

    /**
     * Every registered loader is combined with every finder, and the last non-null answer wins;
     * for example, if two finders both answer for the same loader, the later-registered finder's
     * class is used. With no answer, the requested class itself is returned.
     */
    public <T> Class<? extends T> getImplementationClass(Class<T> injectedClass) {
        if (modules == null) {
            setup();
            postSetup();
        }
        Class<? extends T> implementationClass = null;
        for (ClassLoader classLoader : registeredClassLoaders) {
            for (ImplementationFinder implementationFinder : implementationFinders) {
                Class<? extends T> implementationClassFromModule = implementationFinder.find(classLoader, injectedClass);
                if (implementationClassFromModule != null) {
                    implementationClass = implementationClassFromModule;
                }
            }
        }
        if (implementationClass != null) {
            return implementationClass;
        }
        return injectedClass;
    }


    /**
     * Fails with GenesisException rather than returning null when no module registered a context
     * for the scope.
     */
    public ScopeContext getContext(Class<?> scope) {
        ScopeContext context = contexts.get(scope);
        if (context == null) {
            throw new GenesisException("No context defined for scope '" + scope.getCanonicalName() + "'");
        }
        return context;
    }

    /**
     * Returns null when no module registered a value supplier for the annotation type.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Annotation> ValueSupplier<T, ?> getValueSupplier(Class<T> annotation) {
        return (ValueSupplier<T, ?>) valueSuppliers.get(annotation);
    }

    protected boolean isScopeAnnotation(Class<? extends Annotation> annotationType) {
        if (annotationType.isAnnotationPresent(Scope.class)) {
            return true;
        }
        if (annotationType.isAnnotationPresent(jakarta.inject.Scope.class)) {
            return true;
        }
        for (Class<? extends Annotation> singletonAnnotation : singletonAnnotations) {
            if (annotationType.equals(singletonAnnotation)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isSingleton(Class<? extends Annotation> scopeAnnotationType) {
        if (Singleton.class.equals(scopeAnnotationType)) {
            return true;
        }
        if (jakarta.inject.Singleton.class.equals(scopeAnnotationType)) {
            return true;
        }
        return singletonAnnotations.contains(scopeAnnotationType);
    }

    protected Annotation getNameAnnotation(AnnotatedElement annotatedElement) {
        if (annotatedElement.isAnnotationPresent(Named.class)) {
            return annotatedElement.getAnnotation(Named.class);
        }
        if (annotatedElement.isAnnotationPresent(jakarta.inject.Named.class)) {
            return annotatedElement.getAnnotation(jakarta.inject.Named.class);
        }
        return null;
    }

}
