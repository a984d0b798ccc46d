/*
 * Three ordering choices: ascending, descending, or none.
 */
package com.dalnono.prontoapp.android.model;

public enum OrderModifier {
	ASC,
	DESC,
	UNSORTED;
}
