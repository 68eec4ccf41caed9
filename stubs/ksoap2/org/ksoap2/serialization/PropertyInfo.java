/*
 * Stand-in for the ksoap2 library: only the members this app calls. See README, "Stand-ins".
 */
package org.ksoap2.serialization;

/** A named parameter of a SOAP request. */
public class PropertyInfo {
    public String name;
    public Object value;
    public Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setType(Object type) {
        this.type = type;
    }
}
