/*
 * Stand-in for Twitter Kit's User model (the SDK is not served): only the type that
 * BackendService.getUserDetails returns.
 */
package com.twitter.sdk.android.core.models;

public class User {
}
