/*
 * Declares an empty class with no fields or methods.
 */
package com.telvilix.workers;

public class DashboardBuilder
{
}
