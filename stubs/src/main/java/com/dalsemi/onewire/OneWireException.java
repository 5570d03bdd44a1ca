package com.dalsemi.onewire;

/**
 * Stand-in of the 1-Wire API (no registry serves it): the error of a 1-Wire operation on the
 * simulated bus.
 */
public class OneWireException extends Exception {

	public OneWireException(String sMessage) {
		super(sMessage);
	}
}
