/*
 * Stand-in for the IAIK library type that the iaik/ sources of this tree use and no package
 * registry serves; written from those callers alone. Creates registered implementations of a type.
 */
package iaik.utils;

import java.util.HashMap;
import java.util.Map;

public class Factory {

	private final Map<Class<?>, Class<?>> implementations = new HashMap<Class<?>, Class<?>>();
	private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	protected Factory() {
	}

	/**
	 * An instance of the class registered for objectType (or of objectType itself), built with
	 * parameters as its one constructor argument when they are given; reused unless doNotReuse.
	 */
	protected Object create(Class objectType, Object parameters, boolean doNotReuse) throws InstantiationException {
		if (!doNotReuse && instances.containsKey(objectType)) {
			return instances.get(objectType);
		}
		Class<?> type = implementations.containsKey(objectType) ? implementations.get(objectType) : objectType;
		Object created;
		try {
			created = parameters == null ? type.getDeclaredConstructor().newInstance()
					: type.getConstructor(parameters.getClass()).newInstance(parameters);
		} catch (ReflectiveOperationException e) {
			throw new InstantiationException("Cannot create " + type.getName() + ": " + e);
		}
		if (!doNotReuse) {
			instances.put(objectType, created);
		}
		return created;
	}

	protected void register(Class interfaceType, Object parameters, Class implementingClass) {
		implementations.put(interfaceType, implementingClass);
		instances.remove(interfaceType);
	}
}
