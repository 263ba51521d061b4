package com.company.product.api.transporter;

/**
 * Holds the shared jar filename constant; it has no state or behaviour.
 */
public class ApiConstants {

    /**
     * A standard filename of the java endpoint jar
     */
    public static final String JAVA_ENDPOINT_JAR_FILE = "transporter-0.1.0.jar";
}
