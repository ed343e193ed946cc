/*
 * Marker annotation with no elements, and no retention or target declared.
 */
package com.torvaren.common.annotation;

public @interface ProcessElapsed {
}
