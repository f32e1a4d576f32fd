/*
 * Produces instances of one injected type for an AbstractInjector. The main constructor resolves
 * the implementation class from a given instance, an explicit class or the injector. It then takes
 * the scope, either explicit or the first scope annotation on that class, and asks the injector
 * whether that scope is a singleton scope. getInstance routes qualified requests to named or
 * annotation-type sub-suppliers or to a value supplier, and sends non-singleton scoped requests to
 * the scope context. Otherwise it returns a held instance or builds one: processors run once, a
 * constructor is chosen, its parameters are fetched and converted, then members are injected.
 */
package org.cyreto.genesis.impl;

import jakarta.inject.Named;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

import org.cyreto.common.exception.GenesisException;
import org.cyreto.genesis.ImplementationClassProcessor;
import org.cyreto.genesis.ValueSupplier;
import org.cyreto.genesis.impl.scope.NoScope;
import org.cyreto.genesis.impl.scope.ScopeContext;

public class Supplier<T> {

    protected final Class<T> injectedClass;

    protected Class<? extends T> implementationClass;

    /**
     * Set once the processors have run, so prepareImplementationClass does its work at most once
     * per supplier.
     */
    protected boolean implementationClassPrepared;

    /**
     * When true, the first instance built is stored in instance and returned on later calls.
     */
    protected boolean singleton;

    protected Class<? extends Annotation> scope;

    protected T instance;

    protected AbstractInjector injector;

    /**
     * Sub-suppliers for qualified requests, keyed by a jakarta or javax Named value and tried
     * before annotationClassProviders.
     */
    protected Map<String, Supplier<T>> annotationProviders;

    protected Map<Class<? extends Annotation>, Supplier<T>> annotationClassProviders;

    private Set<ImplementationClassProcessor> implementationClassProcessors;

    /**
     * Wraps a ready instance: the injected and implementation classes both become its runtime
     * class, and NoScope leaves it unscoped, so this constructor never touches the null injector.
     */
    public Supplier(T instance) {
        this((Class<T>) instance.getClass(), (Class<? extends T>) instance.getClass(), instance, null, NoScope.class);
    }

    /**
     * With scoped true, the copy is a singleton with no scope, so it builds and keeps its own
     * instance instead of returning to a scope context. With false, it keeps the source's flag and
     * scope. Processors and the prepared flag are not copied.
     */
    public Supplier(Supplier<T> supplier, boolean scoped) {
        this.injector = supplier.injector;
        this.injectedClass = supplier.injectedClass;
        this.instance = supplier.instance;
        this.implementationClass = supplier.implementationClass;

        if (scoped) {
            this.singleton = true;
        } else {
            this.singleton = supplier.singleton;
            this.scope = supplier.scope;
        }
    }

    /**
     * The implementation class is the instance's runtime class, else the given class, else the
     * injector's lookup. The injector may be null only when that lookup is skipped and scope is
     * NoScope, since the other scope paths call the injector.
     */
    public Supplier(Class<T> injectedClass, Class<? extends T> implementationClass, T instance, AbstractInjector injector,
                    Class<? extends Annotation> scope) {

        this.injector = injector;
        this.injectedClass = injectedClass;
        this.instance = instance;

        if (instance != null) {
            this.implementationClass = (Class<? extends T>) instance.getClass();
        } else if (implementationClass != null) {
            this.implementationClass = implementationClass;
        } else {
            this.implementationClass = injector.getImplementationClass(injectedClass);
        }

        // NoScope clears the scope, and a null scope falls back to the class's annotations. For
        // example, a null scope with an implementation class that has no scope annotation gives
        // scope null and singleton false.
        if (scope != null) {
            if (scope != NoScope.class) {
                this.scope = scope;
            }
        } else if (this.implementationClass != null) {
            this.scope = getScopeAnnotationType(this.implementationClass);
        }

        if (this.scope != null) {
            this.singleton = injector.isSingleton(this.scope);
        }
    }

    /**
     * With several scope annotations, the pick follows getAnnotations order, which Java does not
     * specify.
     */
    private Class<? extends Annotation> getScopeAnnotationType(Class<? extends T> implementationClass) {

        for (Annotation classAnnotation : implementationClass.getAnnotations()) {
            Class<? extends Annotation> annotationType = classAnnotation.annotationType();

            if (injector.isScopeAnnotation(annotationType)) {
                return annotationType;
            }
        }

        return null;
    }

    /**
     * The injector argument is used for the scope context and member injection; value suppliers
     * and class processors use the field.
     */
    public Object getInstance(AbstractInjector injector, Annotation annotation, InjectionContext ctx) {

        // Qualified requests never reach construction: a Named value is tried first, then the
        // annotation type, then a value supplier. Sub-suppliers get a null annotation, so they
        // take the unqualified path. For example, @Named("db") with "db" in annotationProviders
        // returns that supplier's instance; a qualifier whose value supplier returns null throws.
        if (annotation != null) {
            if (annotationProviders != null) {
                String name = getAnnotatedName(annotation);
                if (name != null) {
                    Supplier<T> annotationProvider = annotationProviders.get(name);
                    if (annotationProvider != null) {
                        return annotationProvider.getInstance(injector, null, ctx);
                    }
                }
            }

            if (annotationClassProviders != null) {
                Supplier<T> annotationClassProvider = annotationClassProviders.get(annotation.annotationType());
                if (annotationClassProvider != null) {
                    return annotationClassProvider.getInstance(injector, null, ctx);
                }
            }

            Object value = getValueFromSupplier(annotation);

            if (value != null) {
                return value;
            }

            throw new GenesisException("No binding found for annotation " + annotation.annotationType().getCanonicalName()
                    + " (injected class: " + injectedClass.getCanonicalName() + " )");
        }

        // Singleton scopes skip this branch and are cached by this supplier; other scopes let the
        // scope context choose which supplier answers.
        if (scope != null && !singleton && injectedClass != null) {
            ScopeContext scopeContext = injector.getContext(scope);
            Supplier<T> scopedSupplier = scopeContext.get(injectedClass, this, implementationClassProcessors);
            return scopedSupplier.getInstance(injector, null, ctx);
        }

        if (this.instance != null) {
            return this.instance;
        }

        prepareImplementationClass(ctx);

        // The class stays on the creation stack only while the constructor and its parameters are
        // resolved, and it is popped before member injection.
        ctx.creationStack.push(this.injectedClass);

        T newInstance = createInstance(injector, ctx);

        // Cached before member injection, so a lookup through this supplier during member
        // injection gets this same instance.
        if (singleton) {
            this.instance = newInstance;
        }

        ctx.creationStack.pop();

        injector.injectMembers(newInstance, newInstance.getClass(), ctx);

        return newInstance;
    }

    protected String getAnnotatedName(Annotation annotation) {
        if (annotation instanceof Named) {
            return ((Named) annotation).value();
        } else if (annotation instanceof javax.inject.Named) {
            return ((javax.inject.Named) annotation).value();
        }

        return null;
    }

    protected <A extends Annotation> Object getValueFromSupplier(A annotation) {
        Class<A> annotationType = (Class<A>) annotation.annotationType();
        ValueSupplier<A, ?> valueSupplier = injector.getValueSupplier(annotationType);
        if (valueSupplier != null) {
            return valueSupplier.getValue(annotation, injectedClass);
        }

        return null;
    }

    /**
     * Falls back to the injected class, then passes the class through each processor in set order,
     * each receiving the previous result.
     */
    protected void prepareImplementationClass(InjectionContext ctx) {
        if (!implementationClassPrepared) {
            if (implementationClass == null) {
                implementationClass = injectedClass;
            }

            if (implementationClassProcessors != null) {
                for (ImplementationClassProcessor implementationClassProcessor : implementationClassProcessors) {
                    implementationClass = implementationClassProcessor.process(implementationClass, injector, ctx);
                }
            }

            implementationClassPrepared = true;
        }
    }

    protected T createInstance(AbstractInjector injector, InjectionContext ctx) {
        try {
            Constructor<? extends T> constructor = getConstructor(implementationClass);

            if (constructor == null) {
                throw new GenesisException(
                        "No suitable constructor found for injection of class: " + implementationClass.getCanonicalName());
            }

            constructor.setAccessible(true);

            if (constructor.getParameterCount() > 0) {
                Parameter[] parameters = constructor.getParameters();
                Type[] genericParameterTypes = constructor.getGenericParameterTypes();

                Object[] initargs = new Object[parameters.length];

                for (int i = 0; i < parameters.length; i++) {
                    Parameter parameter = parameters[i];
                    Class<?> parameterClass = parameter.getType();

                    boolean isProvider = false;

                    // A Provider parameter makes the injector receive the provided type with
                    // isProvider true, so Provider<Foo> requests Foo. A raw Provider keeps
                    // Provider itself as the requested class.
                    if (javax.inject.Provider.class == parameterClass || jakarta.inject.Provider.class == parameterClass) {
                        isProvider = true;
                        Type genericType = genericParameterTypes[i];

                        if (genericType instanceof ParameterizedType) {
                            ParameterizedType parameterizedType = (ParameterizedType) genericType;
                            Type typeArgument = parameterizedType.getActualTypeArguments()[0];
                            // typeArgument may also be ParameterizedType but this is ignored for now
                            if (typeArgument instanceof Class) {
                                parameterClass = (Class<?>) typeArgument;
                            }
                        }
                    }

                    Object parameterValue = injector.get(parameterClass, isProvider, parameter, ctx);

                    if (isProvider) {
                        initargs[i] = parameterValue;
                    } else {
                        initargs[i] = convertParameter(parameterClass, parameterValue);
                    }

                }

                T t = constructor.newInstance(initargs);

                // Records the instance and its arguments in the context; the no-argument path
                // records it with null.
                ctx.putInjectedObjects(t, initargs);

                return t;
            } else {
                T t = constructor.newInstance();
                ctx.createdInstances.put(t, null);
                return t;
            }
        } catch (Exception e) {
            throw new GenesisException("Can not create singleton for class '" + implementationClass.getCanonicalName() + "'", e);
        }
    }

    /**
     * Null passes through, and a primitive target is boxed first, so int becomes Integer. A String
     * aimed at Integer, Long or Boolean is parsed: "42" gives 42, a malformed number throws
     * NumberFormatException, and any text but "true" in any case gives false. Any other mismatch
     * throws.
     */
    protected Object convertParameter(Class<?> parameterClass, Object parameterValue) {
        if (parameterValue == null)
            return null;

        Class<?> classOfParameterValue = parameterValue.getClass();
        if (parameterClass.isPrimitive()) {
            parameterClass = MethodType.methodType(parameterClass).wrap().returnType();
        }
        if (!parameterClass.isAssignableFrom(classOfParameterValue)) {
            if (parameterValue instanceof String) {
                if (parameterClass.equals(Integer.class)) {
                    return Integer.parseInt((String) parameterValue);
                } else if (parameterClass.equals(Long.class)) {
                    return Long.parseLong((String) parameterValue);
                } else if (parameterClass.equals(Boolean.class)) {
                    return Boolean.parseBoolean((String) parameterValue);
                }
            }

            // other types can't be converted
            throw new GenesisException(
                    "Failed to convert parameter of type " + classOfParameterValue.getCanonicalName() + " to " + parameterClass.getCanonicalName());
        }

        return parameterValue;
    }

    /**
     * The first declared constructor with javax or jakarta Inject wins at once; otherwise the
     * no-argument constructor is used, or null when there is none. Interfaces have no constructors
     * and fail here. With several Inject constructors, the choice follows the unspecified
     * getDeclaredConstructors order.
     */
    public Constructor<? extends T> getConstructor(Class<? extends T> implementationClass) {

        Constructor<?> matchingConstructor = null;

        for (Constructor<?> c : implementationClass.getDeclaredConstructors()) {

            if (c.isAnnotationPresent(javax.inject.Inject.class)) {
                return (Constructor<? extends T>) c;
            }

            if (c.isAnnotationPresent(jakarta.inject.Inject.class)) {
                return (Constructor<? extends T>) c;
            }

            if (c.getParameterCount() == 0) {
                matchingConstructor = c;
            }
        }

        if (matchingConstructor == null && implementationClass.isInterface()) {
            throw new GenesisException("Can not create singleton of interface '" + implementationClass.getCanonicalName() + "'");
        }

        return (Constructor<? extends T>) matchingConstructor;
    }

    /**
     * Stores the given set itself and also passes it to the scope context; setting it after the
     * first build no longer changes the implementation class.
     */
    public void setImplementationClassProcessors(Set<ImplementationClassProcessor> implementationClassProcessors) {
        this.implementationClassProcessors = implementationClassProcessors;
    }

}
