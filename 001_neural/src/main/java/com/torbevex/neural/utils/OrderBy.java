/*
 * Implemented by types that supply an ordering string through orderBy().
 */
package com.torbevex.neural.utils;

public interface OrderBy {
		
	public String orderBy() ;
	
}
