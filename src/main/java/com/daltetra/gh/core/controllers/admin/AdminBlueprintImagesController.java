/*
 * Stores an uploaded image for a blueprint, or for one of its versions when a versionId is given,
 * through the admin blueprint image service inside a single write transaction. The user is
 * resolved inside that transaction, and the raw bytes of the multipart file are handed to the
 * service. The transaction is then committed with a message naming the blueprint and the id the
 * service returned, and that id is sent back wrapped in an Id.
 */
package com.daltetra.gh.core.controllers.admin;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.Id;
import com.daltetra.gh.core.services.blueprints.IAdminBlueprintImageService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class AdminBlueprintImagesController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IAdminBlueprintImageService adminBlueprintImageService;

    @AuditNotNeeded
    @RequestMapping(value = "/api/admin/blueprint-images/set-image", method = RequestMethod.POST)
    @ResponseBody
    public Id setImage(HttpServletRequest req,
                       @RequestParam String blueprintId,
                       @RequestParam(required = false) String versionId,
                       @RequestParam MultipartFile file) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        // Declared outside the try so that the id the service returned is still in scope after the
        // transaction has been closed.
        final String id;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // If the user lookup, reading the file bytes or the service call throws, the commit
            // below is never reached and the exception leaves through the try-with-resources
            // close.
            id = adminBlueprintImageService.setImage(authCtx, blueprintId, versionId, file.getBytes());
            t.commit("Updated image for " + blueprintId + " " + id);
        }
        return new Id(id);
    }
}
