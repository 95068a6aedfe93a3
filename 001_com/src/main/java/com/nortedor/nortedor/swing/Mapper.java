package com.nortedor.nortedor.swing;

/**
	A Mapper maps values of Nortedor model data to swing view data in ways which are dependent on the specific types of model data and who is using the view.
*/
public interface Mapper {
	/**
		Maps the Object OBJ to a different Object or itself.
	*/
	Object get (Object obj);
}
