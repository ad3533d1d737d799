/*
 * Builds Permission objects from an action and resource pair: two shared constants made at class
 * load, plus a fresh one for each form name.
 */
package com.renvaro.business;

import com.renvaro.services.identity.Permission;

/**
 * Well-known permissions granted by the Identity service.
 */
public final class UserPermissions {

    /** Grants access to every form ("Access" on "AllForms"). */
    public static final Permission AccessAllForms = create("Access", "AllForms");

    /** Grants every permission ("Administer" on "System"). */
    public static final Permission AdministerSystem = create("Administer", "System");

    private UserPermissions() {
    }

    /**
     * Gets the permission needed to open the named form: "Access" on "Form-" + name.
     */
    public static Permission createAccessFormPermission(String formName) {
        // e.g. "Orders" gives the resource "Form-Orders"; a null name gives "Form-null" through
        // string concatenation.
        return create("Access", "Form-" + formName);
    }

    /**
     * Each call returns a new Permission, so the two constants are the only shared instances.
     */
    private static Permission create(String action, String resource) {
        Permission permission = new Permission();
        permission.setAction(action);
        permission.setResource(resource);
        return permission;
    }
}
