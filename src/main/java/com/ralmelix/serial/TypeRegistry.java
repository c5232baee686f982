package com.ralmelix.serial;

import java.util.HashMap;
import java.util.Map;

public class TypeRegistry {
		
	private static Map<Integer, Class<? extends NetworkSerializable>> idToClass = new HashMap<>();
	private static Map<Class<? extends NetworkSerializable>, Integer> classToId = new HashMap<>();
		
	private TypeRegistry() { }
	
	/**
	 * @param id The ID of the type.
	 * @param clazz Class type associated with the ID.
	 */
	public static void register(int id, Class<? extends NetworkSerializable> clazz) {
		Class<? extends NetworkSerializable> existing = idToClass.get(id);
		if(existing != null) {
			if(existing == clazz) {
				// assigning the same thing again is OK with no effects
				return;
			}
			throw new IllegalArgumentException("Type " + id + " cannot be assigned with " + clazz 
					+ " as it is already assigned to " + existing);
		}
		
		idToClass.put(id, clazz);
		classToId.put(clazz, id);
	}
	
	public static Class<? extends NetworkSerializable> getClassById(int id) {
		return idToClass.get(id);
	}
	
	public static int getId(Class<? extends NetworkSerializable> clazz) {
		Integer result = classToId.get(clazz);
		return result != null ? result : 0;
	}

}
