/*
 * Serves blueprint and blueprint-version images, optionally resized, after checking that the
 * caller may read them. getImage first checks read permission at the most specific level given,
 * then picks the image id the same way the admin service stores it: the version id if present,
 * else the blueprint id. A size such as "64x64" is served from the DAO's resized store when
 * present. Otherwise the original is loaded, thumbnailed, written back to that store as PNG and
 * returned, so only the first request for each size does the resizing. A blank size or "original"
 * returns the original directly, and lastModified is handed to each DAO read.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ImageUtils;
import com.daltetra.gh.core.dao.BlueprintImagesDAO;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.roles_and_permissions.IRolesAndPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintImageService implements IBlueprintImageService {
    @Autowired
    private BlueprintImagesDAO dao;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IRolesAndPermissionsService rolesAndPermissionsService;

    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    /**
     * Accepts one to three digits, an "x", then one to three digits: "64x64" and "999x1" match,
     * "1000x10" and "64x" do not. The anchors make find() act as a whole-string match.
     */
    private final Pattern sizePattern = Pattern.compile("^\\d{1,3}x\\d{1,3}$");

    /**
     * Being synchronized on the service instance, concurrent calls run one at a time, so two
     * requests for the same missing size cannot generate and store the thumbnail at the same
     * moment.
     */
    @Override
    @GHReadonlyTransaction
    synchronized public InputStream getImage(AuthCtx authCtx, String blueprintId, @Nullable String versionId, @Nullable String artifactId, String size, MutableLong lastModified) throws IOException, DKUSecurityException {
        checkImageReadPermissions(authCtx, blueprintId, versionId, artifactId);

        String id = (StringUtils.isNotBlank(versionId)) ? versionId : blueprintId;

        if (!StringUtils.isBlank(size) && !StringUtils.equals(size, "original")) {
            if (sizePattern.matcher(size).find()) {
                // Try to serve the requested picture resized
                InputStream pic = dao.getResizedImage(blueprintId, id, size, lastModified);
                if (pic != null) {
                    return pic;
                }

                // We couldn't find a resized version for this size, use the original image
                InputStream originalPic = dao.getOriginalImage(blueprintId, id, lastModified);
                if (originalPic == null) {
                    // No original picture at all, give up and return an empty result
                    return null;
                }

                // Resize the original picture and cache the result for this size
                BufferedImage originalImg = ImageIO.read(originalPic);
                BufferedImage resizedThumbnail = ImageUtils.generateThumbnail(originalImg, size);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(resizedThumbnail, "png", baos);
                byte[] bytes = baos.toByteArray();

                // The same bytes back both the stored copy and the returned stream, each through
                // its own ByteArrayInputStream, so reading one does not consume the other.
                dao.setResizedImage(blueprintId, id, new ByteArrayInputStream(bytes), size);
                return new ByteArrayInputStream(bytes);
            }
            // Reached only for a non-blank size other than "original" that fails the pattern, e.g.
            // "large" or "1000x1000".
            throw ErrorContext.iaef("Invalid size argument : %s", size);
        } else {
            return dao.getOriginalImage(blueprintId, id, lastModified);
        }
    }

    private void checkImageReadPermissions(AuthCtx authCtx, String blueprintId, @Nullable String versionId, @Nullable String artifactId) throws IOException, DKUSecurityException {
        // Check at the most specific level provided: artifact, then blueprint version, then blueprint
        if (StringUtils.isNotBlank(artifactId)) {
            // An artifact id takes precedence even when a version id is also given; the version
            // then only serves to confirm the artifact belongs to it.
            checkArtifactValidityAndReadPermission(authCtx, artifactId, blueprintId, versionId);
        } else if (StringUtils.isNotBlank(versionId)) {
            checkBlueprintVersionReadPermission(authCtx, BlueprintVersionId.build(blueprintId, versionId));
        } else {
            checkBlueprintReadPermission(authCtx, blueprintId);
        }
    }

    /**
     * Each check method follows the same three steps: load the enriched object, compute the
     * caller's effective permissions at that level, then let checkPermissionsService reject the
     * read.
     */
    private void checkBlueprintReadPermission(AuthCtx authCtx, String blueprintId) throws IOException, DKUSecurityException {
        EnrichedBlueprint enrichedBlueprint = blueprintsDataService.getBlueprint(blueprintId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintLevel(authCtx, enrichedBlueprint);
        checkPermissionsService.checkBlueprintReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, blueprintId);
    }

    private void checkBlueprintVersionReadPermission(AuthCtx authCtx, BlueprintVersionId blueprintVersionId) throws IOException, DKUSecurityException {
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx, enrichedBlueprintVersion);
        checkPermissionsService.checkBlueprintVersionReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, blueprintVersionId);
    }

    private void checkArtifactValidityAndReadPermission(AuthCtx authCtx, String artifactId, String blueprintId, @Nullable String versionId) throws IOException, DKUSecurityException {
        EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
        // The artifact must belong to the requested blueprint and, when a version id is given, to
        // that exact version; otherwise a ValidationException is thrown before any permission is
        // computed. Example: an artifact of blueprint "bp1" version "v1" requested with bp1/v2 is
        // rejected with the BlueprintVersion message.
        if (StringUtils.equals(enrichedArtifact.blueprint.id, blueprintId) && (StringUtils.isBlank(versionId) || StringUtils.equals(enrichedArtifact.blueprintVersion.id.versionId, versionId))) {
            AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact);
            checkPermissionsService.checkArtifactReadPermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, artifactId);
        } else {
            if (StringUtils.isBlank(versionId)) {
                throw new ValidationException("Artifact with id " + artifactId + " does not match Blueprint id " + blueprintId);
            } else {
                throw new ValidationException("Artifact with id " + artifactId + " does not match BlueprintVersion id " + BlueprintVersionId.build(blueprintId, versionId));
            }
        }
    }
}
