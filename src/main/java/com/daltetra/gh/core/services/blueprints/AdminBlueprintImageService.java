/*
 * Lets an administrator replace or remove the stored image of a blueprint or of one of its
 * versions. setImage checks the caller's architect role and designer permission and confirms the
 * target exists. It then decodes the uploaded bytes, rescales them with 256 as the maximum size
 * and re-encodes them as PNG. Finally it clears the cached pictures for that image id before
 * storing the new original. Images are keyed by the blueprint id plus either the version id or,
 * when the version id is blank, the blueprint id again.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ImageUtils;
import com.daltetra.gh.core.dao.BlueprintImagesDAO;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.IPermissionsService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminBlueprintImageService implements IAdminBlueprintImageService {
    @Autowired 
    private BlueprintImagesDAO dao;
    
    @Autowired 
    private ICheckPermissionsService checkPermissionsService;
    
    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Override
    public String setImage(AuthCtx authCtx, String blueprintId, @Nullable String versionId, byte[] imgBytes) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkIsGovernArchitect(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();

        // Existence is checked before any decoding, so an upload for an unknown blueprint or
        // version fails with a ValidationException without any image work.
        validateBlueprintOrVersionExists(blueprintId, versionId);

        InputStream imgStream = new ByteArrayInputStream(imgBytes);
        // ImageIO.read returns null rather than throwing when no installed reader recognises the
        // bytes, which is why the null check follows.
        BufferedImage img = ImageIO.read(imgStream);
        if (img == null) {
            logger.error("Unable to set image because no decoder was found for the supplied image data");
            throw new ValidationException("Invalid image content");
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Whatever format was uploaded, the stored original is PNG, the same format
        // BlueprintImageService writes its resized copies in.
        BufferedImage imgToWrite = ImageUtils.rescaleImageToMaxSize(img, 256);
        ImageIO.write(imgToWrite, "png", baos);

        // Example: blueprint "bp1" with version "v2" is stored under "v2"; a null, empty or
        // whitespace-only version is stored under "bp1". The chosen id is also what setImage
        // returns.
        String imgId = StringUtils.isNotBlank(versionId) ? versionId : blueprintId;

        // Delete all cached versions of the picture before storing the new one
        dao.clearCachedPictures(blueprintId, imgId);

        // Then update the picture store
        dao.setOriginalImage(blueprintId, imgId, new ByteArrayInputStream(baos.toByteArray()));
        return imgId;
    }

    @Override
    public void removeImage(AuthCtx authCtx, String blueprintId, @Nullable String versionId) throws IOException, DKUSecurityException {
        permissionsService.checkIsGovernArchitect(authCtx);
        // Only the architect check runs here, and then removeImage_NoCheck applies the same image
        // id rule as setImage.
        removeImage_NoCheck(blueprintId, versionId);
    }

    @Override
    public void removeImage_NoCheck(String blueprintId, @Nullable String versionId) throws IOException {
        // This runs without any permission check. Callers must already have authorised the action.
        dao.removeOriginalImage(blueprintId, StringUtils.isNotBlank(versionId) ? versionId : blueprintId);
    }

    /**
     * Returns normally when the target exists. A blank versionId checks the blueprint alone;
     * otherwise the exact blueprint/version pair is checked. Both checks rely on the OrNull
     * lookups returning null when the target is absent.
     */
    private void validateBlueprintOrVersionExists(String blueprintId, @Nullable String versionId) throws IOException {
        if (StringUtils.isBlank(versionId)) {
            if (blueprintsDataService.getBlueprintOrNull(blueprintId) == null) {
                logger.error("Unable to set image because blueprint not found: " + blueprintId);
                throw new ValidationException("Blueprint not found: " + blueprintId);
            }
        } else {
            BlueprintVersionId blueprintVersionId = BlueprintVersionId.build(blueprintId, versionId);
            if (blueprintsDataService.getBlueprintVersionOrNull(blueprintVersionId) == null) {
                logger.error("Unable to set image because blueprint version not found: " + blueprintVersionId);
                throw new ValidationException("Blueprint version not found: " + blueprintVersionId);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.services.admin-blueprint-image-service");
}
