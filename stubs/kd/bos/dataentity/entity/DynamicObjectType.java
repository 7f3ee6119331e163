// Stand-in for the host platform's entity type: only its name.
package kd.bos.dataentity.entity;

public class DynamicObjectType {

	private final String name;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
