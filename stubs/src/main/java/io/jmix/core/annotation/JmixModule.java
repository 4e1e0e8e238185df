// Stand-in for Jmix: marks a configuration as a module and names the modules it depends on.
package io.jmix.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JmixModule {

    Class<?>[] dependsOn() default {};
}
