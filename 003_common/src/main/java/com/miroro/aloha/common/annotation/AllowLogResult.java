/*
 * Marker annotation for methods only, kept at runtime so it can be found by reflection; it carries
 * no values.
 */
package com.miroro.aloha.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
@Documented
public @interface AllowLogResult {
}
