package com.bellelor.swing.table;

import com.nortedor.nortedor.swing.Mapper;

import java.util.Dictionary;

/**
 * Provides a method to convert from objects representing an aspect of the value of one
 * item to the equivalent aspect of a matching object in the same context, using a
 * <tt>Dictionary</tt> object to represent the associated objects in the new context.<p>
 *
 * It is always good practise for components of the Swing Fortress to allow the substitution
 * of a table of values for the value itself when displaying or editing the value. Mappers
 * provide the means to perform those mappings.
 * 
 * @see Mapper
 */
public class DictionaryMapper implements Mapper {

    /**
     * Returns, from a dictionary associated with it, a value to use when displaying
     * the aspect of an item which will be used when the baseValue is used.
     *
     * @param from          The value used by the component being displayed
     * @return The mapped value
     */
    public Object get(Object from) {
        // Read through the getter so a subclass can supply the dictionary.
        Dictionary dict = getDictionary();

        // With no dictionary the mapping is the identity.
        if (dict == null) {
            return from;
        }

        // A key that is absent maps to null rather than to from. A null from with a dictionary set
        // throws NullPointerException, as Dictionary.get specifies.
        return dict.get(from);        
    }

    /**
     * Gets the dictionary used for mapping
     *
     * @return The dictionary associated with this mapper
     */
    public Dictionary getDictionary() {
        return dictionary;
    }

    /**
     * Sets the dictionary used for mapping
     *
     * @param dictionary The dictionary of representations to use for this mapper
     */
    public void setDictionary(Dictionary dictionary) {
        this.dictionary = dictionary;
    }


    private Dictionary dictionary;

}
