/*
 * A blueprint's identity, name and icon appearance, exposed as a UI model. Equality and hashing
 * cover all six fields, while logging identifies it by id alone.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.visitors.IBlueprintVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

@UIModel
public class Blueprint implements LoggableAPIResource {

    public String id;
    public String name;
    public String icon; // icon symbol name
    public String color; // RGB, e.g. #FFFFFF
    public String backgroundColor; // RGB
    /**
     * Defaults to ICON; this enum has no INHERIT value, unlike the one in BlueprintVersion.
     */
    @UINullable
    public IconMode iconMode = IconMode.ICON;

    /**
     * Double dispatch so the visitor's Blueprint-specific overload runs.
     */
    public void accept(IBlueprintVisitor blueprintVisitor) {
        blueprintVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Blueprint blueprint = (Blueprint) o;
        return Objects.equals(id, blueprint.id)
                && Objects.equals(name, blueprint.name)
                && Objects.equals(icon, blueprint.icon)
                && Objects.equals(color, blueprint.color)
                && Objects.equals(backgroundColor, blueprint.backgroundColor)
                && Objects.equals(iconMode, blueprint.iconMode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, icon, color, backgroundColor, iconMode);
    }

    public Map<String, Object> getLoggableIdentifiers() {
        // The map is immutable and still built when id is null.
        return Collections.singletonMap("id", id);
    }

    public enum IconMode {
        ICON, IMAGE
    }
}
