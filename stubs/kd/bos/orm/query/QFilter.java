// Stand-in for the host platform's query filter: "=" and "in" on a property path, joined by and.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

	private final String property;

	private final String cp;

	private final Object value;

	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		ands.add(filter);
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** Whether a stored entity meets this filter and those joined to it, comparing as a database column would. */
	public boolean matches(DynamicObject entity) {
		Object found = entity;
		for (String name : property.split("\\.")) {
			found = found instanceof DynamicObject ? ((DynamicObject) found).get(name) : null;
		}
		Object column = column(found);
		boolean met = "in".equals(cp) ? Arrays.stream((Object[]) value).anyMatch(v -> Objects.equals(column(v), column))
				: Objects.equals(column(value), column);
		return met && ands.stream().allMatch(filter -> filter.matches(entity));
	}

	private static Object column(Object value) {
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null ? null : value.toString();
	}
}
