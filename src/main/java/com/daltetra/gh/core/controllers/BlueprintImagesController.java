package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.services.blueprints.IBlueprintImageService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class BlueprintImagesController extends DIPInternalControllerBase {
	@Autowired
	private TransactionService transactionService;
	
	@Autowired
	private UIAuthService authService;
	
	@Autowired
	private IBlueprintImageService blueprintImageService;
	
	@AuditNotNeeded
	@RequestMapping("/api/blueprint-images/get-image")
	public void getImage(
			HttpServletRequest req,
			HttpServletResponse resp,
			@RequestParam(value="size", required=false) String requestedSize,
			@RequestParam String blueprintId,
			@RequestParam(value="versionId", required=false) String versionId,
			@RequestParam(value="timestamp", required=false) String timestamp) throws Exception {
		
		final long ifModifiedSince;
		final MutableLong lastModified;
		final InputStream picData;
		// The read transaction covers only the auth check and image lookup; the stream is sent
		// after the transaction closes.
		try(Transaction t=transactionService.beginRead()) {
			// First, perform the checks on the current user
			AuthCtx authCtx = authService.getMandatoryUser(req);
			// getDateHeader returns -1 when the header is missing, so the 304 check below fails
			// and the image is sent.
			ifModifiedSince = req.getDateHeader("If-Modified-Since");
			// Second, read the requested image
			lastModified = new MutableLong();
			String artifactId = req.getHeader("X-Artifact-Id");
			// Returns null when no image is found, and fills lastModified otherwise.
			picData = blueprintImageService.getImage(authCtx, blueprintId, versionId, artifactId, requestedSize, lastModified);
		}
		
		if(picData == null) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		// Third, stream image content to response
		resp.setDateHeader("Last-Modified", lastModified.longValue());
		resp.setContentType("image/png");
		
		// The client may send the literal "undefined" when it has no timestamp; that case gets a
		// 60-second expiry instead of one day (86,400,000 ms).
		if(StringUtils.isBlank(timestamp) || "undefined".equals(timestamp)) {
			// If we cannot use the timestamp, invalidate quickly the cached version
			resp.addDateHeader("Expires", System.currentTimeMillis() + 60000);
		}
		else {
			resp.addDateHeader("Expires", System.currentTimeMillis() + 86400000); //valid one day		
		}
		
		try {
			// Replies 304 when the image is no newer than the client copy; the stream is closed
			// either way. HTTP dates hold whole seconds, so both sides are compared in seconds.
			if(lastModified.longValue() / 1000 <= ifModifiedSince / 1000) {
				resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			}
			else {
				IOUtils.copy(picData, resp.getOutputStream());
			}
		} finally {
			picData.close();
		}
	}
}
