package com.cynedor.app;

/** Constantes de compilacao do release Android cyneDor. */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.cynedor.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean KINIO_WEBSITE_FAMILY = false;
  public static final boolean KINIO_WEBSITE_TEST = false;
  public static final boolean KINIO_WEBSITE_QA = false;
  public static final boolean KINIO_WEBSITE_BILLING = true;
  public static final String KINIO_BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";
  public static final long KINIO_INTEGRITY_PROJECT = 0L;
  public static final int VERSION_CODE = 122;
  public static final String VERSION_NAME = "1.0.47";
}
