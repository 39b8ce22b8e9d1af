/*
 * Abstract named property whose subclasses supply getValue for an instance; by default it is
 * read-only, since setValue always throws UnsupportedOperationException naming the property.
 */
package com.pelrolio;

public abstract class Property {
    private final String name;
    private final Class type;
 
    public Property(Class type, String name) {
        this.name = name;
        this.type = type;
    }
 
    public abstract Object getValue(Object instance);
 
    public String getName() {
        return name;
    }
 
    public void setValue(Object instance, Object value) {
        throw new UnsupportedOperationException(
            "Property " + getName() + " is read-only");
    }

}
