/*
 * Mutable action and resource pair with value equality: equals and hashCode both use the two
 * fields through Objects, so two permissions with null in the same field still match. Because the
 * setters change the fields that feed hashCode, a permission altered after being put in a hash
 * set, or used as a map key, will no longer be found there.
 */
package com.renvaro.services.identity;

import java.util.Objects;

/**
 * A user permission: an action on a resource. Two permissions are equal when both match.
 */
public class Permission {
    private String _action;
    private String _resource;

    public Permission() {
    }

    public Permission(String action, String resource) {
        _action = action;
        _resource = resource;
    }

    public String getAction() {
        return _action;
    }

    public void setAction(String action) {
        _action = action;
    }

    public String getResource() {
        return _resource;
    }

    public void setResource(String resource) {
        _resource = resource;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Permission)) {
            return false;
        }
        Permission other = (Permission) o;
        return Objects.equals(_action, other._action) && Objects.equals(_resource, other._resource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_action, _resource);
    }

    @Override
    public String toString() {
        return _action + " " + _resource;
    }
}
