/*
 * Rebuilds a stack trace element for a suspended continuation from two sources: its
 * DebugMetadata annotation and its label field, which is read by reflection. The label
 * minus one indexes the annotation's line-number table.
 */
package unnamed;

import java.lang.reflect.Field;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

public abstract class DebugMetadataHelper {

    /**
     * Returns the {@link DebugMetadata} annotation of the continuation or null in case it is absent.
     */
    public static final DebugMetadata getDebugMetadata(BaseContinuationImpl continuation) {
        return continuation.getClass().getAnnotation(DebugMetadata.class);
    }

    /**
     * Returns index of currently executing line as indicated by the continuation's label field.
     * If the label could not be read, returns -1.
     */
    public static final int getResumeLabel(BaseContinuationImpl continuation) {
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
     * Creates a {@link StackTraceElement} from the {@link DebugMetadata} of the continuation.
     */
    public static final StackTraceElement getStackTraceElement(BaseContinuationImpl continuation) {
        DebugMetadata debugMetadata = getDebugMetadata(continuation);
        if (debugMetadata == null) {
            return null;
        }
        if (debugMetadata.v() < 1) {
            return null;
        }
        int label = getResumeLabel(continuation);
        // A negative label gives line -1 instead of indexing the table.
        int lineNumber = label < 0 ? -1 : debugMetadata.l()[label];
        String moduleName = null;
        // With module name m and class C the result reads m/C; without a module it is just C.
        String moduleAndClass = moduleName == null
                ? debugMetadata.c()
                : new StringBuilder(moduleName).append('/').append(debugMetadata.c()).toString();
        return new StackTraceElement(moduleAndClass, debugMetadata.m(), debugMetadata.f(), lineNumber);
    }
}
