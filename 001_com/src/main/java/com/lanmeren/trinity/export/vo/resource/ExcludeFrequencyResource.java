/*
 * Holds exclude frequency tables by uid through the inherited storage and rendering.
 */
package com.lanmeren.trinity.export.vo.resource;

public class ExcludeFrequencyResource extends ResourceUtil {
}
