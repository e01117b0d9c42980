/*
 * Tests the filtering of blueprint view component trees by read permissions and by visibility
 * conditions. Trees are written as JSON with single quotes and parsed into ViewComponent lists.
 * describe() flattens any result into one string, so each assertion compares a whole tree at once.
 */
package com.daltetra.gh.core.services.roles_and_permissions.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.ui.view_components.ViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.SequentialLayout;
import com.daltetra.gh.core.models.blueprints.ui.view_components.containers.ViewComponentContainer;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.ActionViewComponent;
import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactWithoutPermissions;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ViewComponentFilterTest {

    private static List<ViewComponent> parse(String json) {
        // Every single quote becomes a double quote, so the test JSON cannot hold an apostrophe
        // inside a value.
        return JSON.parse(json.replace('\'', '"'), new TypeToken<List<ViewComponent>>() {}.getType());
    }

    /** The tree as type[:fieldId][(children)], to compare whole trees at once. */
    private static String describe(List<ViewComponent> components) {
        // Works recursively. A container with a null layout prints as "container()". Any component
        // that is neither field, container nor action prints as "plugin-action". The cast means
        // only sequential layouts can be described.
        return components.stream().map(vc -> {
            if (vc instanceof FieldViewComponent f) {
                return "field:" + f.fieldId;
            }
            if (vc instanceof ViewComponentContainer c) {
                return "container(" + (c.layout == null ? "" : describe(((SequentialLayout) c.layout).viewComponents)) + ")";
            }
            return vc instanceof ActionViewComponent ? "action" : "plugin-action";
        }).collect(Collectors.joining(","));
    }

    private static String condition(String fieldId, String value) {
        // Returns a bare JSON member, with no leading or trailing comma, to splice into a
        // component and show it only when the field EQUALS the value.
        return "'visibilityCondition':{'artifactFilter':{'type':'field','fieldId':'" + fieldId + "','operator':'EQUALS','value':'" + value + "'}}";
    }

    /**
     * A "Main" container holding six children (three fields, two actions and a nested container),
     * followed by a top-level field.
     */
    private static final String TREE = "[{'type':'container','label':'Main','layout':{'type':'sequential','viewComponents':["
            + "{'type':'field','fieldId':'readable'},{'type':'field','fieldId':'unreadable'},{'type':'field','fieldId':'unlisted'},"
            + "{'type':'action'},{'type':'plugin-action'},"
            + "{'type':'container','layout':{'type':'sequential','viewComponents':[{'type':'field','fieldId':'readable'}]}}]}},"
            + "{'type':'field','fieldId':'readable'}]";

    /**
     * Sets "readable" to read and gives "unreadable" a default FieldPermissionsItem. "unlisted"
     * has no entry at all, and the test expects it dropped like "unreadable".
     */
    private static EffectivePermissionsItem permissions(boolean artifactRead) {
        EffectivePermissionsItem item = new EffectivePermissionsItem();
        item.artifactPermissionsItem.read = artifactRead;
        FieldPermissionsItem readable = new FieldPermissionsItem();
        readable.read = true;
        item.fieldPermissionsItems.put("readable", readable);
        item.fieldPermissionsItems.put("unreadable", new FieldPermissionsItem());
        return item;
    }

    @Test
    void filterReadableKeepsReadableFieldsActionsAndEveryContainer() {
        List<ViewComponent> tree = parse(TREE);
        List<ViewComponent> filtered = ViewComponentFilter.filterReadable(tree, permissions(true));
        // Of the six children, "unreadable" and "unlisted" are removed. Both actions and the
        // nested container remain.
        assertEquals("container(field:readable,action,plugin-action,container(field:readable)),field:readable", describe(filtered));
        // A new container is returned, and the original still has all six children, so the input
        // tree is not changed.
        assertNotSame(tree.get(0), filtered.get(0));
        assertEquals(6, ((SequentialLayout) ((ViewComponentContainer) tree.get(0)).layout).viewComponents.size());

        // Without read on the artifact no field is shown, even one whose own permission reads.
        assertEquals("container(action,plugin-action,container())", describe(ViewComponentFilter.filterReadable(tree, permissions(false))));
    }

    @Test
    void filterConditionKeepsWhatMatchesTheArtifact() {
        EnrichedArtifactWithoutPermissions enriched = new EnrichedArtifactWithoutPermissions();
        enriched.artifact = new Artifact();
        enriched.artifact.blueprintVersionId = BlueprintVersionId.build("bp", "v1");
        // The artifact's status is "open", so only conditions on "open" match.
        enriched.artifact.fields.put("status", "open");
        List<ViewComponent> tree = parse("["
                + "{'type':'field','fieldId':'a'," + condition("status", "open") + "},"
                + "{'type':'field','fieldId':'b'," + condition("status", "closed") + "},"
                + "{'type':'container'," + condition("status", "closed") + ",'layout':{'type':'sequential','viewComponents':[{'type':'field','fieldId':'c'}]}},"
                + "{'type':'container','layout':{'type':'sequential','viewComponents':["
                + "{'type':'action'," + condition("status", "closed") + "},{'type':'plugin-action'," + condition("status", "open") + "},"
                + "{'type':'container'," + condition("status", "open") + ",'layout':{'type':'sequential','viewComponents':[{'type':'field','fieldId':'d'}]}}]}}]");
        // Field b and the first container, with its child c, fail their "closed" condition, and so
        // does the action. The unconditional second container keeps the matching plugin-action and
        // inner container. The third argument is null here.
        assertEquals("field:a,container(plugin-action,container(field:d))", describe(ViewComponentFilter.filterCondition(tree, enriched, null)));
    }
}
