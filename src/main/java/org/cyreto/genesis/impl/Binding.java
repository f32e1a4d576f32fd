/*
 * Fluent record of how one class is supplied: to, toInstance and in each set one field and return
 * the same binding so calls chain, while named and annotatedWith return a child binding for the
 * same bound class. The child maps are created on first use, so a binding with no names or
 * qualifiers keeps both null.
 */
package org.cyreto.genesis.impl;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

/**
 * Binding of a class, configured by a module: implementation class, instance, scope and the bindings by name or qualifier.
 */
public class Binding<T> {

    protected final Class<T> boundClass;

    protected Class<? extends T> implementationClass;

    protected T instance;

    protected Class<? extends Annotation> scope;

    protected Map<String, Binding<T>> nameBindings;

    protected Map<Class<? extends Annotation>, Binding<T>> annotationClassBindings;

    public Binding(Class<T> boundClass) {
        this.boundClass = boundClass;
    }

    public Binding<T> to(Class<? extends T> implementationClass) {
        this.implementationClass = implementationClass;
        return this;
    }

    public Binding<T> toInstance(T instance) {
        this.instance = instance;
        return this;
    }

    public Binding<T> in(Class<? extends Annotation> scope) {
        this.scope = scope;
        return this;
    }

    public Binding<T> named(String name) {
        if (nameBindings == null) {
            nameBindings = new HashMap<>();
        }
        // computeIfAbsent makes a repeated name return the same child, so
        // bind(Shop).named("cheap").to(CheapShop) configures that child, and a later to() under
        // "cheap" replaces its class.
        return nameBindings.computeIfAbsent(name, n -> new Binding<T>(boundClass));
    }

    public Binding<T> annotatedWith(Class<? extends Annotation> annotationClass) {
        if (annotationClassBindings == null) {
            annotationClassBindings = new HashMap<>();
        }
        return annotationClassBindings.computeIfAbsent(annotationClass, a -> new Binding<T>(boundClass));
    }

    public T getInstance() {
        return instance;
    }

    public Class<? extends Annotation> getScope() {
        return scope;
    }

}
