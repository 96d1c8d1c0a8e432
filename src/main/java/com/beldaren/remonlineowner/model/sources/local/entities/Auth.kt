/*
 * Bundles access and refresh tokens with an authentication flag and a nullable staff flag.
 */
package com.beldaren.remonlineowner.model.sources.local.entities

data class Auth(
    val accessToken: String,
    val isAuthenticated: Boolean,
    val isStaff: Boolean?,
    val refreshToken: String
)
