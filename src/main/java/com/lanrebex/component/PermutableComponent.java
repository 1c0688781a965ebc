package com.lanrebex.component;

/**
 * A form component whose states a Form can cycle through to build request permutations.
 */
interface PermutableComponent {

	/**
	 * The number of states; -1 when there are no values to cycle through.
	 */
	int count(Object[] values);

	/**
	 * Move to the next state, wrapping after the last.
	 */
	void next(Object[] values);
}
