/*
 * Chooses one ReflectionFactory when the class loads and sends every static helper through it. The
 * full implementation is used when it can be loaded and cast by name; otherwise the plain base
 * factory is created. The choice is fixed for the life of the class, so every lookup and rendering
 * call uses the same factory.
 */
package unnamed;

public abstract class ReflectionHolder {
    public static final ReflectionFactory factory;
    public static final KotlinClass[] EMPTY_K_CLASSES;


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
        EMPTY_K_CLASSES = new KotlinClass[0];
    }

    public static KotlinFunction function(FunctionReference jClass) {
        return ReflectionHolder.factory.function(jClass);
    }

    public static KotlinClass getOrCreateKotlinClass(Class jClass) {
        return ReflectionHolder.factory.getOrCreateKotlinClass(jClass);
    }

    public static KotlinPackage getOrCreateKotlinPackage(Class c) {
        return ReflectionHolder.factory.getOrCreateKotlinPackage(c, "");
    }

    public static KotlinTypeParameter typeParameter(TypeParameterInfo typeParameter) {
        return ReflectionHolder.factory.typeParameter(typeParameter);
    }

    public static String renderFunction(FunctionObject function) {
        return ReflectionHolder.factory.renderFunction(function);
    }

    public static String renderLambda(LambdaObject lambda) {
        return ReflectionHolder.factory.renderLambda(lambda);
    }
}
