/*
 * Exercises DefaultInjector end to end: constructor, field and setter injection with javax and
 * jakarta annotations, implementation lookup by convention and by custom finders, module bindings,
 * named and qualified bindings, singleton and block scopes, providers, value suppliers, post
 * construction hooks, processors and injection into existing objects. Most failures are checked
 * through the innermost cause of a GenesisException, so each expected text belongs to that cause,
 * not the outer wrapper.
 */
package org.cyreto.genesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Qualifier;
import javax.inject.Singleton;

import org.cyreto.common.exception.GenesisException;
import org.cyreto.genesis.example.Example;
import org.cyreto.genesis.example.Greeter;
import org.cyreto.genesis.example.impl.GreeterImpl;
import org.cyreto.genesis.impl.AbstractModule;
import org.cyreto.genesis.impl.DefaultInjector;
import org.cyreto.genesis.impl.ImplementationFinder;
import org.cyreto.genesis.impl.scope.NoScope;
import org.cyreto.genesis.impl.scope.ScopeContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class InjectorTest {

    /**
     * Fails unless the call throws GenesisException, then follows getCause() to the innermost
     * throwable and returns its message; callers use startsWith, so only the opening words are
     * fixed.
     */
    static String rootCause(Executable call) {
        Throwable t = assertThrows(GenesisException.class, call);
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage();
    }

    static class Engine {
    }

    static class Base {
        @Inject
        Engine inherited;
    }

    static class Car extends Base {
        final Engine engine;
        @jakarta.inject.Inject
        Engine jakartaField;
        Engine viaSetter;

        @Inject
        Car(Engine engine) {
            this.engine = engine;
        }

        @Inject
        public void setViaSetter(Engine viaSetter) {
            this.viaSetter = viaSetter;
        }
    }

    /**
     * CycleA's constructor needs CycleB and CycleB's needs CycleA, so neither can be built first;
     * the test expects "Circular dependency detected".
     */
    static class CycleA {
        @Inject
        CycleA(CycleB b) {
        }
    }

    static class CycleB {
        @Inject
        CycleB(CycleA a) {
        }
    }

    static class NoInjectConstructor {
        NoInjectConstructor(Engine engine) {
        }
    }

    @Test
    public void createsObjectWithItsDependencies() {
        // No bindings are needed here: Engine and Car are concrete classes.
        Injector injector = new DefaultInjector(new AbstractModule() {
        });
        Car car = injector.getInstance(Car.class);
        assertNotNull(car.engine);
        assertNotNull(car.inherited);
        assertNotNull(car.jakartaField);
        assertNotNull(car.viaSetter);
        assertTrue(rootCause(() -> injector.getInstance(CycleA.class)).startsWith("Circular dependency detected"));
        assertTrue(rootCause(() -> injector.getInstance(NoInjectConstructor.class)).startsWith("No suitable constructor found"));
    }

    interface Unimplemented {
    }

    @Test
    public void findsImplementationByConvention() {
        Injector injector = new DefaultInjector(new Example.ExampleModule());
        // ExampleModule binds only Name; Greeter resolves to GreeterImpl by the impl package and
        // Impl suffix rule, and GreeterImpl's injected Name yields "world".
        assertEquals(GreeterImpl.class, injector.getImplementationClass(Greeter.class));
        assertEquals("Hello, world!", injector.getInstance(Greeter.class).greet());
        // With no impl class present the interface itself comes back as the implementation class,
        // and creating it then fails.
        assertEquals(Unimplemented.class, injector.getImplementationClass(Unimplemented.class));
        assertTrue(rootCause(() -> injector.getInstance(Unimplemented.class)).startsWith("Can not create singleton of interface"));

        Injector withFinder = new DefaultInjector(new AbstractModule() {
            @Override
            public void configure() {
                super.configure();
                registerImplementationFinder(new ImplementationFinder() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <T> Class<? extends T> find(ClassLoader classLoader, Class<T> injectedClass) {
                        // Returns World only for Name and null otherwise; this module binds
                        // nothing, so Name comes from the finder.
                        return injectedClass == Example.Name.class ? (Class<? extends T>) Example.World.class : null;
                    }
                });
            }
        });
        assertEquals("world", withFinder.getInstance(Example.Name.class).get());
    }

    @Test
    public void loadsAndCreatesByClassName() {
        Injector injector = new DefaultInjector(new Example.ExampleModule());
        assertEquals(GreeterImpl.class, injector.getImplementationClass("org.cyreto.genesis.example.Greeter"));
        Greeter greeter = injector.getInstance("org.cyreto.genesis.example.Greeter");
        assertEquals("Hello, world!", greeter.greet());
        // Here the expected text is the thrown exception's own message, compared exactly.
        GenesisException e = assertThrows(GenesisException.class, () -> injector.getInstance("no.such.Clazz"));
        assertEquals("Class not found 'no.such.Clazz'", e.getMessage());
    }

    interface Shop {
    }

    static class CheapShop implements Shop {
    }

    static class DearShop implements Shop {
    }

    @Singleton
    static class Counter {
    }

    static class Plain {
    }

    @Test
    public void bindsInModule() {
        DearShop ready = new DearShop();
        Injector injector = new DefaultInjector(new AbstractModule() {
            @Override
            public void configure() {
                super.configure();
                bind(Shop.class).to(CheapShop.class);
                bind(DearShop.class).toInstance(ready);
                // Counter carries @Singleton, yet with this NoScope binding the test expects a new
                // instance per call, so the binding's scope is used instead of the annotation.
                bind(Counter.class).in(NoScope.class);
                // The reverse case: Plain has no annotation and is shared only through its
                // Singleton binding.
                bind(Plain.class).in(Singleton.class);
            }
        });
        assertInstanceOf(CheapShop.class, injector.getInstance(Shop.class));
        assertSame(ready, injector.getInstance(DearShop.class));
        assertNotSame(injector.getInstance(Counter.class), injector.getInstance(Counter.class));
        assertSame(injector.getInstance(Plain.class), injector.getInstance(Plain.class));
    }

    @Qualifier
    @Retention(RetentionPolicy.RUNTIME)
    @interface Cheap {
    }

    static class Customer {
        @Inject
        @Named("dear")
        Shop field;
        Shop setter;
        final Shop constructor;

        @Inject
        Customer(@Cheap Shop constructor) {
            this.constructor = constructor;
        }

        @Inject
        public void setSetter(@jakarta.inject.Named("cheap") Shop setter) {
            this.setter = setter;
        }
    }

    /**
     * Nothing is bound under "none", so the test expects "No binding found for annotation
     * javax.inject.Named".
     */
    static class Unbound {
        @Inject
        @Named("none")
        Shop shop;
    }

    @Test
    public void resolvesNamedAndQualifiedBindings() {
        Injector injector = new DefaultInjector(new AbstractModule() {
            @Override
            public void configure() {
                super.configure();
                bind(Shop.class).named("cheap").to(CheapShop.class);
                bind(Shop.class).named("dear").to(DearShop.class);
                bind(Shop.class).annotatedWith(Cheap.class).to(CheapShop.class);
            }
        });
        Customer customer = injector.getInstance(Customer.class);
        assertInstanceOf(DearShop.class, customer.field);
        assertInstanceOf(CheapShop.class, customer.setter);
        assertInstanceOf(CheapShop.class, customer.constructor);
        assertTrue(rootCause(() -> injector.getInstance(Unbound.class)).startsWith("No binding found for annotation javax.inject.Named"));
    }

    @jakarta.inject.Singleton
    static class JakartaSingleton {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Shared {
    }

    @Shared
    static class SharedThing {
    }

    @Test
    public void createsSingletonsOncePerInjector() {
        AbstractModule module = new AbstractModule() {
            @Override
            public void configure() {
                super.configure();
                bindSingletonScope(Shared.class);
            }
        };
        Injector injector = new DefaultInjector(module);
        for (Class<?> singletonClass : new Class<?>[] {Counter.class, JakartaSingleton.class, SharedThing.class}) {
            assertSame(injector.getInstance(singletonClass), injector.getInstance(singletonClass));
            // Singletons live per injector: a second DefaultInjector from the same module object
            // returns a different instance, for each of the three ways of marking a singleton.
            assertNotSame(injector.getInstance(singletonClass), new DefaultInjector(module).getInstance(singletonClass));
        }
    }

    /**
     * Tied in the module to scopeContext, so RequestData instances are kept between enter() and
     * exit() of that context.
     */
    @javax.inject.Scope
    @Retention(RetentionPolicy.RUNTIME)
    @interface Request {
    }

    @Request
    static class RequestData {
    }

    @Test
    public void scopesInstancesToBlocks() {
        ScopeContext scopeContext = new ScopeContext();
        Injector injector = new DefaultInjector(new AbstractModule() {
            @Override
            public void configure() {
                super.configure();
                bindScope(Request.class, scopeContext);
            }
        });
        // Traced: getting RequestData outside a block throws, exit() before enter() throws, a
        // second enter() throws; inside a block gets return one instance, and after exit() and
        // enter() a seeded object is what getInstance returns.
        assertThrows(GenesisException.class, () -> injector.getInstance(RequestData.class));
        assertThrows(GenesisException.class, scopeContext::exit);
        scopeContext.enter();
        assertThrows(GenesisException.class, scopeContext::enter);
        RequestData first = injector.getInstance(RequestData.class);
        assertSame(first, injector.getInstance(RequestData.class));
        scopeContext.exit();
        scopeContext.enter();
        RequestData seeded = new RequestData();
        scopeContext.seed(RequestData.class, seeded);
        assertSame(seeded, injector.getInstance(RequestData.class));
        scopeContext.exit();
    }

    /**
     * Provider injection through a javax field, a jakarta setter and a jakarta constructor
     * parameter.
     */
    static class Providers {
        @Inject
        Provider<Engine> javaxField;
        jakarta.inject.Provider<Engine> jakartaSetter;
        final jakarta.inject.Provider<Engine> jakartaConstructor;

        @jakarta.inject.Inject
        Providers(jakarta.inject.Provider<Engine> jakartaConstructor) {
            this.jakartaConstructor = jakartaConstructor;
        }

        @jakarta.inject.Inject
        public void setJakartaSetter(jakarta.inject.Provider<Engine> jakartaSetter) {
            this.jakartaSetter = jakartaSetter;
        }
    }

    /**
     * Calls get() while its own constructor runs; the test expects "Provider 'get()' invoked
     * before".
     */
    static class EarlyGet {
        @Inject
        EarlyGet(Provider<Engine> engine) {
            engine.get();
        }
    }

    @Test
    public void injectsProviders() {
        Injector injector = new DefaultInjector(new AbstractModule() {
        });
        Providers providers = injector.getInstance(Providers.class);
        // Engine is unscoped, so each get() creates a fresh one.
        assertNotSame(providers.javaxField.get(), providers.javaxField.get());
        assertNotNull(providers.jakartaSetter.get());
        assertNotNull(providers.jakartaConstructor.get());
        assertTrue(rootCause(() -> injector.getInstance(EarlyGet.class)).startsWith("Provider 'get()' invoked before"));
    }

    @Qualifier
    @Retention(RetentionPolicy.RUNTIME)
    @interface Config {
        String value();
    }

    static class Settings {
        @Config("name")
        String name;
        final Integer port;
        final Long size;
        final Boolean on;
        final int count;

        @Inject
        Settings(@Config("80") Integer port, @Config("7") Long size, @Config("true") Boolean on, @Config("3") int count) {
            this.port = port;
            this.size = size;
            this.on = on;
            this.count = count;
        }
    }

    @Test
    public void suppliesValues() {
        Injector injector = new DefaultInjector(new AbstractModule() {
            @Override
            public void configure() {
                super.configure();
                // Gives "text " plus the value for String targets and the bare value otherwise;
                // the assertions expect "80", "7", "true" and "3" to arrive as Integer 80, Long 7,
                // Boolean true and int 3, and the name field to be filled although it has no
                // @Inject.
                bindValueSupplier(Config.class, (ValueSupplier<Config, String>) (annotation, instanceClass) ->
                        instanceClass == String.class ? "text " + annotation.value() : annotation.value());
            }
        });
        Settings settings = injector.getInstance(Settings.class);
        assertEquals("text name", settings.name);
        assertEquals(80, settings.port);
        assertEquals(7L, settings.size);
        assertEquals(true, settings.on);
        assertEquals(3, settings.count);
    }

    static class Initialized {
        int calls;
        @Inject
        Engine engine;

        @javax.annotation.PostConstruct
        void init() {
            calls++;
        }
    }

    static class JakartaInitialized {
        int calls;

        @jakarta.annotation.PostConstruct
        void init() {
            calls++;
        }
    }

    static class TurboEngine extends Engine {
    }

    @Test
    public void postProcessesCreatedObjects() {
        Map<Object, Set<Object>> processed = new IdentityHashMap<>();
        Injector injector = new DefaultInjector(new AbstractModule() {
        }, new AbstractModule() {
            @Override
            public void configure() {
                super.configure();
                // processed::put stores each pair the post processor receives; the test expects
                // Initialized mapped to exactly the Engine injected into it.
                registerPostProcessor(processed::put);
                // Swaps Engine for TurboEngine and leaves other classes alone, so
                // Initialized.engine becomes a TurboEngine.
                registerImplementationClassProcessor((implementationClass, i, ctx) ->
                        implementationClass == Engine.class ? TurboEngine.class : implementationClass);
            }
        });
        Initialized initialized = injector.getInstance(Initialized.class);
        assertEquals(1, initialized.calls);
        assertEquals(1, injector.getInstance(JakartaInitialized.class).calls);
        assertInstanceOf(TurboEngine.class, initialized.engine);
        assertEquals(Set.of(initialized.engine), processed.get(initialized));
    }

    static class Target {
        @Inject
        Engine engine;
        Injector injector;

        /**
         * After injection this setter holds the very injector that did the work.
         */
        @Inject
        public void setInjector(Injector injector) {
            this.injector = injector;
        }
    }

    @Named("annotated")
    static class AnnotatedInjector extends DefaultInjector {
        AnnotatedInjector(org.cyreto.genesis.Module... modules) {
            super(modules);
        }
    }

    @Test
    public void injectsExistingObject() {
        Injector injector = new DefaultInjector(new AbstractModule() {
        });
        Target target = new Target();
        // Fills an object built with new: its @Inject field and setter are set without the
        // injector creating Target.
        injector.injectMembers(target);
        assertNotNull(target.engine);
        assertSame(injector, target.injector);
        Injector annotated = new AnnotatedInjector(new AbstractModule() {
        });
        assertSame(annotated, annotated.getInstance(Target.class).injector);
    }

}
