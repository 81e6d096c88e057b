package com.telbevo.ldk.model;

/**
 * Answer to logout; a non-null one says the session was closed.
 */
public class LogoutResponse {
}
