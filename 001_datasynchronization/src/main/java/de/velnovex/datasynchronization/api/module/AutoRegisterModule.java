package de.velnovex.datasynchronization.api.module;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link SyncModule} implementation class for automatic registration.
 *
 * <p>This annotation is retained at runtime. Annotated classes must still implement {@link SyncModule}.
 *
 * <pre><code> @AutoRegisterModule
 * public class InventoryModule extends AbstractSyncModule { ... }
 * </code></pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoRegisterModule {
}
