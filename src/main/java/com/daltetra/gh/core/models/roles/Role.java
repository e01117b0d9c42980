package com.daltetra.gh.core.models.roles;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A named role; blueprint and artifact role assignments give it to users, and blueprint
 * permissions say what it grants.
 */
@UIModel
public class Role {
    public String id;
    public String label;
    @Nullable
    public String description;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Role role = (Role) o;
        // Label and description count too, so a role whose label or description changed no longer
        // equals its earlier form.
        return Objects.equals(id, role.id) && Objects.equals(label, role.label) && Objects.equals(description, role.description);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals.
        return Objects.hash(id, label, description);
    }
}
