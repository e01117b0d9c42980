package com.daltetra.gh;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.gh.server.services.DKUTransactionService;

import java.io.IOException;


/**
 * Process-wide configuration: the data folder (DIP_HOME), its dip.properties and its general settings.
 */
public class ApplicationConfigurator {
    /**
     * Read with a default of false, so a dip.properties without this key means logins are handled
     * by this instance.
     */
    public static final String SAAS_AUTH_PROPERTY = "dku.saas.auth";

    /**
     * Both are created once when the class loads and shared by every static call.
     */
    private static final TransactionService transactionService = new DKUTransactionService();
    private static final GeneralSettingsDAO generalSettingsDAO = new GeneralSettingsDAO();

    /**
     * Takes DIP_HOME from the environment when the system property is not set, and reads dip.properties, so that a
     * missing data folder or an unreadable properties file fails now rather than in the middle of a command.
     */
    public static void autoconfigure() {
        // Pins DIP_HOME as a system property to the folder resolved here, so later reads of the
        // property see this same path.
        System.setProperty("DIP_HOME", DKUApp.getBaseFolderF().getPath());
        // Called only to force the read; the returned properties are discarded.
        DKUApp.getProperties();
    }

    public static DKUApp.Params getParams() {
        return DKUApp.getParams();
    }

    /** True when logins are handled by the hosting service rather than by this instance (dip.properties dku.saas.auth). */
    public static boolean isSAASAuth() {
        return getParams().getBoolParam(SAAS_AUTH_PROPERTY, false);
    }

    /** The general settings, read in a transaction of its own; the returned object is shared and must not be modified. */
    public static GeneralSettingsDAO.GeneralSettings getGeneralSettingsUnsafeAutoTXN() {
        // The transaction is closed on every exit, including when the read throws.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return generalSettingsDAO.getUnsafe();
        } catch (IOException e) {
            // Wrapped unchecked so that callers need no throws clause.
            throw new IllegalStateException("Cannot read general settings", e);
        }
    }
}
