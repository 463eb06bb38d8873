/*
 * Chooses one ReflectionFactory when the class loads and sends every static helper through it. The
 * full implementation is used when it can be loaded and cast by name; otherwise the plain base
 * factory is created. The choice is fixed for the life of the class, so every lookup and rendering
 * call uses the same factory.
 */
package unnamed;

import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.ReflectionFactory;
import kotlin.reflect.KClass;
import kotlin.reflect.KDeclarationContainer;
import kotlin.reflect.KFunction;
import kotlin.reflect.KTypeParameter;
import kotlin.reflect.KVariance;

public abstract class ReflectionHolder {
    public static final ReflectionFactory factory;
    public static final KClass[] EMPTY_K_CLASSES;


    static {
        // Use the full reflection implementation when it is on the classpath.
        ReflectionFactory impl = null;
        try {
            // Loads the implementation by name so that no compile-time dependency exists. The four
            // caught failures leave impl null.
            impl = (ReflectionFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException ignored) {
        }
        // Falls back to the base factory when the full one could not be loaded or cast.
        factory = impl == null ? new ReflectionFactory() : impl;
        // One shared zero-length array, created once here.
        EMPTY_K_CLASSES = new KClass[0];
    }

    public static KFunction function(FunctionReference reference) {
        return ReflectionHolder.factory.function(reference);
    }

    public static KClass getOrCreateKotlinClass(Class jClass) {
        return ReflectionHolder.factory.getOrCreateKotlinClass(jClass);
    }

    public static KDeclarationContainer getOrCreateKotlinPackage(Class c) {
        return ReflectionHolder.factory.getOrCreateKotlinPackage(c, "");
    }

    public static KTypeParameter typeParameter(Object container, String name, KVariance variance, boolean isReified) {
        return ReflectionHolder.factory.typeParameter(container, name, variance, isReified);
    }

    public static String renderFunction(FunctionBase function) {
        return ReflectionHolder.factory.renderLambdaToString(function);
    }

    public static String renderLambda(Lambda lambda) {
        return ReflectionHolder.factory.renderLambdaToString(lambda);
    }
}
