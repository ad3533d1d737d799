/*
 * Converts between lists of UUIDs and a SOAP collection of Guid items, named "ArrayOfGuid" with
 * items named "Guid" in the tempuri.org namespace unless other names are given. The fromList
 * factories wrap each UUID in a Guid and add it, and toList unwraps the items back into UUIDs. The
 * item name, namespace and type are reported through overrides of the base collection's accessors.
 */
package com.renvaro.services;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class GuidCollection extends WcfSoapPrimitiveCollection<Guid> {
    public final static String DefaultCollectionName = "ArrayOfGuid";
    public final static String DefaultItemName = "Guid";

    private final String _itemNamespace;
    private final String _itemName;

    public GuidCollection() {
        super("http://tempuri.org/", DefaultCollectionName);

        _itemNamespace = "http://tempuri.org/";
        _itemName = DefaultItemName;
    }

    /**
     * Uses the default collection and item names, so fromList(list) builds the same names as the
     * no-argument constructor.
     */
    public static GuidCollection fromList(List<UUID> list) {
        return fromList("http://tempuri.org/", DefaultCollectionName, "http://tempuri.org/", DefaultItemName, list);
    }

    public GuidCollection(List<Guid> items) {
        super("http://tempuri.org/", DefaultCollectionName, items);

        _itemNamespace = "http://tempuri.org/";
        _itemName = DefaultItemName;
    }

    public static GuidCollection fromList(String collectionNamespace, String collectionName, List<UUID> list) {
        return fromList(collectionNamespace, collectionName, "http://tempuri.org/", DefaultItemName, list);
    }

    /**
     * Constructors without item parameters fix the item namespace to tempuri.org and the item name
     * to "Guid"; only the two widest overloads take them from the caller.
     */
    public GuidCollection(String collectionNamespace, String collectionName, List<Guid> items) {
        super(collectionNamespace, collectionName, items);

        _itemNamespace = "http://tempuri.org/";
        _itemName = DefaultItemName;
    }

    public static GuidCollection fromList(String collectionNamespace, String collectionName, String itemNamespace, String itemName, List<UUID> list) {
        GuidCollection collection = new GuidCollection(collectionNamespace, collectionName, itemNamespace, itemName);

		// An empty list gives an empty collection, and a null list throws NullPointerException
		// here.
		for (UUID item : list) {
			collection.add(new Guid("http://tempuri.org/", DefaultItemName, item));
		}

        return collection;
    }

    public GuidCollection(String collectionNamespace, String collectionName) {
        super(collectionNamespace, collectionName);

        _itemNamespace = "http://tempuri.org/";
        _itemName = DefaultItemName;
    }

    public GuidCollection(String collectionNamespace, String collectionName, String itemNamespace, String itemName) {
        super(collectionNamespace, collectionName);

        _itemNamespace = itemNamespace;
        _itemName = itemName;
    }

    public GuidCollection(String collectionNamespace, String collectionName, String itemNamespace, String itemName, List<Guid> items) {
        super(collectionNamespace, collectionName, items);

        _itemNamespace = itemNamespace;
        _itemName = itemName;
    }

    @Override
    public String getItemName() {
        return _itemName;
    }

    @Override
    public String getItemNamespace() {
        return _itemNamespace;
    }

    @Override
    public Class<? extends WcfSoapPrimitive<?>> getItemType() {
        return Guid.class;
    }

    /**
     * Builds a new ArrayList in iteration order, so changing the returned list does not change
     * this collection.
     */
    public List<UUID> toList() {
        List<UUID> list = new ArrayList<UUID>();
		Iterator<Guid> iterator = iterator();
		while (iterator.hasNext()) {
			list.add(iterator.next().getValue());
		}
        return list;
    }
}
