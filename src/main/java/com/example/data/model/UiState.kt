/*
 * Covariant load state; Loading and Error, typed Nothing, fit any UiState<T>.
 */
package com.example.data.model

sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
