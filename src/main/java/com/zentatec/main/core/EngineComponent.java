/*
 * Contract for a component advanced by one boolean-returning update step.
 */
package com.zentatec.main.core;

public interface EngineComponent {
	public boolean update();
}
