package com.renvaro.services;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP array of primitive values. The collection element carries the collection namespace and
 * name; each item is written as an element named by getItemName() in getItemNamespace().
 *
 * @param <T> the item type
 */
public abstract class WcfSoapPrimitiveCollection<T extends WcfSoapPrimitive<?>> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    private final String _namespace;
    private final String _name;

    protected WcfSoapPrimitiveCollection(String namespace, String name) {
        _namespace = namespace;
        _name = name;
    }

    protected WcfSoapPrimitiveCollection(String namespace, String name, List<T> items) {
        super(items);
        _namespace = namespace;
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /**
     * The element name of each item.
     */
    public abstract String getItemName();

    /**
     * The namespace of each item element.
     */
    public abstract String getItemNamespace();

    /**
     * The class of the items held.
     */
    public abstract Class<? extends WcfSoapPrimitive<?>> getItemType();
}
