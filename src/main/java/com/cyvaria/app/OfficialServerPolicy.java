package com.cyvaria.app;

/**
 * Compares server addresses by their canonical https origin; an address that normalizeServer
 * refuses matches nothing.
 */
final class OfficialServerPolicy {
  private OfficialServerPolicy() {}
  static boolean sameOrigin(String first, String second) {
    try {
      return SessionStore.normalizeServer(first).equals(SessionStore.normalizeServer(second));
    } catch (IllegalArgumentException refused) {
      return false;
    }
  }
}
