/*
 * Widget provider that inherits all its behaviour from KinioWidgetProvider unchanged.
 */
package com.cynedor.app;

public class RemediosWidgetProvider extends KinioWidgetProvider { }
