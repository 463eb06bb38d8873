/*
 * Rebuilds a stack trace element for a suspended continuation from two sources: its
 * ContinuationMetadata annotation and its label field, which is read by reflection. The label
 * minus one indexes the annotation's line-number table. When a module name is resolved, it is put
 * in front of the class name.
 */
package unnamed;

import java.lang.reflect.Field;

public abstract class DebugMetadataHelper {

    /**
     * Returns the {@link ContinuationMetadata} annotation of the continuation or null in case it is absent.
     */
    public static final ContinuationMetadata getDebugMetadata(SuspendContinuation continuation) {
        return continuation.getClass().getAnnotation(ContinuationMetadata.class);
    }

    /**
     * Returns index of currently executing line as indicated by the continuation's label field.
     * If the label could not be read, returns -1.
     */
    public static final int getResumeLabel(SuspendContinuation continuation) {
        int label;
        try {
            Field field = continuation.getClass().getDeclaredField("label");
            field.setAccessible(true);
            Object value = field.get(continuation);
            Integer integer;
            if (value instanceof Integer) {
                integer = (Integer) value;
            } else {
                integer = null;
            }
            // A field that exists but holds no Integer counts as label 0, which the final
            // subtraction turns into -1, the same result as a failed read.
            label = integer != null ? integer.intValue() : 0;
        } catch (Exception e) {
            return -1;
        }
        // Labels count from 1 here, so label 3 maps to index 2 of lineNumbers.
        return label - 1;
    }

    /**
     * Creates a {@link StackTraceElement} from the {@link ContinuationMetadata} of the continuation.
     */
    public static final StackTraceElement getStackTraceElement(SuspendContinuation continuation) {
        ContinuationMetadata debugMetadata = getDebugMetadata(continuation);
        if (debugMetadata == null) {
            return null;
        }
        if (debugMetadata.version() < 1) {
            return null;
        }
        int label = getResumeLabel(continuation);
        // A negative label gives line -1 instead of indexing the table.
        int lineNumber = label < 0 ? -1 : debugMetadata.lineNumbers()[label];
        String moduleName = ModuleNameResolver.INSTANCE.getModuleName(continuation);
        // With module name m and class C the result reads m/C; without a module it is just C.
        String proxyClass = moduleName == null
                ? debugMetadata.className()
                : new StringBuilder(moduleName).append('/').append(debugMetadata.className()).toString();
        return new StackTraceElement(proxyClass, debugMetadata.methodName(), debugMetadata.sourceFile(), lineNumber);
    }
}
