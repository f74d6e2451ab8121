// Stand-in for pojomatic's Pojomatic (see org.pojomatic.annotations.AutoProperty for why): equality and diff over the fields of @AutoProperty classes.
package org.pojomatic;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.pojomatic.annotations.AutoProperty;
import org.pojomatic.diff.Difference;
import org.pojomatic.diff.PropertyDifferences;

/**
 * Properties are the non-static fields of each class in the hierarchy that carries @AutoProperty,
 * superclass first; a class without any such property is refused, as pojomatic does.
 */
public final class Pojomatic {

	private Pojomatic() {
	}

	public static <T> boolean equals(T left, Object right) {
		if (left == right)
			return true;
		if (left == null || right == null || !areCompatibleForEquals(left.getClass(), right.getClass()))
			return false;
		return diff(left, right).differences().isEmpty();
	}

	public static boolean areCompatibleForEquals(Class<?> left, Class<?> right) {
		return properties(left).equals(properties(right));
	}

	public static <T, S extends T> PropertyDifferences diff(T left, S right) {
		if (left == null || right == null)
			throw new NullPointerException("diff of null");
		List<Difference> differences = new ArrayList<>();
		for (Field f : properties(left.getClass())) {
			try {
				Object l = f.get(left);
				Object r = f.get(right);
				if (!Objects.deepEquals(l, r))
					differences.add(new Difference(f.getName(), l, r));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return new PropertyDifferences(differences);
	}

	private static List<Field> properties(Class<?> clazz) {
		List<Field> result = new ArrayList<>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			if (!c.isAnnotationPresent(AutoProperty.class))
				continue;
			List<Field> own = new ArrayList<>();
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic())
					continue;
				f.setAccessible(true);
				own.add(f);
			}
			result.addAll(0, own);
		}
		if (result.isEmpty())
			throw new IllegalArgumentException("Class " + clazz.getName() + " has no Pojomatic properties");
		return result;
	}
}
