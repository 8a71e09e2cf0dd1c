/*
 * Stand-in for the record framework (com.belraria.oasis), which is not in this repository.
 */
package com.belraria.oasis.async;

public interface AsyncCallable<V> {
	V call() throws Exception;
}
