// Stand-in for pojomatic's PropertyDifferences (see org.pojomatic.annotations.AutoProperty for why).
package org.pojomatic.diff;

import java.util.List;

/**
 * The differing properties of two objects, in declaration order.
 */
public class PropertyDifferences {
	private final List<Difference> differences;

	public PropertyDifferences(List<Difference> differences) {
		this.differences = differences;
	}

	public List<Difference> differences() {
		return differences;
	}
}
