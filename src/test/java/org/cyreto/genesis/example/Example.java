/*
 * Runnable demo of both lookup paths: ExampleModule binds Name to World, while Greeter has no
 * binding and is found as GreeterImpl, which in turn receives Name by injection.
 */
package org.cyreto.genesis.example;

import org.cyreto.genesis.Injector;
import org.cyreto.genesis.impl.AbstractModule;
import org.cyreto.genesis.impl.DefaultInjector;

/**
 * Example: {@link Greeter} is found by convention (impl.GreeterImpl), {@link Name} is bound in the module.
 */
public class Example {

    public interface Name {
        public String get();
    }

    public static class World implements Name {
        @Override
        public String get() {
            return "world";
        }
    }

    public static class ExampleModule extends AbstractModule {
        @Override
        public void configure() {
            super.configure();
            // The only binding; Greeter is left to the naming convention.
            bind(Name.class).to(World.class);
        }
    }

    /**
     * Builds one injector and prints both lookups, "world" and "Hello, world!".
     */
    public static void main(String[] args) {
        Injector injector = new DefaultInjector(new ExampleModule());
        System.out.println("Name (bound in the module): " + injector.getInstance(Name.class).get());
        System.out.println("Greeter (found by convention): " + injector.getInstance(Greeter.class).greet());
    }

}
