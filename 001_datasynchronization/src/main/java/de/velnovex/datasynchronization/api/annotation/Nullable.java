package de.velnovex.datasynchronization.api.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Das annotierte Element darf {@code null} sein.
 *
 * <p>Retained at run time because Guice treats any annotation named {@code Nullable} on a
 * {@code @Provides} method or an injection point as permission to provide or inject null.
 * TYPE_USE allows it in type arguments such as {@code CompletableFuture<@Nullable PlayerData>}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE,
        ElementType.RECORD_COMPONENT, ElementType.TYPE_USE})
public @interface Nullable {
}
