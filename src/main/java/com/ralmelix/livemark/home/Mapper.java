/*
 * Single-method contract that turns a message of type C into a result of type R.
 */
package com.ralmelix.livemark.home;

public interface Mapper<C, R> {
	abstract R map(C msg);
}
