/*
 * Inherits all widget behavior from KinioWidgetProvider and declares nothing itself.
 */
package com.cynedor.app;

public class NotaWidgetProvider extends KinioWidgetProvider {}
