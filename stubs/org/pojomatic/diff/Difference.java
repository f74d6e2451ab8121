// Stand-in for pojomatic's Difference (see org.pojomatic.annotations.AutoProperty for why).
package org.pojomatic.diff;

/**
 * One property whose values differ.
 */
public class Difference {
	private final String propertyName;
	private final Object leftValue;
	private final Object rightValue;

	public Difference(String propertyName, Object leftValue, Object rightValue) {
		this.propertyName = propertyName;
		this.leftValue = leftValue;
		this.rightValue = rightValue;
	}

	public String propertyName() {
		return propertyName;
	}

	public Object leftValue() {
		return leftValue;
	}

	public Object rightValue() {
		return rightValue;
	}
}
