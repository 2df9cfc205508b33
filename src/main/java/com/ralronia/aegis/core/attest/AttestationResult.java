/*
 * Holds a JWS attestation token, a stored fallback token, or both; getToken and toString use the
 * JWS token whenever it is non-null.
 */
package com.ralronia.aegis.core.attest;

public final class AttestationResult {

  public final String jwsToken;
  public final String fallback; // fallback token

  public AttestationResult(String jwsToken, String fallback) {
    this.jwsToken = jwsToken;
    this.fallback = fallback;
  }

  public String getToken() {
    return jwsToken == null ? fallback : jwsToken;
  }

  @Override
  public String toString() {
    return jwsToken == null ? "[rk]" + fallback : jwsToken;
  }
}
