package com.bellelor.weblight.swing;

import com.nortedor.nortedor.Metadata;

/**
 * Error when the limit of the current license is exceeded.
 *
 */
public class LicenseLimitExceededException extends Exception {

    public LicenseLimitExceededException() {
        // The message embeds the limit read from Metadata when the exception is constructed.
        super(
                "License Limit (" + Metadata.getLicenseLimit() + ") Exceeded - go to http://www.vendor.example/weblight for licensing information" );
    }

    public LicenseLimitExceededException( String msg ) {
        super( msg );
    }

}
