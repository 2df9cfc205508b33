/*
 * Two-value switch between a sandbox and a production environment.
 */
package com.fentalia.daraja.util;

public enum Env {
    SANDBOX,
    PRODUCTION
}
