package com.nortedor.nortedor.swing;

import com.nortedor.nortedor.Nortedor;

/**
	An implementation of Mapper which looks for Integer values
	to be nortedor actions and substitutes them with their
	String descriptions.  Used in graphical depictions
	of Metadata action.
*/
public class ActionMapper implements Mapper {
	/**
		The Nortedor we are using to get descriptions for the action integers 
	*/
	Nortedor nortedor;
		
	/**
		Create a Mapper to describe actions for thi Nortedor
	*/
	public ActionMapper (Nortedor nortedor) {
		super ();
		
		this.nortedor = nortedor;
	}
		
	
	//------------------------------
	//    Mapper methods
	//------------------------------
	
	
	/**
		Returns a description of the action if given an integer representing
		an action.
	*/
	public Object get (Object from) {
		// Only Integer values are treated as actions; anything else, null included, passes through
		// unchanged. The static describeAction is used, so the nortedor field is not read
		// here.
		if (from instanceof Integer)
			return Nortedor.describeAction ((Integer) from);
		return from;
	}
}
