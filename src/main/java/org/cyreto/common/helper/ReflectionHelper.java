package org.cyreto.common.helper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Reflection utilities used by the injector.
 */
public class ReflectionHelper {

    /**
     * Get the fields declared by a class and by all its superclasses.
     */
    public List<Field> getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Subclass fields come first, then each superclass in turn. A field hidden by a subclass
        // appears once per declaring class, so names can repeat.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    public <T> Class<T> load(ClassLoader classLoader, String className) throws ClassNotFoundException {
        // The cast is unchecked, so a wrong T only fails where the caller uses the class.
        return (Class<T>) classLoader.loadClass(className);
    }

    /**
     * Find the class named by convention for a given class, e.g. p.impl.FooImpl for p.Foo with "impl" and "Impl".
     *
     * @return the class if the class loader has it and it is a subtype of the given class, else null
     */
    @SuppressWarnings("unchecked")
    public <T> Class<? extends T> findClassWithPostfix(ClassLoader classLoader, Class<T> clazz, String packagePostfix, String classPostfix) {
        // For p.Foo with "impl" and "Impl" this is p.impl.FooImpl. A nested class uses only its
        // simple name, so p.Outer.Inner maps to p.impl.InnerImpl.
        String className = clazz.getPackageName() + "." + packagePostfix + "." + clazz.getSimpleName() + classPostfix;
        try {
            Class<?> foundClass = classLoader.loadClass(className);
            // A class with the conventional name that is not a subtype is ignored, not rejected.
            return clazz.isAssignableFrom(foundClass) ? (Class<? extends T>) foundClass : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Get the first method declared by the class, else by its superclasses in turn, that the predicate accepts.
     */
    public Method findFirstDeclaredMethod(Class<?> clazz, Predicate<Method> predicate) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            // getDeclaredMethods has no fixed order, so "first" is only well defined when at most
            // one method per class matches.
            for (Method method : c.getDeclaredMethods()) {
                if (predicate.test(method)) {
                    return method;
                }
            }
        }
        return null;
    }

}
