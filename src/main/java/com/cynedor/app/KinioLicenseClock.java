/*
 * Decides whether a license is active and estimates the current server-side time from a fetched
 * server timestamp plus the time elapsed since then. The device's elapsed-since-boot reading is
 * used only when trusted accepts it.
 */
package com.cynedor.app;

final class KinioLicenseClock {
  static boolean active(boolean purchased, long serverTime, long serverFetchedAt, int bootCount, int currentBootCount,
                        long elapsedAtServer, long currentElapsed) {
    return purchased || (trusted(bootCount, currentBootCount, elapsedAtServer, currentElapsed)
        && serverTime + (currentElapsed - elapsedAtServer) < serverFetchedAt);
  }

  static long websiteTime(long serverTime, long serverFetchedAt, long now, long serverTimeZone,
                          int bootCount, int currentBootCount, long elapsedAtServer, long currentElapsed) {
    // Any zero or negative input gives -1, and an overflowing sum clamps to Long.MAX_VALUE.
    // serverTimeZone acts as a floor: serverTime 1000 with elapsed readings 500 then 800 gives
    // 1300, raised to 2000 if serverTimeZone is 2000.
    if (serverTime <= 0 || serverFetchedAt <= 0 || now <= 0) return -1;
    // Prefer the elapsed clock when it is comparable; otherwise fall back to wall-clock difference
    long elapsedSinceServer = trusted(bootCount, currentBootCount, elapsedAtServer, currentElapsed)
        ? currentElapsed - elapsedAtServer
        : Math.max(0, now - serverFetchedAt);
    if (serverTime > Long.MAX_VALUE - elapsedSinceServer) return Long.MAX_VALUE;
    return Math.max(serverTime + elapsedSinceServer, serverTimeZone);
  }

  // Elapsed readings are only comparable within the same boot and when they did not go backwards
  static boolean trusted(int bootCount, int currentBootCount, long elapsedAtServer, long currentElapsed) {
    return bootCount >= 0 && bootCount == currentBootCount && elapsedAtServer >= 0 && currentElapsed >= elapsedAtServer;
  }
}
