/*
 * Marker JHubException subtype with no message or cause of its own.
 */
package net.melsafen.jhub.exception;

public class ServiceException extends JHubException { }
