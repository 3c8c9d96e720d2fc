/*
 * Marks objects that can reset themselves and go back to a pool for reuse.
 */
package com.lanmeren.common.log;

public interface Cacheable {
	void recycle();
}
