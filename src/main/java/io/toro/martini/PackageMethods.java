package io.toro.martini;

import io.toro.martini.ipackage.IntegrationPackage;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Package functions for Gloop scripts.
 */
public final class PackageMethods {

    /** Static so the static methods can reach it; set when Spring builds an instance. */
    private static IntegrationPackage PACKAGE;

    @Autowired
    PackageMethods(IntegrationPackage integrationPackage) {
        PACKAGE = integrationPackage;
    }

    public static IntegrationPackage getPackage() {
        return PACKAGE;
    }
}
