package de.velnovex.datasynchronization.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Das annotierte Element ist nie {@code null}.
 *
 * <p>Declaration targets are needed for qualified types such as {@code @NotNull SyncKey.Adapter},
 * where a type-use-only annotation is not allowed; TYPE_USE covers type arguments and arrays.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE,
        ElementType.RECORD_COMPONENT, ElementType.TYPE_USE})
public @interface NotNull {
}
