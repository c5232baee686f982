package com.app.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marker only, kept in source.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface ResourceKey
{
}
