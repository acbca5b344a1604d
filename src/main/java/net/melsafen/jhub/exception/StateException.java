/*
 * Marker JHubException subtype whose instances carry no message or cause.
 */
package net.melsafen.jhub.exception;

public class StateException extends JHubException { }
