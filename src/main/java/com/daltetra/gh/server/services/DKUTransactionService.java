package com.daltetra.gh.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.services.TransactionService;

import java.io.File;

import org.springframework.stereotype.Service;

/**
 * The transaction service of this application: its transactions read and write the files of DIP_HOME/config.
 */
@Service
public class DKUTransactionService extends TransactionService {
    @Override
    protected File getRootFolder() {
        // Same folder as dip.properties and public-apikeys.json.
        return DKUApp.getFile("config");
    }
}
