/*
 * Name-to-Attribute table; looking up a missing name throws IllegalArgumentException rather than
 * returning null.
 */
package unnamed;

import java.util.Hashtable;

public final class ObjectRegistry {
	final Hashtable objects;

	public ObjectRegistry() {
		this.objects = new Hashtable();
	}

	public final Attribute getObject(String name) {
		Attribute obj;
		if ((obj = (Attribute)this.objects.get(name)) == null) {
			throw new IllegalArgumentException("Unknown object '"+ name +"'");
		}
		return obj;
	}
}
