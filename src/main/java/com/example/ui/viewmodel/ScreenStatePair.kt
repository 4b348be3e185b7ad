/*
 * Pairs the household id with the initialization error, either possibly null.
 */
package com.example.ui.viewmodel

private fun screenStatePair(hhId: String?, initErr: String?) =
    hhId to initErr
